package com.drametia.atom.shell.xls.model;

public class XlsHeader {
}
