package com.drametia.support.sharememeory.annotation;

public @interface SMService {
}
