package com.drametia.atom.shell.excel.scan;

public class SpecListingRowScanner {
}
