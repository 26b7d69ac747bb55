/*
 * Lets the user choose one of the units packed into a listing model's unit text, and writes that
 * unit back into the model. createDialogArea splits the text into a read-only combo and preselects
 * the first unit. okPressed stores the chosen unit. When the check box is ticked, it also saves
 * the unit as a project string parameter keyed by the listing number.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.ListingDataModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks one unit of a library listing that has several (m2/m3 ...); the unit goes into the model,
 * and, when asked, is kept in the project for that listing number so later inserts skip the dialog.
 */
public class SetListingUnitsDialog extends Dialog {

	/**
	 * A character class that ends one unit at a slash, an ideographic comma, or a comma or
	 * semicolon in half or full width; "m2/m3" gives m2 and m3.
	 */
	private static final String UNIT_SEPARATORS = "[/、,，;；]";

	/**
	 * The model whose unit text is replaced by the choice.
	 */
	private ListingDataModel dataModel;

	/**
	 * May be null; the choice is then never remembered.
	 */
	private Project project;

	private Combo cmbUnit;

	private Button btnRemember;

	public SetListingUnitsDialog(Shell parentShell, ListingDataModel dataModel, Project project) {
		super(parentShell);
		this.dataModel = dataModel;
		this.project = project;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择清单单位");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		Label label = new Label(container, SWT.NONE);
		label.setText("清单" + dataModel.getNumber() + " " + dataModel.getName() + " 有多个计量单位，请选择：");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(container, SWT.NONE).setText("计量单位：");
		cmbUnit = new Combo(container, SWT.READ_ONLY);
		cmbUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null unit is treated as empty text, which yields no items and leaves the combo empty.
		String units = dataModel.getUnit() == null ? "" : dataModel.getUnit();
		for (String unit : units.split(UNIT_SEPARATORS)) {
			// Pieces that are blank after trimming are dropped, so "m2, /m3" offers m2 and m3.
			if (unit.trim().length() > 0) {
				cmbUnit.add(unit.trim());
			}
		}
		if (cmbUnit.getItemCount() > 0) {
			cmbUnit.select(0);
		}
		btnRemember = new Button(container, SWT.CHECK);
		btnRemember.setText("本工程中该清单不再提示");
		btnRemember.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		return container;
	}

	@Override
	protected void okPressed() {
		// The index is -1 when the combo is empty; the model then keeps its unit, but the dialog
		// still closes as OK.
		int index = cmbUnit.getSelectionIndex();
		if (index >= 0) {
			String unit = cmbUnit.getItem(index);
			dataModel.setUnit(unit);
			// The unit is kept only when the box is ticked, a project exists and the listing has a
			// number, which serves as the parameter key.
			if (btnRemember.getSelection() && project != null && dataModel.getNumber() != null) {
				project.getProjectParam().setStringParam(dataModel.getNumber(), unit);
			}
		}
		super.okPressed();
	}
}
