package com.drametia.atom.shell.excel;

public class SpecialExcelImportConfig {
	public enum ScanType {
		NUMBER;
	}
}
