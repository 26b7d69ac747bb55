/*
 * Label subclass; the empty checkSubclass keeps SWT from rejecting it when it is constructed.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HLabel extends Label {
	public HLabel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
