/*
 * Shows a maximized correction dialog with three panes: a project tree on the left, the
 * tender-document listing groups in the middle and the project's listings on the right. The tree
 * and the right grid are both given the center grid. setSelCostem pushes a chosen cost item to the
 * center and right panes. On opening, the first group listing or step cost of a unit-cost project,
 * or else the first specialty listing, is selected in all three panes. The only button closes the
 * dialog.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 纠错对话框
 *
 */
public class CorrigendumDialog extends CommonDialog {
	
	private Project project;
	/**
	 * 项目数据树
	 */
	private CheckZBProjectTreeComposite leftTreeComposite;
	
	/**
	 * 招标文件清单数据
	 */
	private KWDialogCenterListingGridComposite kwDialogCenterComposite;
	/**
	 * 工程清单数据
	 */
	private KWDialogRightListingGridComposite kwDialogRightComposite;
	private List<CheckDataGroup<CheckZBListingData>> zbListingGroups;
	
	/**
	 * 构造方法
	 * 
	 * @param parentShell
	 */
	public CorrigendumDialog(Shell parentShell,CheckBidComposite checkBidComposite,List<CheckDataGroup<CheckZBListingData>> zbListingGroups) {
		super(parentShell);
		// Only the project is kept from the composite.
		this.project = checkBidComposite.getProject();
		this.zbListingGroups = zbListingGroups;
	}
	
	public Project getProject() {
		return project;
	}

	/**
	 * 对话框的主体
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		// The panes must exist before they are linked below, and the default selection runs only
		// after linking.
		createContentArea(composite);
		leftTreeComposite.setKwDialogCenterComposite(kwDialogCenterComposite);
		kwDialogRightComposite.setKwDialogCenterComposite(kwDialogCenterComposite);
		selDefaultItem();
		return composite;
	}
	
	/**
	 * A unit-cost project prefers its first GrpListing and falls back to its first StepCost; other
	 * projects use their first SpecListing. Nothing is selected if the project is null or the
	 * chosen list is empty.
	 */
	private void selDefaultItem(){
		if(project == null)
			return;
		if(project.isUnitCost()) {
			List<GrpListing>  grpList = project.getChildrenByClass(GrpListing.class);
			if(!CollectionUtil.isEmpty(grpList)){
				CostItem costItem = grpList.get(0);
				setSelCostem(costItem);
				// The tree selection is set here because setSelCostem updates only the center and
				// right panes.
				leftTreeComposite.getGridTreeViewer().setSelection(new StructuredSelection(costItem));
				return;
			}
			List<StepCost>  stepList = project.getChildrenByClass(StepCost.class);
			if(CollectionUtil.isEmpty(stepList)) 
				return;
			CostItem costItem = stepList.get(0);
			setSelCostem(costItem);
			leftTreeComposite.getGridTreeViewer().setSelection(new StructuredSelection(costItem));
		} else {
			List<SpecListing>  specList = project.getChildrenByClass(SpecListing.class);
			if(CollectionUtil.isEmpty(specList)) 
				return;
			CostItem costItem = specList.get(0);
			setSelCostem(costItem);
			leftTreeComposite.getGridTreeViewer().setSelection(new StructuredSelection(costItem));
		}
	}
	/**
	 * 建立表格区域
	 */
	private void createContentArea(Composite composite) {
		HSimpleSashForm hSashForm = new HSimpleSashForm(composite, SWT.H_SCROLL);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(hSashForm);
		// 左侧
		createLeftProjectArea(hSashForm);
		// 中间
		createCenterZBArea(hSashForm);
		// 右侧
		createRightListingArea(hSashForm);
		// Weights follow the order the panes were added: the tree gets one fifth of the width and
		// each grid two fifths.
		hSashForm.setWeights(new int[] { 1, 2,2 });
	}

	/**
	 * 左侧项目树
	 */
	private void createLeftProjectArea(HSimpleSashForm hSashForm) {
		leftTreeComposite = new CheckZBProjectTreeComposite(hSashForm, SWT.BORDER, this);
	}

	/**
	 * 中间招标文件清单区
	 */
	private void createCenterZBArea(HSimpleSashForm hSashForm) {
		kwDialogCenterComposite = new KWDialogCenterListingGridComposite(hSashForm, SWT.BORDER, this);
		// The tender groups are handed over here because the constructor only stored them.
		kwDialogCenterComposite.setZbListingGroups(zbListingGroups);
	}
	
	/**
	 * 右侧清单区
	 */
	private void createRightListingArea(HSimpleSashForm hSashForm) {
		kwDialogRightComposite = new KWDialogRightListingGridComposite(hSashForm, SWT.BORDER, this);
	}
		
	/**
	 * Returns without effect if called before both grids are built.
	 */
	public void setSelCostem(CostItem selCostem) {
		if(kwDialogCenterComposite == null || kwDialogRightComposite == null)
			return;
		kwDialogCenterComposite.setSelCostem(selCostem);
		kwDialogRightComposite.setSelCostem(selCostem);
	}

	/**
	 * 构造对话框中的按钮
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a close button is created, using the cancel id, so closing returns the cancel code.
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}
	
	/**
	 * 设置对话框的标题
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("工程清单勘误");
	}
	
	/**
	 * 设置窗口大小
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// The shell is maximized right after the default bounds are applied, so it opens over the
		// size from getInitialSize.
		getShell().setMaximized(true);
	}
	
	/**
	 * 设置对话框初始大小
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(1300, 800);
	}
	
	/**
	 * Needs createDialogArea to have run, since the tree composite is created there.
	 */
	public void refreshLeftTree() {
		leftTreeComposite.getGridTreeViewer().refresh();
	}
}
