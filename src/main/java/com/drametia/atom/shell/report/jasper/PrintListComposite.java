/*
 * Shows the controller's print list as a checkable table with an action toolbar above it, and
 * keeps the table in step with the list. The scheme passed to setInput is the controller's own
 * print scheme, so adding, removing and checking here change what the controller prints and saves.
 * Checking a row writes the check back to its item. Selecting a ReportItem row asks the controller
 * to fill and preview it. Every edit changes the scheme's item list first and then calls setInput
 * again to rebuild the table.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.action.PrintListActionGrp;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.mole.report.ReportScheme;
import com.drametia.mole.report.ReportSchemeItem;

import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/** The print list of a report composite: the reports of the scheme, checked for printing; selecting one previews it. */
public class PrintListComposite extends Composite {

	/**
	 * Controller that fills previews, offers the reports that can be added and saves the scheme.
	 */
	private ReportCompositeCtrl ctrl;

	private CheckboxTableViewer viewer;

	private PrintListActionGrp printListActionGrp;

	/**
	 * Print scheme last given to setInput; it is null until then, and addReports and
	 * removeSelected do nothing while it is null.
	 */
	private ReportScheme scheme;

	public PrintListComposite(Composite parent, int style, ReportCompositeCtrl ctrl) {
		super(parent, style);
		this.ctrl = ctrl;
		setLayout(new GridLayout(1, false));
		// The toolbar is created before the table so that it sits above the table in the
		// one-column grid.
		ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.createControl(this);
		printListActionGrp = new PrintListActionGrp(this);
		printListActionGrp.fillToolBar(toolBar);

		viewer = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ReportSchemeItem) element).getName();
			}
		});
		// Printing and saving read the item's own checked flag, so the table's check state is
		// copied into the item on every change.
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				((ReportSchemeItem) event.getElement()).setChecked(event.getChecked());
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Only ReportItem rows are previewed; other elements and an empty selection are
				// ignored.
				if (element instanceof ReportItem) {
					PrintListComposite.this.ctrl.preView((ReportItem) element);
				}
			}
		});
	}

	/**
	 * Setting the input does not carry the items' checked flags into the table, so the loop
	 * applies each flag again; this is what restores the checks after every add or remove.
	 */
	public void setInput(ReportScheme scheme) {
		this.scheme = scheme;
		viewer.setInput(scheme.getItemList());
		for (ReportSchemeItem item : scheme.getItemList()) {
			viewer.setChecked(item, item.isChecked());
		}
	}

	public PrintListActionGrp getPrintListActionGrp() {
		return printListActionGrp;
	}

	public CheckboxTableViewer getViewer() {
		return viewer;
	}

	/**
	 * Offers only the reports the controller says are not yet listed; when there are none, or no
	 * scheme is set, no dialog opens. Each chosen report is wrapped in a new ReportItem, which
	 * starts checked, and appended to the end of the list.
	 */
	public void addReports() {
		List<ReportSchemeItem> reports = ctrl.getAddableReports();
		if (reports.isEmpty() || scheme == null) {
			return;
		}
		ListSelectionDialog dialog = new ListSelectionDialog(getShell(), reports, ArrayContentProvider.getInstance(),
				new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((ReportSchemeItem) element).getName();
					}
				}, "选择要添加的报表");
		if (dialog.open() != Window.OK) {
			return;
		}
		for (Object selected : dialog.getResult()) {
			scheme.getItemList().add(new ReportItem((ReportSchemeItem) selected));
		}
		setInput(scheme);
	}

	/**
	 * The table allows a single selection, so the first element is the only one.
	 */
	public void removeSelected() {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (element == null || scheme == null) {
			return;
		}
		scheme.getItemList().remove(element);
		setInput(scheme);
	}

	/**
	 * A plain save first tries the scheme's current file. When there is none, or writing fails, it
	 * falls back to a file dialog, which save-as always shows. Cancelling the dialog saves
	 * nothing.
	 */
	public void saveScheme(boolean saveAs) {
		String file = null;
		if (saveAs || !ctrl.savePrintScheme(null)) {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] { "*.mrs" });
			file = dialog.open();
			if (file != null) {
				ctrl.savePrintScheme(file);
			}
		}
	}
}
