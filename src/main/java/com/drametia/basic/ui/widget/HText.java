/*
 * Text subclass; the empty checkSubclass lets SWT construct this subclass.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class HText extends Text {
	public HText(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
