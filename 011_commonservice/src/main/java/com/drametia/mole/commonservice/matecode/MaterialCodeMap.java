package com.drametia.mole.commonservice.matecode;

public class MaterialCodeMap {
}
