package com.drametia.basic.ui.grid;

import org.eclipse.swt.widgets.Composite;
import com.drametia.basic.ui.widget.HComposite;

public class BaseGridComposite extends HComposite {
	public BaseGridComposite(Composite parent, int style) {
		super(parent, style);
	}
}
