package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IRequestPage;

public class RequestPage implements IRequestPage {
}
