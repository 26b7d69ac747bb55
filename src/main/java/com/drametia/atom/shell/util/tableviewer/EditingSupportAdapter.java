/*
 * Base editing support for a grid column: every cell is editable and shows its element's text, and
 * by default edits go through one shared text editor. Subclasses can return the date picker editor
 * instead, which opens a calendar dialog and gives back the date as a yyyy-MM-dd string. Both
 * editors are created lazily on the grid and reused for every row.
 */
package com.drametia.atom.shell.util.tableviewer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/** Editing of a grid column with a text editor, or a date picker, that subclasses choose per row. */
public class EditingSupportAdapter extends EditingSupport {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Parent of the cell editors, so it must exist before the first edit.
	 */
	private Composite grid;

	private CellEditor textEditor;

	private CellEditor dateEditor;

	public EditingSupportAdapter(ColumnViewer viewer, Composite grid) {
		super(viewer);
		this.grid = grid;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (textEditor == null) {
			textEditor = new TextCellEditor(grid);
		}
		return textEditor;
	}

	protected CellEditor getDatePickerCellEditor() {
		if (dateEditor == null) {
			dateEditor = new DialogCellEditor(grid) {
				@Override
				protected Object openDialogBox(Control cellEditorWindow) {
					// The cell's current value must be a String or null; OK gives the picked date,
					// and Cancel gives null, which leaves the cell value unchanged.
					DateDialog dialog = new DateDialog(cellEditorWindow.getShell(), (String) getValue());
					return dialog.open() == Window.OK ? dialog.value : null;
				}
			};
		}
		return dateEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		// Null shows as an empty string; otherwise the element's toString is the cell text.
		return element == null ? "" : element.toString();
	}

	@Override
	protected void setValue(Object element, Object value) {
		// Only redraws the element's row; null properties make the viewer update all of its
		// labels.
		getViewer().update(element, null);
	}

	private static class DateDialog extends Dialog {

		private String value;

		private DateTime calendar;

		DateDialog(Shell shell, String value) {
			super(shell);
			this.value = value;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			calendar = new DateTime(container, SWT.CALENDAR);
			try {
				// An empty or unparsable value leaves the calendar on its default date; SWT and
				// Calendar both count months from 0, so the month passes straight through.
				if (value != null && value.length() > 0) {
					Calendar c = Calendar.getInstance();
					c.setTime(new SimpleDateFormat(DATE_FORMAT).parse(value));
					calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			} catch (java.text.ParseException e) {
				calendar.setFocus();
			}
			return container;
		}

		@Override
		protected void okPressed() {
			Calendar c = Calendar.getInstance();
			// Clearing first drops the time of day, so only year, month and day reach the
			// formatter; month index 0 is written as 01.
			c.clear();
			c.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			Date date = c.getTime();
			value = new SimpleDateFormat(DATE_FORMAT).format(date);
			super.okPressed();
		}
	}
}
