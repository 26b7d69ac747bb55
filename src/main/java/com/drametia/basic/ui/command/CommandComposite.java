/*
 * Passes the parent and the SWT style through to HComposite and adds nothing else.
 */
package com.drametia.basic.ui.command;

import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.widget.HComposite;

/** Composite of an editing page whose changes go through undoable commands. */
public class CommandComposite extends HComposite {

	public CommandComposite(Composite parent, int style) {
		super(parent, style);
	}
}
