package com.drametia.atom.shell.zip;

public class ZipExportEngine {
}
