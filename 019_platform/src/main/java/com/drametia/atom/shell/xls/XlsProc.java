package com.drametia.atom.shell.xls;

public class XlsProc {
}
