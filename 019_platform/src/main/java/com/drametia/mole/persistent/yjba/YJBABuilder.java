package com.drametia.mole.persistent.yjba;

public class YJBABuilder {
}
