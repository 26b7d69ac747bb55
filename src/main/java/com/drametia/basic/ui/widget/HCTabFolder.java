/*
 * CTabFolder subclass whose empty checkSubclass lets SWT allow it at construction.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.CTabFolder;

public class HCTabFolder extends CTabFolder {
	public HCTabFolder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
