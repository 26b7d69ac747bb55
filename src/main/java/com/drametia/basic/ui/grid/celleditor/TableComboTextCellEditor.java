/*
 * A text cell editor with a content-proposal popup built from a table of rows. installProposals
 * runs in the constructor, after the text control exists. Its provider reads the items field on
 * every query, so setItems can change the rows later. focusLost is suppressed while the popup is
 * open, so that choosing a proposal does not end the edit.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Text cell editor with a drop-down of rows (first column is the value, the others describe it); typing
 * filters the rows, choosing one puts its value in the text.
 */
public class TableComboTextCellEditor extends TextCellEditor {

	/**
	 * How many leading cells of a row go into a proposal's label; cells beyond this count are
	 * ignored.
	 */
	private final int columnCount;
	private String[][] items = new String[0][];
	private ContentProposalAdapter proposalAdapter;

	public TableComboTextCellEditor(Composite parent, String[] titles, int columnCount) {
		super(parent);
		this.columnCount = columnCount;
		installProposals();
	}

	public void setItems(String[][] items) {
		this.items = items == null ? new String[0][] : items;
	}

	public String[][] getItems() {
		return items;
	}

	private void installProposals() {
		Control control = getControl();
		if (!(control instanceof Text)) {
			return;
		}
		IContentProposalProvider provider = new IContentProposalProvider() {
			public IContentProposal[] getProposals(String contents, int position) {
				// Empty text lists every row. Otherwise a row matches when its first cell contains
				// the trimmed text, case-sensitively. Example: typing "01" matches "A01" and
				// "010".
				String typed = contents == null ? "" : contents.trim();
				List<IContentProposal> proposals = new ArrayList<IContentProposal>();
				for (String[] row : items) {
					if (row == null || row.length == 0 || row[0] == null) {
						continue;
					}
					if (typed.length() == 0 || row[0].contains(typed)) {
						StringBuilder label = new StringBuilder(row[0]);
						// The label is the value followed by the non-empty descriptive cells, each
						// preceded by two spaces. Example: row {"A01","Steel"} with columnCount 3
						// gives "A01  Steel".
						for (int i = 1; i < Math.min(columnCount, row.length); i++) {
							if (row[i] != null && row[i].length() > 0) {
								label.append("  ").append(row[i]);
							}
						}
						// The proposal's content is row[0] only, so accepting it replaces the text
						// with the value, not with the label.
						proposals.add(new ContentProposal(row[0], label.toString(), null));
					}
				}
				return proposals.toArray(new IContentProposal[proposals.size()]);
			}
		};
		// The popup opens on the down-arrow key with no modifier; no auto-activation characters
		// are given.
		proposalAdapter = new ContentProposalAdapter(control, new TextContentAdapter(), provider,
				KeyStroke.getInstance(0, org.eclipse.swt.SWT.ARROW_DOWN), null);
		proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		proposalAdapter.setAutoActivationDelay(0);
	}

	/** Whether the drop-down is open (the editor then keeps the focus). */
	public boolean isProposalPopupOpen() {
		return proposalAdapter != null && proposalAdapter.isProposalPopupOpen();
	}

	@Override
	protected void focusLost() {
		if (!isProposalPopupOpen()) {
			super.focusLost();
		}
	}
}
