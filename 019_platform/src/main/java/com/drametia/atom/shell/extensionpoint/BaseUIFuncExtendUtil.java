package com.drametia.atom.shell.extensionpoint;

public class BaseUIFuncExtendUtil {
}
