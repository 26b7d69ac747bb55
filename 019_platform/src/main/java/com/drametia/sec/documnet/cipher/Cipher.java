package com.drametia.sec.documnet.cipher;

public class Cipher {
}
