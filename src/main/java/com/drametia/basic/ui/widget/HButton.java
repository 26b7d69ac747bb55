/*
 * Button subclass; the empty checkSubclass stops SWT refusing the subclass at construction.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Button;

public class HButton extends Button {
	public HButton(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
