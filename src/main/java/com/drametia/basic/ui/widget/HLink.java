/*
 * Link subclass made constructible by overriding SWT's subclass check with nothing.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class HLink extends Link {
	public HLink(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
