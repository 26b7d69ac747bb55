/*
 * A dialog cell editor whose button returns the current value without opening any dialog, so the
 * cell value stays unchanged.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.jface.viewers.DialogCellEditor;

public class DialogCellEditorEx extends DialogCellEditor {
	public DialogCellEditorEx(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		return getValue();
	}
}
