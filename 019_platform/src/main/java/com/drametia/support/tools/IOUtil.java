package com.drametia.support.tools;

public interface IOUtil {
}
