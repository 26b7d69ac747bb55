package com.drametia.atom.constants.file;

public class AppArgsUtil {
}
