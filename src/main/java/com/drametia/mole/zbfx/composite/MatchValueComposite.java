/*
 * Adds nothing to BaseGridComposite; it only builds a grid from the given scheme with SWT.NONE.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.grid.BaseGridComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MatchValueComposite extends BaseGridComposite {

	public MatchValueComposite(Composite parent, String scheme) {
		super(parent, scheme, SWT.NONE);
		
	}

}
