package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IResponseDataNPage;

public class ResponseDataNPage implements IResponseDataNPage {
}
