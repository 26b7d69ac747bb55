package com.drametia.sec.sm.cipher;

public class SM4Utils {
}
