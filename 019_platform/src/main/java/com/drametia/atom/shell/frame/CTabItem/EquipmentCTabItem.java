package com.drametia.atom.shell.frame.CTabItem;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class EquipmentCTabItem extends CTabItem {
	public EquipmentCTabItem(CTabFolder parent, int style) {
		super(parent, style);
	}
}
