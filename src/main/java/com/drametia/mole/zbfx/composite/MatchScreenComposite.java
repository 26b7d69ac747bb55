/*
 * Shows a summary's Match conditions in a table built from MatchExpScheme.xml, with two editable
 * columns. The relation column edits through a read-only combo of the EQUALS and CONTAIN names and
 * maps the combo index back to a Relation. The rules column opens a MatchValueDialogCellEditor,
 * which writes the new rules into the Match itself and refreshes the table.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.atom.shell.listingconv.query.select.BaseTableComposite;
import com.drametia.basic.ui.grid.TableGenerator;
import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.dataviewer.MatchDataViewer;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class MatchScreenComposite extends BaseTableComposite{
	
	private static final String MATCH_SCHEME_XML = "MatchExpScheme.xml";
	
	private MatchDataViewer dataViewer = new MatchDataViewer();

	public MatchScreenComposite(Composite parent) {
		super(parent, SWT.NONE, MATCH_SCHEME_XML);
		registDataViewer(Match.class, dataViewer);
		setRelationEditingSupport(columnGenerator);
		setRulesEditingSupport(columnGenerator);
	}

	private void setRulesEditingSupport(TableGenerator columnGenerator) {
		columnGenerator.setEditingSupport("rules", new EditingSupport(tableViewer) {
			
			@Override
			protected void setValue(Object element, Object value) {
				// The dialog editor has already written the rules into the Match, so only a
				// refresh is left to do here.
				refreshAll();
			}
			
			@Override
			protected Object getValue(Object element) {
				return dataViewer.getFieldValue(element, "rules");
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				MatchValueDialogCellEditor valueEditor = new MatchValueDialogCellEditor(table, (Match) element, MatchScreenComposite.this);
		        valueEditor.setStyle(SWT.READ_ONLY);
		        
		        valueEditor.setValue(dataViewer.getFieldValue(element, "rules"));
				return valueEditor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
	}

	private void setRelationEditingSupport(TableGenerator columnGenerator) {
		columnGenerator.setEditingSupport("relation", new EditingSupport(tableViewer) {
			// Array order defines the combo index: 0 is EQUALS and 1 is CONTAIN, and both setValue
			// and getValue rely on it.
			private String[] relations = {Relation.EQUALS.getName(), Relation.CONTAIN.getName()};
			
			@Override
			protected void setValue(Object element, Object value) {
				if (!(element instanceof Match))
					return;
				Integer index = (Integer)value;
				Match match = (Match)element;
				// Any other index, such as -1 when the combo has no selection, leaves the relation
				// unchanged.
				if (index == 0)
					match.setRelation(Relation.EQUALS);
				else if (index == 1) {
					match.setRelation(Relation.CONTAIN);
				}
				tableViewer.refresh();
			}
			
			@Override
			protected Object getValue(Object element) {
				if (!(element instanceof Match))
					return 0;
				Match match = (Match)element;
				// Finds the combo index by comparing relation names; an unmatched name falls back
				// to 0, which shows EQUALS.
				for (int i=0; i<relations.length; i++) {
					if (relations[i].equals(match.getRelation().getName()))
						return i;
				}
				return 0;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return new ComboBoxCellEditor(table, relations, SWT.READ_ONLY);
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
	}
	
	@Override
	protected void createTableControl(Composite parent) {
		// SWT.VIRTUAL lets the table fill its items lazily, and FULL_SELECTION lets a click
		// anywhere in a row select it.
		int style = SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION;
		super.createTableControl(parent, style);
	}

	/**
	 * Takes only the first selected row; returns null for an empty selection or for non-Match
	 * data.
	 */
	public Match getSelectMatch() {
		TableItem[] items = table.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		} 
		Object obj = items[0].getData();
		if (!(obj instanceof Match))
			return null;
		return (Match)obj;
	}

	public void refreshAll() {
		tableViewer.refresh();
	}
}
