/*
 * Holds a grid scheme's name and its ordered column list; addColumn appends to the same list
 * getColumns returns, so column order is the order of adding.
 */
package com.drametia.basic.ui.grid.column;

import java.util.ArrayList;
import java.util.List;

import com.drametia.basic.ui.grid.config.ColumnProperty;

/** A grid scheme: its name and its columns in order. */
public class GridProperty {

	private String name;
	private List<ColumnProperty> columns = new ArrayList<ColumnProperty>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ColumnProperty> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnProperty> columns) {
		this.columns = columns;
	}

	public void addColumn(ColumnProperty column) {
		columns.add(column);
	}
}
