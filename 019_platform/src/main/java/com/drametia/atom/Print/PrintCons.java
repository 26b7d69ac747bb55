package com.drametia.atom.Print;

public class PrintCons {
	public enum MATE_QTY_TYPE {
		ALLQTY;
	}
}
