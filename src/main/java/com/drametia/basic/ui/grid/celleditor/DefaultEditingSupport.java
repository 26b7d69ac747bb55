/*
 * Edits one field of a column as text. getValue reads the edit value through the row's data viewer
 * and formats it as text. One reused TextCellEditor edits it. setValue passes the edited text back
 * to the data viewer, whose RefreshType decides whether the row, the whole viewer, or nothing is
 * redrawn.
 */
package com.drametia.basic.ui.grid.celleditor;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;

/** Edits a column's field as text through the row's data viewer and redraws what the viewer asks for. */
public class DefaultEditingSupport extends EditingSupport {

	protected final String fieldName;
	protected final Map<Class<?>, AbstractDataViewer> dataViewers;
	private CellEditor textEditor;

	public DefaultEditingSupport(ColumnViewer viewer, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(viewer);
		this.fieldName = fieldName;
		this.dataViewers = dataViewers;
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		// One editor is reused for every row and is recreated only when it has no live control.
		if (textEditor == null || textEditor.getControl() == null || textEditor.getControl().isDisposed()) {
			textEditor = new TextCellEditor((Composite) getViewer().getControl());
		}
		return textEditor;
	}

	@Override
	public boolean canEdit(Object element) {
		// Every row is editable; a column gets this support only when its scheme marks it
		// editable.
		return true;
	}

	@Override
	public Object getValue(Object element) {
		Object value = ColumnGenerator.findDataViewer(dataViewers, element).getFieldEditValue(element, fieldName);
		// Formatted so the text editor receives a string; booleans appear as √ or empty.
		return com.drametia.basic.ui.grid.DefaultColumnLabelProvider.formatValue(value);
	}

	@Override
	public void setValue(Object element, Object value) {
		// The value passed in is the editor's text; any other RefreshType causes no redraw.
		RefreshType refresh = ColumnGenerator.findDataViewer(dataViewers, element).setFieldValue(element, fieldName, value);
		if (refresh == RefreshType.ROW) {
			getViewer().update(element, null);
		} else if (refresh == RefreshType.TABLE) {
			getViewer().refresh();
		}
	}

	public AbstractDataViewer getDataViewer(Class<?> type) {
		// An exact-class lookup only, unlike findDataViewer: there is no superclass, interface or
		// default fallback, so it can return null.
		return dataViewers.get(type);
	}

	public String getFieldName() {
		return fieldName;
	}
}
