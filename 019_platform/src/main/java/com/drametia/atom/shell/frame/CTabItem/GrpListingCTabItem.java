package com.drametia.atom.shell.frame.CTabItem;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class GrpListingCTabItem extends CTabItem {
	public GrpListingCTabItem(CTabFolder parent, int style) {
		super(parent, style);
	}
}
