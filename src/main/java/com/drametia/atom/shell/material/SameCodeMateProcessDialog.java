/*
 * Shows the ProblemListings from SameCodeMateDealer in a checkbox table, one row per content that
 * uses a duplicate material. Checking a row sets merge on that ProblemListing, so the array passed
 * in carries the user's choices. OK first relinks the checked rows, then cleans up the project's
 * material list. Cancel calls neither dealer method.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows where materials sharing a number are used; a checked row takes the first material of the
 * number, an unchecked one keeps its own under a new number. OK applies the choice.
 */
public class SameCodeMateProcessDialog extends Dialog {

	private Project project;

	private SameCodeMateDealer dealer;

	private ProblemListing[] problemListings;

	public SameCodeMateProcessDialog(Shell parentShell, Project project, SameCodeMateDealer dealer,
			ProblemListing[] problemListings) {
		super(parentShell);
		this.project = project;
		this.dealer = dealer;
		this.problemListings = problemListings;
		// Resizable so the wide six-column table can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("同编号材料处理");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		new Label(container, SWT.NONE).setText("以下定额使用了编号相同但内容不同的材料。勾选的行改用该编号的第一条材料，未勾选的行重新编号：");
		// Rows start unchecked, which matches merge being false in every new ProblemListing.
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		GridData data = new GridData(GridData.FILL_BOTH);
		// The size hints set the initial size; FILL_BOTH lets the table grow when the shell is
		// resized.
		data.heightHint = 260;
		data.widthHint = 720;
		table.setLayoutData(data);
		table.setHeaderVisible(true);
		// The order must match the index switch in ProblemLabelProvider: listing, quota, material
		// number, name, spec, replacement material.
		String[] titles = { "清单", "定额", "材料编号", "材料名称", "规格", "改用材料" };
		int[] widths = { 140, 140, 110, 120, 80, 120 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ProblemLabelProvider());
		viewer.setInput(problemListings);
		viewer.addCheckStateListener(new ICheckStateListener() {
			// This listener is fired by user clicks; JFace does not fire it for setChecked calls
			// made in code.
			public void checkStateChanged(CheckStateChangedEvent event) {
				((ProblemListing) event.getElement()).setMerge(event.getChecked());
			}
		});
		return container;
	}

	@Override
	protected void okPressed() {
		// Relinking must come first: dealNoRefSameCodeMate chooses between deleting and
		// renumbering by current users, so merged materials left without users are deleted.
		dealer.dealProblemListings(problemListings);
		dealer.dealNoRefSameCodeMate(project, project.getMaterialList());
		super.okPressed();
	}

	private static class ProblemLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ProblemListing problem = (ProblemListing) element;
			Material material = problem.getMaterial();
			switch (columnIndex) {
			case 0:
				// Example: display code 010101 and name Concrete gives "010101 Concrete". A
				// missing listing or quota gives an empty cell.
				return problem.getListing() == null ? "" : problem.getListing().getDispCode() + " " + nz(problem.getListing().getName());
			case 1:
				return problem.getQuota() == null ? "" : nz(problem.getQuota().getCode()) + " " + nz(problem.getQuota().getName());
			case 2:
				return nz(material.getDispCode());
			case 3:
				return nz(material.getName());
			case 4:
				return nz(material.getMspec());
			default:
				// Index 5, and any index not matched above, shows the replacement material's name.
				return problem.getKeptMaterial() == null ? "" : nz(problem.getKeptMaterial().getName());
			}
		}

		/**
		 * Turns null into empty text, so concatenated cells never show the word null.
		 */
		private static String nz(String text) {
			return text == null ? "" : text;
		}
	}
}
