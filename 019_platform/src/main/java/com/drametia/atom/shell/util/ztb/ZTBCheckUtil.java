package com.drametia.atom.shell.util.ztb;

public class ZTBCheckUtil {
}
