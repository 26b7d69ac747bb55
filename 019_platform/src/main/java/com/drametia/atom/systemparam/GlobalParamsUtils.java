package com.drametia.atom.systemparam;

public class GlobalParamsUtils {
}
