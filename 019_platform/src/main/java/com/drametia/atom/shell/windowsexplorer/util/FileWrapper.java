package com.drametia.atom.shell.windowsexplorer.util;

public class FileWrapper {
}
