/*
 * Builds JFace TableViewer columns from a grid scheme, using the same skip rules as
 * ColumnGenerator. Each column's label provider reads the field through
 * ColumnGenerator.findDataViewer and formats it with DefaultColumnLabelProvider.formatValue.
 * Tables therefore show the same text as grids, but without style colours or fonts. Editable
 * columns get a DefaultEditingSupport over the same shared data viewer map.
 */
package com.drametia.basic.ui.grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;

import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.Align;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

/** Builds the columns of a plain table viewer from a grid scheme, like ColumnGenerator does for grids. */
public class TableGenerator {

	private final TableViewer viewer;
	private final GridProperty gridProperty;
	/**
	 * A live map captured by the label providers and editing supports, so registering a viewer
	 * before or after generateColumns both take effect.
	 */
	private final Map<Class<?>, AbstractDataViewer> dataViewers = new LinkedHashMap<Class<?>, AbstractDataViewer>();
	private final Map<String, TableViewerColumn> columnViewers = new LinkedHashMap<String, TableViewerColumn>();

	public TableGenerator(TableViewer viewer, GridProperty gridProperty) {
		this.viewer = viewer;
		this.gridProperty = gridProperty == null ? new GridProperty() : gridProperty;
	}

	public void registDataViewer(Class<?> type, AbstractDataViewer dataViewer) {
		dataViewers.put(type, dataViewer);
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	public List<ColumnProperty> getColumnList() {
		return gridProperty.getColumns();
	}

	public Map<String, TableViewerColumn> getColumnViewers() {
		return columnViewers;
	}

	/** Creates the table columns of the visible column properties. */
	public void generateColumns() {
		// property is final so the anonymous label provider can capture it.
		for (final ColumnProperty property : gridProperty.getColumns()) {
			// Hidden, unnamed or already-made fields are skipped, so repeated calls add only new
			// columns.
			if (!property.isVisible() || property.getFieldName() == null || columnViewers.containsKey(property.getFieldName())) {
				continue;
			}
			TableViewerColumn column = new TableViewerColumn(viewer, Align.getAlignByCode(property.getAlignment()).getStyle());
			column.getColumn().setText(property.getTitle() == null ? "" : property.getTitle());
			column.getColumn().setWidth(property.getWidth());
			// Unlike the grid columns, these table columns are not made moveable.
			column.getColumn().setResizable(true);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return DefaultColumnLabelProvider.formatValue(
							ColumnGenerator.findDataViewer(dataViewers, element).getFieldValue(element, property.getFieldName()));
				}
			});
			if (property.isEditable()) {
				column.setEditingSupport(new DefaultEditingSupport(viewer, property.getFieldName(), dataViewers));
			}
			columnViewers.put(property.getFieldName(), column);
		}
	}

	public void setEditingSupport(String fieldName, EditingSupport editingSupport) {
		TableViewerColumn column = columnViewers.get(fieldName);
		// Unknown field names are ignored silently.
		if (column != null) {
			column.setEditingSupport(editingSupport);
		}
	}
}
