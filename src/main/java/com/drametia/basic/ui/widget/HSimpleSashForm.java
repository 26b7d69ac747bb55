/*
 * SashForm subclass with SWT's subclass check switched off by an empty override.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.SashForm;

public class HSimpleSashForm extends SashForm {
	public HSimpleSashForm(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
