package com.drametia.atom.core.util;

public class ExpressionFormat {
	public enum FormatType {
		CODE;
	}
}
