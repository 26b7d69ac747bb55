package com.drametia.atom.transfer.setting;

public class MateDest {
	public static class MateDB {
	}
}
