/*
 * Builds a BaseGridComposite from basicTestGridScheme.xml inside a fresh Shell and registers an
 * EasyDataViewer for Row that computes a derived total column. It checks the columns and the cell
 * texts. It also checks that an edit through DefaultEditingSupport updates the bean and redraws
 * both the edited cell and the total.
 */
package com.drametia.basic.ui.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

class BaseGridCompositeTest {

	/**
	 * Row has no price getter; the total is read from the fields by the test's own viewer.
	 */
	public static class Row {
		private String name;
		private double qty;
		private double price;

		Row(String name, double qty, double price) {
			this.name = name;
			this.qty = qty;
			this.price = price;
		}

		public String getName() {
			return name;
		}

		public double getQty() {
			return qty;
		}

		public void setQty(double qty) {
			this.qty = qty;
		}
	}

	private Shell shell;

	@BeforeEach
	void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void closeShell() {
		// Disposing the shell also disposes the grid built inside it.
		shell.dispose();
	}

	@Test
	void theGridShowsTheSchemeColumnsFilledByTheDataViewerAndTakesEdits() {
		BaseGridComposite composite = new BaseGridComposite(shell, "basicTestGridScheme.xml", SWT.NONE);
		composite.registDataViewer(new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// total = qty × price, so 2 × 10.5 = 21 and 3 × 4 = 12; every other field goes to
				// the default lookup.
				if ("total".equals(fieldName)) {
					Row row = (Row) obj;
					return row.qty * row.price;
				}
				return super.getFieldValue(obj, fieldName);
			}
		}, Row.class);
		List<Row> rows = new ArrayList<Row>();
		rows.add(new Row("土方开挖", 2, 10.5));
		rows.add(new Row("回填", 3, 4));
		composite.setInput(rows);

		Grid grid = composite.getGrid();
		assertEquals(3, grid.getColumnCount(), "the invisible column is left out");
		assertEquals("工程量", grid.getColumn(1).getText());
		GridItem[] items = grid.getItems();
		assertEquals(2, items.length);
		assertEquals("土方开挖", items[0].getText(0));
		// Whole values are shown without decimals, so 21.0 appears as "21".
		assertEquals("21", items[0].getText(2));
		assertEquals("12", items[1].getText(2));

		DefaultEditingSupport editing = new DefaultEditingSupport(composite.getGridTreeViewer(), "qty",
				composite.getColumnGenerator().getDataViewers());
		assertEquals("3", editing.getValue(rows.get(1)));
		// The text "5.5" is stored as a double and the row repainted, so the total becomes 5.5 × 4
		// = 22.
		editing.setValue(rows.get(1), "5.5");
		assertEquals(5.5, rows.get(1).getQty());
		assertEquals("5.5", grid.getItems()[1].getText(1));
		assertEquals("22", grid.getItems()[1].getText(2));
	}
}
