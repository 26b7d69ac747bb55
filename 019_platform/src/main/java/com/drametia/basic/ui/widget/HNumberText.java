package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
public class HNumberText extends HText {
	public HNumberText(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
