package com.drametia.support.tools;

public class XMLUtil {
}
