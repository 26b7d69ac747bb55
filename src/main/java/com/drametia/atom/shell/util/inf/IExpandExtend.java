/*
 * Contract for the Expand extension's UI: it builds a main area holding a brand panel and an
 * expand material panel, each with its own grid, and answers selection, double-click and refresh
 * requests per control. The main area can be built with an operation type, with a selection
 * dialog, or with neither. The operation type is exposed as a get and set pair, and picked items
 * go to the receiver given through setSelectionDialogReceiver.
 */
package com.drametia.atom.shell.util.inf;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.basic.ui.util.OperationType;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** The panels the Expand extension adds to the selection dialog and the project shell. */
public interface IExpandExtend {

	void createMainArea(Composite parent, int style, OptionParams optionParams, OperationType opType);

	void createMainArea(Composite parent, int style, OptionParams optionParams, SelectionDialog dialog);

	void createMainArea(Composite parent, int style);

	Composite getBrandComposite();

	Composite getExpandMateComposite();

	Grid getBrandGrid();

	Grid getExpandMateGrid();

	void synExpandProjects();

	void setSelectionDialogReceiver(ISelectionDialogReceiver receiver);

	List<Object> getSelectedElements(Control control);

	void doGridDoubleClickAction(Control control, OperationType optType);

	void refreshComposite(Control control);

	void setOperationType(OperationType operationType);

	OperationType getOperationType();
}
