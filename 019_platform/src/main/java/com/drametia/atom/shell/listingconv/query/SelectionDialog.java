package com.drametia.atom.shell.listingconv.query;

public class SelectionDialog {
	public enum SelectionType {
		LISTING;
	}
}
