/*
 * Adapts two grid panels, a material grid and a brand-price panel, to the IExpandExtend interface
 * by creating them on request and forwarding calls to whichever one was built. The createMainArea
 * overloads that take OptionParams build the material grid, and the two-argument overload builds
 * the brand panel. Each getter or action then dereferences the matching field, so the matching
 * createMainArea must run first. A selection dialog receiver is kept in a field so it reaches the
 * material grid whether it is set before or after that grid is created.
 */
package com.drametia.mole.expand;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.expand.brand.ExpandPPJComposite;
import com.drametia.mole.expand.material.EXPANDMaterialGridComposite;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ExpandExtend implements IExpandExtend {
	/* 品牌价格面板 */
	private ExpandPPJComposite expandPPJComposite;
	/* 材料表格面板 */
	private EXPANDMaterialGridComposite expandMate;
	/* 接受SelectionDialog传过来的参数 */
	private ISelectionDialogReceiver selectionDialogReceiver;

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.IExpandExtend#createMainArea(org.eclipse.swt
	 * .widgets.Composite, int,
	 * com.drametia.atom.shell.listingconv.query.OptionParams,
	 * com.drametia.basic.ui.util.OperationType)
	 */
	@Override
	public void createMainArea(Composite parent, int style,
			OptionParams optionParams, OperationType opType) {

		// Each call replaces the previous material grid reference, and the received operation type
		// is applied right after construction.
		expandMate = new EXPANDMaterialGridComposite(parent, style,
				optionParams);
		expandMate.setOpType(opType);
		// 把selectionDialogReceiver作为参数传给EXPANDMaterialGridComposite
		expandMate.setSelectionDialogReceiver(this.selectionDialogReceiver);

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.IExpandExtend#createMainArea(org.eclipse.swt
	 * .widgets.Composite, int,
	 * com.drametia.atom.shell.listingconv.query.OptionParams,
	 * com.drametia.atom.shell.listingconv.query.SelectionDialog)
	 */
	@Override
	public void createMainArea(Composite parent, int style,
			OptionParams optionParams, SelectionDialog dialog) {
		expandMate = new EXPANDMaterialGridComposite(parent, style,
				optionParams, dialog);
		// 把selectionDialogReceiver作为参数传给EXPANDMaterialGridComposite
		expandMate.setSelectionDialogReceiver(this.selectionDialogReceiver);
	}

	@Override
	public void createMainArea(Composite parent, int style) {
		expandPPJComposite = new ExpandPPJComposite(parent, style);
	}

	@Override
	public Composite getBrandComposite() {
		return expandPPJComposite;
	}

	@Override
	public Composite getExpandMateComposite() {
		return expandMate;
	}

	@Override
	public Grid getBrandGrid() {
		return expandPPJComposite.getGrid();
	}

	@Override
	public Grid getExpandMateGrid() {
		return expandMate.getGrid();
	}

	@Override
	public void synExpandProjects() {
		expandPPJComposite.synExpandProjects();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @seecom.drametia.atom.shell.util.inf.IExpandExtend#setSelectionDialogReceiver
	 * (com.drametia.atom.shell.util.inf.ISelectionDialogReceiver)
	 */
	@Override
	public void setSelectionDialogReceiver(ISelectionDialogReceiver receiver) {
		// Stored so that a material grid created later also receives it, and forwarded now when
		// one already exists, so the order of this call and createMainArea does not matter.
		this.selectionDialogReceiver = receiver;

		if (expandMate != null) {
			expandMate.setSelectionDialogReceiver(receiver);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.IExpandExtend#getSelectedElements(org.
	 * eclipse.swt.widgets.Control)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getSelectedElements(Control control) {
		// Matching is by type only: any EXPANDMaterialGridComposite control returns the selection
		// of the grid held here, and every other control yields null.
		if (control instanceof EXPANDMaterialGridComposite) {
			return expandMate.getSelectedElements();
		} else if (control instanceof ExpandPPJComposite) {

		}
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.IExpandExtend#doGridDoubleClickAction(org
	 * .eclipse.swt.widgets.Control,
	 * com.drametia.basic.ui.util.OperationType)
	 */
	@Override
	public void doGridDoubleClickAction(Control control, OperationType optType) {
		// Only material grid controls trigger an action, and it is routed to the held grid.
		if (control instanceof EXPANDMaterialGridComposite) {
			expandMate.doGridDoubleClickAction(optType);
		} else if (control instanceof ExpandPPJComposite) {

		}
	}

	@Override
	public void refreshComposite(Control control) {
		// Refreshing a material grid re-runs its material search; other controls are ignored.
		if (control instanceof EXPANDMaterialGridComposite) {
			expandMate.searchMaterial();
		}
	}

	@Override
	public void setOperationType(OperationType operationType) {
		// Requires a material grid to have been created, since expandMate is dereferenced
		// directly.
		expandMate.setOperationType(operationType);
	}

	@Override
	public OperationType getOperationType() {
		return expandMate.getOperationType();
	}
}
