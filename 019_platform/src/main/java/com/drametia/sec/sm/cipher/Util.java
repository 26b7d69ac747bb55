package com.drametia.sec.sm.cipher;

public class Util {
}
