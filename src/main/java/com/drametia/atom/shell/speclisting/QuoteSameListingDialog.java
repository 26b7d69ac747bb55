/*
 * Shows, in a single-selection table, the listings that share a code or name with curListing, and
 * copies the quotas of the row the user picks into curListing when OK is pressed. createDialogArea
 * fills the table from items and preselects the first row. okPressed reads the selected row and
 * runs the copy as an anonymous ChildrenSnapshotCommand through CommandHistoryManager. On success
 * it redraws the receiver's composite and closes the dialog. On failure it shows the message and
 * leaves the dialog open.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/** Offers the listings of the same code or name; OK copies the chosen one's quotas into the new listing, as one undoable step. */
public class QuoteSameListingDialog extends Dialog {

	/**
	 * The listing being filled: the chosen listing's quotas are appended to its children.
	 */
	private Listing curListing;

	/**
	 * The candidates, one table row each; the dialog only reads this list.
	 */
	private List<Listing> items;

	/**
	 * May be null; when set, its current composite is redrawn after a successful copy.
	 */
	private ISelectionDialogReceiver receiver;

	private TableViewer viewer;

	public QuoteSameListingDialog(Shell parentShell, Listing curListing, List<Listing> items, ISelectionDialogReceiver receiver) {
		super(parentShell);
		this.curListing = curListing;
		this.items = items;
		this.receiver = receiver;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("引用同名清单");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		new Label(container, SWT.NONE).setText("工程中已有同编码或同名称的清单，选择一条引用其定额：");
		// SINGLE keeps the selection to one row, so okPressed only ever sees one candidate.
		viewer = new TableViewer(container, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 220;
		table.setLayoutData(data);
		table.setHeaderVisible(true);
		String[] titles = { "编码", "名称", "单位", "定额数" };
		int[] widths = { 120, 220, 60, 60 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new SameListingLabelProvider());
		viewer.setInput(items);
		// The first row is preselected so OK works without a click; an empty list leaves nothing
		// selected, and OK then only shows a message.
		if (!items.isEmpty()) {
			table.select(0);
		}
		return container;
	}

	@Override
	protected void okPressed() {
		// getFirstElement gives null on an empty selection, which the instanceof test below also
		// rejects.
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (!(selected instanceof Listing)) {
			DialogAssistant.openInfomation("请选择要引用的清单");
			return;
		}
		final Listing source = (Listing) selected;
		Result result = CommandHistoryManager.getInstance().execute(new ChildrenSnapshotCommand() {
			@Override
			protected Result doExecute() {
				// Called before any quota is added, so whatever the command records of curListing
				// comes before the copies.
				remember(curListing);
				for (Quota quota : source.getChildrenByClass(Quota.class)) {
					try {
						// Each quota is cloned rather than moved, so source keeps its own; the
						// copy's audit is cleared.
						Quota copy = (Quota) quota.clone();
						copy.setAudit(null);
						curListing.add(copy);
						// The quantity expression is set only after the copy is inside curListing;
						// a quota without an expression gets "0".
						copy.setQty(quota.getQtyExprStr() == null ? "0" : quota.getQtyExprStr());
					} catch (CloneNotSupportedException e) {
						// The clone error's message becomes the failure text that okPressed shows.
						return Result.fail(e.getMessage());
					}
				}
				return Result.ok();
			}

			@Override
			public String getDescription() {
				return "引用同名清单";
			}
		});
		// A null result counts as success; a failed one keeps the dialog open.
		if (result != null && !result.success()) {
			DialogAssistant.openInfomation("引用同名清单失败：" + result.getMessage());
			return;
		}
		// The redraw is skipped when there is no receiver, no composite, or a disposed one.
		if (receiver != null && receiver.getCurrentComposite() != null && !receiver.getCurrentComposite().isDisposed()) {
			receiver.getCurrentComposite().redraw();
		}
		super.okPressed();
	}

	private static class SameListingLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * The columns are code, name, unit and quota count, and a null name or unit shows as
		 * empty. Index 3 and above falls to default, which counts the row's Quota children, so a
		 * listing with four quotas shows "4".
		 */
		public String getColumnText(Object element, int columnIndex) {
			Listing listing = (Listing) element;
			switch (columnIndex) {
			case 0:
				return listing.getDispCode();
			case 1:
				return listing.getName() == null ? "" : listing.getName();
			case 2:
				return listing.getCalcUnit() == null ? "" : listing.getCalcUnit();
			default:
				return String.valueOf(listing.getChildrenByClass(Quota.class).size());
			}
		}
	}
}
