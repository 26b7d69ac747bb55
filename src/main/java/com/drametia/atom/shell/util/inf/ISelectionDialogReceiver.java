/*
 * Callback through which picked elements are inserted together with the operation type, and which
 * reports the composite currently shown.
 */
package com.drametia.atom.shell.util.inf;

import com.drametia.basic.ui.util.OperationType;

import org.eclipse.swt.widgets.Composite;

/** Takes the items picked in a selection dialog into the composite it shows. */
public interface ISelectionDialogReceiver {

	int insertSelection(Object selectedElement, OperationType operationType);

	Composite getCurrentComposite();
}
