package com.strongsoft.encrypt;

public class EncryptTools {
}
