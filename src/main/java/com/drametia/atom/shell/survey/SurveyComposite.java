/*
 * Shows the visible items of a survey in a grid and, for an editable composite, edits their values
 * in place. setSurveyHolder fills the grid. The editing support is attached once, in the
 * constructor. setCostItem decides whether the 审核值 column shows: only when the cost item's root
 * project is in auditing. After each accepted edit the grid refreshes.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * The survey (工程概况) of a project or unit project as a grid of name and value; values are edited
 * in the "value" column when the composite is editable.
 */
public class SurveyComposite extends BaseGridComposite {

	/**
	 * The property name of the value column; the editing support is registered under it.
	 */
	public static final String VALUE_FIELD = "value";

	private boolean editable;

	/**
	 * The holder whose survey is shown; may be null.
	 */
	private ISurvey surveyHolder;

	/**
	 * Decides whether the audit column is shown; null until setCostItem is called.
	 */
	private CostItem costItem;

	public SurveyComposite(Composite parent, String schemeName, boolean editable, int style) {
		super(parent, schemeName, style);
		this.editable = editable;
		// editable is set just before this, so only editable composites get editing support; a
		// read-only one has none at all.
		handleColumnViewerEditor(columnGenerator);
		// costItem is still null at this point, so the 审核值 column starts hidden until setCostItem
		// runs it again.
		addGrid2CostAudit();
	}

	protected void handleColumnViewerEditor(ColumnGenerator generator) {
		if (editable) {
			handleColumnViewerEditorWithRows(generator, null);
		}
	}

	/**
	 * A null rowNames lets every row edit; otherwise only rows whose name is in the list can edit.
	 */
	protected void handleColumnViewerEditorWithRows(ColumnGenerator generator, final List<String> rowNames) {
		generator.setEditingSupport(VALUE_FIELD, new EditingSupport(gridTreeViewer) {
			private CellEditor editor;

			@Override
			protected CellEditor getCellEditor(Object element) {
				// One TextCellEditor is created on first use and reused for every row.
				if (editor == null) {
					editor = new TextCellEditor(grid);
				}
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				// Non-survey rows and read-only items never edit, whatever rowNames holds.
				if (!(element instanceof SurveyItem) || ((SurveyItem) element).isReadOnly()) {
					return false;
				}
				return rowNames == null || rowNames.contains(((SurveyItem) element).getName());
			}

			@Override
			protected Object getValue(Object element) {
				String value = ((SurveyItem) element).getValue();
				// A null value shows as empty text.
				return value == null ? "" : value;
			}

			@Override
			protected void setValue(Object element, Object value) {
				try {
					((SurveyItem) element).setValue(value == null ? "" : value.toString());
				} catch (ParseException e) {
					e.printStackTrace();
					return;
				}
				afterSetValue();
			}
		});
	}

	protected void afterSetValue() {
		getGridTreeViewer().refresh();
	}

	protected void addGrid2CostAudit() {
		// The column shows only when the cost item's root is a Project that is in auditing.
		boolean auditing = costItem != null && costItem.getRoot() instanceof Project
				&& ((Project) costItem.getRoot()).isInAuditing();
		setColumnVisible(auditing, "审核值");
	}

	public void setSurveyHolder(ISurvey surveyHolder) {
		this.surveyHolder = surveyHolder;
		Survey survey = surveyHolder == null ? null : surveyHolder.getSurvey();
		// Visible items are copied, in survey order, into a new list; a null holder or survey
		// gives an empty grid.
		List<SurveyItem> items = new ArrayList<SurveyItem>();
		if (survey != null) {
			for (SurveyItem item : survey.getSurveyItems()) {
				if (item.isVisible()) {
					items.add(item);
				}
			}
		}
		setInput(items);
	}

	public ISurvey getSurveyHolder() {
		return surveyHolder;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		addGrid2CostAudit();
	}

	public CostItem getCostItem() {
		return costItem;
	}
}
