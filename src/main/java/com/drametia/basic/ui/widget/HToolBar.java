/*
 * ToolBar subclass that empties checkSubclass so SWT permits constructing the subclass.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class HToolBar extends ToolBar {
	public HToolBar(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
