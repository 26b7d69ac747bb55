/*
 * Group subclass; an empty checkSubclass override stops SWT throwing when the subclass is
 * constructed.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class HGroup extends Group {
	public HGroup(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
