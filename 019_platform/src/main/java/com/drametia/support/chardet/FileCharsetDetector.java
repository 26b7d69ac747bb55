package com.drametia.support.chardet;

public class FileCharsetDetector {
}
