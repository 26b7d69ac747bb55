/*
 * Fills the composite with a flat tool bar of three radio items. The field operationType holds the
 * wanted mode, and setToolItemStatus pushes it to the items. getOperationType reads the items
 * first and falls back to the field only when none is selected or they are disposed.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.basic.ui.util.OperationType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/** The 添加 / 插入 / 替换 choice of a selection panel: how a picked item goes into the project. */
public class OperationToolBar extends Composite {

	protected ToolItem tolItmAdd;

	protected ToolItem tolItmInsert;

	protected ToolItem tolItmReplace;

	private OperationType operationType = OperationType.ADD;

	public OperationToolBar(Composite parent, int style, int toolBarStyle) {
		super(parent, style);
		setLayout(new FillLayout());
		createToolBar(this, toolBarStyle);
	}

	/**
	 * Subclasses may override this to build other items; the final call marks the item for the
	 * current mode.
	 */
	protected void createToolBar(Composite parent, int toolBarStyle) {
		ToolBar toolBar = new ToolBar(parent, toolBarStyle | SWT.FLAT);
		tolItmAdd = new ToolItem(toolBar, SWT.RADIO);
		tolItmAdd.setText("添加");
		tolItmInsert = new ToolItem(toolBar, SWT.RADIO);
		tolItmInsert.setText("插入");
		tolItmReplace = new ToolItem(toolBar, SWT.RADIO);
		tolItmReplace.setText("替换");
		setToolItemStatus();
	}

	protected void setToolItemStatus() {
		// All three items are set explicitly, because setSelection on one radio item does not
		// clear the others.
		select(tolItmAdd, operationType == OperationType.ADD);
		select(tolItmInsert, operationType == OperationType.INSERT);
		select(tolItmReplace, operationType == OperationType.REPLACE);
	}

	private void select(ToolItem item, boolean selected) {
		if (item != null && !item.isDisposed()) {
			item.setSelection(selected);
		}
	}

	public OperationType getOperationType() {
		if (isSelected(tolItmAdd)) {
			return OperationType.ADD;
		}
		if (isSelected(tolItmInsert)) {
			return OperationType.INSERT;
		}
		if (isSelected(tolItmReplace)) {
			return OperationType.REPLACE;
		}
		// When no item is selected, the last mode set is returned, which is ADD by default.
		return operationType;
	}

	private boolean isSelected(ToolItem item) {
		return item != null && !item.isDisposed() && item.getSelection();
	}

	public void setOperationType(OperationType operationType) {
		// A null mode becomes ADD.
		this.operationType = operationType == null ? OperationType.ADD : operationType;
		setToolItemStatus();
	}
}
