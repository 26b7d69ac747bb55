/*
 * Keeps one modeless, non-blocking dialog per SelectionType in a static map, reused until its
 * shell is disposed. getInstance and the setters store the mode and the receiver, and push them
 * into the listing composite once it exists; createDialogArea applies the stored values when it
 * builds that composite. Pressing 选择 hands every selected element to the receiver with the mode
 * chosen in the composite and leaves the dialog open, while the close button shuts it.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.shell.listingconv.query.select.SelectListingComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The modeless dialog picking library items into the grid that opened it; one per kind of item. */
public class SelectionDialog extends Dialog {

	/** The kind of library item the dialog picks. */
	public enum SelectionType {
		LISTING
	}

	/**
	 * Offset from CLIENT_ID so it cannot clash with JFace's standard button ids.
	 */
	private static final int INSERT_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * Static, so the map lives for the whole run and holds one dialog per kind.
	 */
	private static Map<SelectionType, SelectionDialog> instances = new HashMap<SelectionType, SelectionDialog>();

	private SelectionType selectionType;

	private OperationType operationType;

	private ISelectionDialogReceiver receiver;

	private SelectListingComposite listingComposite;

	private SelectionDialog(Shell shell, SelectionType selectionType) {
		super(shell);
		this.selectionType = selectionType;
		setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(false);
	}

	public static SelectionDialog getInstance(SelectionType selectionType, OperationType operationType) {
		SelectionDialog dialog = instances.get(selectionType);
		// A dialog that was built but never opened has no shell and is reused. One whose shell is
		// disposed is replaced by a new dialog on the active shell.
		if (dialog == null || (dialog.getShell() != null && dialog.getShell().isDisposed())) {
			dialog = new SelectionDialog(Display.getDefault().getActiveShell(), selectionType);
			instances.put(selectionType, dialog);
		}
		// Every request resets the mode, so the caller's choice replaces the one left from last
		// time.
		dialog.setOperationType(operationType);
		return dialog;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
		if (listingComposite != null && !listingComposite.isDisposed()) {
			listingComposite.setOperationType(operationType);
		}
	}

	public void setSelectionDialogReceiver(ISelectionDialogReceiver receiver) {
		this.receiver = receiver;
		if (listingComposite != null && !listingComposite.isDisposed()) {
			listingComposite.setSelectionReceiver(receiver);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择清单");
		newShell.setSize(760, 520);
	}

	@Override
	public int open() {
		// If the dialog is already open, it is brought to the front instead of building a second
		// shell, and OK is reported.
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setActive();
			return OK;
		}
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		listingComposite = new SelectListingComposite(container, new OptionParams(true, false, true));
		listingComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		listingComposite.setSelectionReceiver(receiver);
		// A null mode falls back to ADD.
		listingComposite.setOperationType(operationType == null ? OperationType.ADD : operationType);
		// The listing libraries are read from ProjectHelperManager at the moment the area is
		// built.
		listingComposite.setListingDBs(0, ProjectHelperManager.getListingDBs().toArray(new ListingDBDef[0]));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Made the default button, so Enter presses 选择.
		createButton(parent, INSERT_ID, "选择", true);
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == INSERT_ID) {
			// The mode comes from the composite's tool bar, which the user may have changed since
			// setOperationType.
			insertSelection(listingComposite.getOperationType());
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	public void insertSelection(OperationType type) {
		// Nothing is inserted without a receiver or a live composite.
		if (receiver == null || listingComposite == null || listingComposite.isDisposed()) {
			return;
		}
		for (Object element : listingComposite.getSelectedElements()) {
			// Each element is passed on its own, in the order the composite returns them.
			receiver.insertSelection(element, type);
		}
	}

	@Override
	public void okPressed() {
		if (listingComposite != null && !listingComposite.isDisposed()) {
			insertSelection(listingComposite.getOperationType());
		}
		// Unlike the 选择 button, OK inserts and then closes the dialog.
		super.okPressed();
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}
}
