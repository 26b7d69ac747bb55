package com.drametia.atom.shell.excel.scan;

public interface IRowScanner {
}
