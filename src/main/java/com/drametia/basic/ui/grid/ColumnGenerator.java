/*
 * Turns a grid scheme into Nebula grid viewer columns. Callers register data viewers by row class,
 * then call generateColumns. Each visible column gets a DefaultColumnLabelProvider and, if
 * editable, a DefaultEditingSupport; both hold the same live dataViewers map, so viewers
 * registered later still reach existing columns. For each row, findDataViewer picks the viewer by
 * walking the row's class hierarchy and falls back to a shared EasyDataViewer. Columns made are
 * kept by field name for lookup and for swapping their editing support.
 */
package com.drametia.basic.ui.grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.Align;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * Builds the columns of a grid viewer from a grid scheme: one viewer column per visible column property,
 * labelled by the data viewer registered for the row's class, editable where the scheme says so.
 */
public class ColumnGenerator {

	/**
	 * One instance shared by every generator and column for rows that have no registered viewer.
	 */
	private static final AbstractDataViewer DEFAULT_VIEWER = new EasyDataViewer();

	private final GridTreeViewer viewer;
	private final GridProperty gridProperty;
	/**
	 * Insertion-ordered; registering the same class again replaces the earlier viewer.
	 */
	private final Map<Class<?>, AbstractDataViewer> dataViewers = new LinkedHashMap<Class<?>, AbstractDataViewer>();
	private final Map<String, GridViewerColumn> columnViewers = new LinkedHashMap<String, GridViewerColumn>();
	private final Map<String, ColumnProperty> columnPropertys = new LinkedHashMap<String, ColumnProperty>();

	public ColumnGenerator(GridTreeViewer viewer, GridProperty gridProperty) {
		this.viewer = viewer;
		// A null scheme is replaced here, so later calls never dereference a null gridProperty.
		this.gridProperty = gridProperty == null ? new GridProperty() : gridProperty;
	}

	public void registDataViewer(Class<?> type, AbstractDataViewer dataViewer) {
		dataViewers.put(type, dataViewer);
	}

	/** The live map of data viewers by row class, shared with the columns' label providers. */
	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	/** The viewer registered for the class or its nearest superclass or interface, or null. */
	public AbstractDataViewer getDataViewer(Class<?> type) {
		return lookup(dataViewers, type);
	}

	private static AbstractDataViewer lookup(Map<Class<?>, AbstractDataViewer> dataViewers, Class<?> type) {
		// Search order: the class itself, then the interfaces it declares directly, then the same
		// for each superclass up to Object; superinterfaces of those interfaces are not searched.
		// Example: for ArrayList, a viewer keyed by List is found among ArrayList's own interfaces
		// before one keyed by AbstractList.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			AbstractDataViewer viewer = dataViewers.get(c);
			if (viewer != null) {
				return viewer;
			}
			for (Class<?> i : c.getInterfaces()) {
				viewer = dataViewers.get(i);
				if (viewer != null) {
					return viewer;
				}
			}
		}
		return null;
	}

	/** The data viewer for the row element; a reflective EasyDataViewer when none is registered. */
	public static AbstractDataViewer findDataViewer(Map<Class<?>, AbstractDataViewer> dataViewers, Object element) {
		// A null row or null map also yields the default viewer, so callers never receive null.
		AbstractDataViewer viewer = element == null || dataViewers == null ? null : lookup(dataViewers, element.getClass());
		return viewer == null ? DEFAULT_VIEWER : viewer;
	}

	/** All columns of the scheme, visible or not. */
	public List<ColumnProperty> getColumnList() {
		return gridProperty.getColumns();
	}

	public GridProperty getGridProperty() {
		return gridProperty;
	}

	/** The viewer columns made, by field name, in column order. */
	public Map<String, GridViewerColumn> getColumnViewers() {
		return columnViewers;
	}

	/** The column properties of the columns made, by field name. */
	public Map<String, ColumnProperty> getColumnPropertys() {
		return columnPropertys;
	}

	public boolean isChecked(ColumnProperty column) {
		return column != null && column.isCheck();
	}

	/** The grid column of the field, or null. */
	public GridColumn getColumn(String fieldName) {
		GridViewerColumn column = columnViewers.get(fieldName);
		return column == null ? null : column.getColumn();
	}

	/** Creates the viewer columns of the visible column properties. */
	public void generateColumns() {
		for (ColumnProperty property : gridProperty.getColumns()) {
			// Skips hidden columns, unnamed fields and fields already made. Calling
			// generateColumns again therefore adds only properties that were not made before. When
			// two properties share a field name, the first one wins.
			if (!property.isVisible() || property.getFieldName() == null || columnViewers.containsKey(property.getFieldName())) {
				continue;
			}
			// The column's SWT style bits come from the scheme's alignment code through Align.
			GridViewerColumn column = new GridViewerColumn(viewer, Align.getAlignByCode(property.getAlignment()).getStyle());
			GridColumn gridColumn = column.getColumn();
			gridColumn.setText(property.getTitle() == null ? "" : property.getTitle());
			gridColumn.setWidth(property.getWidth());
			gridColumn.setResizable(true);
			gridColumn.setMoveable(true);

			// The label provider receives the map itself, so registrations made after this point
			// still apply to this column.
			DefaultColumnLabelProvider labelProvider = new DefaultColumnLabelProvider(property.getFieldName(), dataViewers);
			labelProvider.setStyleName(property.getStyleName());
			column.setLabelProvider(labelProvider);
			if (property.isEditable()) {
				column.setEditingSupport(new DefaultEditingSupport(viewer, property.getFieldName(), dataViewers));
			}
			// Both maps are LinkedHashMaps, so iteration follows scheme order.
			columnViewers.put(property.getFieldName(), column);
			columnPropertys.put(property.getFieldName(), property);
		}
	}

	/** Gives the column of the field another editing support. */
	public void setEditingSupport(String fieldName, EditingSupport editingSupport) {
		// Unknown field names are ignored silently.
		GridViewerColumn column = columnViewers.get(fieldName);
		if (column != null) {
			column.setEditingSupport(editingSupport);
		}
	}
}
