package com.drametia.mole.query;

public class ResponseDataNPageBuilder {
}
