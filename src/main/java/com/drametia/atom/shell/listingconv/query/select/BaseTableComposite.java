/*
 * Builds a bordered, scrollable, full-row-selection table viewer that fills the composite, with
 * columns read from the scheme named at construction and created by a TableGenerator. Callers then
 * register a data viewer per value type and set an array or collection as input. The constructor
 * stores the scheme name before calling createTableControl, because that method reads it. A
 * subclass that overrides createTableControl runs it before its own field initializers have run.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.TableGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/** A table whose columns come from a grid scheme file and whose cells are read through registered data viewers. */
public class BaseTableComposite extends Composite {

	protected TableViewer tableViewer;

	protected Table table;

	protected TableGenerator columnGenerator;

	private String schemeName;

	public BaseTableComposite(Composite parent, int style, String schemeName) {
		super(parent, style);
		this.schemeName = schemeName;
		setLayout(new FillLayout());
		createTableControl(this);
	}

	/**
	 * Default style used by the constructor; override this or the two-argument form to change the
	 * table style.
	 */
	protected void createTableControl(Composite parent) {
		createTableControl(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
	}

	protected void createTableControl(Composite parent, int style) {
		tableViewer = new TableViewer(parent, style);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		// columnGenerator exists as soon as the constructor returns, so registDataViewer can be
		// called any time after construction.
		columnGenerator = new TableGenerator(tableViewer, new ColumnPropertyPersistent().readScheme(schemeName));
		columnGenerator.generateColumns();
	}

	public void registDataViewer(Class<?> type, AbstractDataViewer dataViewer) {
		columnGenerator.registDataViewer(type, dataViewer);
	}

	/**
	 * The input goes through ArrayContentProvider, so it must be an array or a
	 * java.util.Collection; each element becomes one row.
	 */
	public void setInput(Object input) {
		tableViewer.setInput(input);
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public Table getTable() {
		return table;
	}
}
