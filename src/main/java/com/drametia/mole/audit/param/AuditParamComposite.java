/*
 * Builds a two-pane view of the project's audit variables, with a tree of variable groups on the
 * left and a grid of fields on the right, split by a sash. The constructor hands the detail part
 * to the tree and then selects the first variable. getSelectionParam turns the selected grid rows
 * into display names through the analizer. Each add method first checks that the name is free. It
 * then registers the variable with the analizer and calls afterAddParam so the tree can show it.
 */
package com.drametia.mole.audit.param;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.BaseAuditParam;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 审核参数Composite
 */
public class AuditParamComposite extends HComposite {

	/**
	 * Left-hand tree. It is protected so subclasses can reach it.
	 */
	protected AuditParamLeftTreeComposite paramGrpPart;

	/** 变量字段部件 */
	private AuditParamDetailComposite paremFieldPart;

	/** 变量处理类 */
	private AuditAnalizer analizer;

	public AuditParamDetailComposite getParemFieldPart() {
		return paremFieldPart;
	}

	/**
	 * The constructor.
	 * 
	 * @param parent
	 * @param analizer
	 * @param weights
	 * @param style
	 */
	public AuditParamComposite(Composite parent, AuditAnalizer analizer,
			int[] weights, int style) {
		super(parent, style);
		this.analizer = analizer;

		this.setLayout(new FillLayout());

		HSimpleSashForm sashForm = new HSimpleSashForm(this, 16640);

		// Order matters here: both panes must exist before they are bound. The binding is also set
		// before selectFirestParam, so the initial selection already has a detail part to work
		// with.
		paramGrpPart = createLeftParamGrpPart(sashForm, analizer);
		paremFieldPart = createRightParamDetailPart(sashForm);

		// 设置评论绑定
		paramGrpPart.setParemFieldPart(paremFieldPart);

		// 选中第一个参数
		paramGrpPart.selectFirestParam();

		// The weights array must hold one entry per sash child, here two. The dialog passes {30,
		// 70}, which gives the tree 30% of the width.
		sashForm.setWeights(weights);

	}

	private AuditParamLeftTreeComposite createLeftParamGrpPart(
			Composite parent, AuditAnalizer analizer) {
		return new AuditParamLeftTreeComposite(parent, analizer, SWT.NONE);
	}

	private AuditParamDetailComposite createRightParamDetailPart(Composite parent) {
		return new AuditParamDetailComposite(parent, analizer);
	}

	/**
	 * 返回选择参数 可能是工程变量或者是导入的工程变量
	 */
	public String getSelectionParam() {
		// Returns null when no grid row or no tree node is selected. With several rows selected,
		// their display names are joined with no separator, so two rows give nameAnameB as one
		// string.
		GridItem[] gridItems = paremFieldPart.getGrid().getSelection();
		if (CollectionUtil.isEmpty(gridItems)) {
			return null;
		}
		TreeItem selectTreeItem = paramGrpPart.getSelectTreeItem();
		if (selectTreeItem == null) {
			return null;
		}
		StringBuffer sbResult = new StringBuffer();
		for (GridItem gridItem : gridItems) {
			sbResult.append(analizer.getDispalyParamName(
					selectTreeItem.getText(), gridItem.getText(0)));
		}
		return sbResult.toString();
	}

	/**
	 * 添加清单审核参数
	 * 
	 * @param paramName
	 * @param listings
	 * @param valueSets
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean addListingAuditParam(String paramName,
			@SuppressWarnings("rawtypes") List<Listing> listings, List<IValueSet> valueSets) {
		// Each add method follows the same pattern. If the name is taken it returns false without
		// touching the analizer; otherwise it adds the variable and notifies the tree.
		BaseAuditParam auditParam = analizer.getAuditParam(paramName);
		if (auditParam != null) {
			return false;
		}
		analizer.addParam(paramName, listings, valueSets);
		paramGrpPart.afterAddParam(paramName);
		return true;
	}

	/**
	 * 添加CostTabAuditParam
	 * 
	 * @param paramName
	 * @param belongCostItem
	 * @param costTabs
	 * @param valueSets
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean addCostTabAuditParam(String paramName,
			CostItem belongCostItem, @SuppressWarnings("rawtypes") List<CostTab> costTabs,
			List<IValueSet> valueSets) {
		BaseAuditParam auditParam = analizer.getAuditParam(paramName);
		// Also rejects a null owning cost item, because its ID path is what the analizer stores.
		if (auditParam != null|| belongCostItem==null) {
			return false;
		}
		analizer.addParam(paramName, belongCostItem.getIDPath(), costTabs,
				valueSets);

		paramGrpPart.afterAddParam(paramName);
		return true;
	}

	/**
	 * 添加CostTabAuditParam For ByCode
	 * 
	 * @param paramName
	 * @param belongCostItem
	 * @param costTabs
	 * @param valueSets
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean addCostTabAuditParamByCode(String paramName,
			CostItem belongCostItem, @SuppressWarnings("rawtypes") List<String> costTabs,
			@SuppressWarnings("rawtypes") List<IValueSet> valueSets) {
		BaseAuditParam auditParam = analizer.getAuditParam(paramName);
		if (auditParam != null|| belongCostItem==null) {
			return false;
		}
		// Passes cost tabs as code strings, through addCostTabParam instead of addParam.
		analizer.addCostTabParam(paramName, belongCostItem.getIDPath(),
				costTabs, valueSets);

		paramGrpPart.afterAddParam(paramName);
		return true;
	}

	/**
	 * 添加CostTabItemAuditParam
	 * 
	 * @param paramName
	 * @param belongCostItem
	 * @param costtabItems
	 * @param valueSets 值列表
	 * @param remarks 评论信息，与值列表对应
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean addCostTabItemAuditParam(String paramName,
			CostItem belongCostItem,
			@SuppressWarnings("rawtypes") List<FlatCalcCostItem> costtabItems,
			List<IValueSet> valueSets, List<String> remarks) {
		BaseAuditParam auditParam = analizer.getAuditParam(paramName);
		if (auditParam != null) {
			return false;
		}
		// belongCostItem must be non-null here, since its ID path is read directly. Remarks go
		// along with valueSets, one per value.
		analizer.addParam(paramName, belongCostItem.getIDPath(), costtabItems,
				valueSets, remarks);
		paramGrpPart.afterAddParam(paramName);
		return true;
	}

}
