/*
 * Lists a project's tender-file check results for one row type ("清单", "定额", "设备" or "材料") in a
 * tree grid, lets the user tick rows in the "修正" column, and writes the ticked tender values back
 * into the project. A click toggles a row's model and cascades the tick through the TreeNode tree.
 * One of the getCheck* collectors then gathers the ticked rows for citeZBProperty, which runs the
 * write-back under a progress dialog, refreshes the views and recalculates the project.
 * Double-clicking a row jumps to the matching listing, quota or material in the project.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.shell.frame.CTabItem.EquipmentCTabItem;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 检查招标文件
 */
public class CheckZBGridCmp extends BaseGridComposite {
	private Button btnPrice;
	/**
	 * True only when type is "清单"; passed to the data viewer and used to decide whether the
	 * double-click locate listener is installed.
	 */
	private boolean isListing;
	/**
	 * The field has no initializer, so it keeps the value setDataViewer assigns while the
	 * superclass constructor runs; the constructor dereferences it, so it must be set by then.
	 */
	private CheckZBTreeNodeDataView adv;
	private String type;// 清单、定额、设备、材料
	private Project project;
	/**
	 * Filled only by locatorMate, with zero-quantity materials removed, and read by
	 * doMissingMateLocator and doSpareMateLocator, so those two must run after it.
	 */
	private List<Material> materials;// 相关的工程材料

	/**
	 * Fields must be assigned before the helper calls, because buildGridEvent and hasCheck branch
	 * on type and isListing.
	 */
	public CheckZBGridCmp(Composite parent, String schemeName, String type, Project project) {
		super(parent, schemeName, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.type = type;
		isListing = type.equals("清单");
		this.project = project;
		this.grid.setCellSelectionEnabled(false);
		adv.setListing(isListing);
		adv.setProject(project);
		setEditingSupport();
		buildGridEvent();
		setLabelProvider();
	}

	/**
	 * Dispatches on type to the matching collector: "清单" and "定额" share one collector, while "设备"
	 * and "材料" each have their own. Any other type, or an empty grid, yields null.
	 */
	public List<CheckZBDataModel> getCheckDataModel() {
		List<CheckZBDataModel> checkedDataModel = null;
		if ("清单".equals(type) || "定额".equals(type)) {
			checkedDataModel = getCheckedDataModel();
		} else if ("设备".equals(type)) {
			checkedDataModel = getCheckedEquipModel();
		} else if ("材料".equals(type)) {
			checkedDataModel = getCheckMateModel();
		}
		return checkedDataModel;
	}

	/**
	 * 引用选中的招标文件属性，后台运行
	 * 
	 * @param checkedDataModel 选中的招标文件属性
	 */
	public boolean citeZBProperty(List<CheckZBDataModel> checkedDataModel, boolean isBid) {
		// Null or empty input returns false before any dialog opens. Otherwise the type picks the
		// citeZBData flags, and true is returned even if the background run failed, because those
		// exceptions are caught inside citeZBData.
		if (CollectionUtil.isEmpty(checkedDataModel)) {
			return false;
		}
		if ("清单".equals(type) || "定额".equals(type)) {
			citeZBData(checkedDataModel, false, false, isBid);
		} else if ("设备".equals(type)) {
			citeZBData(checkedDataModel, true, false, isBid);
		} else if ("材料".equals(type)) {
			citeZBData(checkedDataModel, false, true, isBid);
		}
		refresh();
		// The notify and calc run after refresh, so the project totals are recalculated from the
		// values just written. For "材料" those values are market prices and main-material flags.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
		return true;
	}

	/**
	 * 引用表格中选中的招标文件属性，后台运行
	 */
	public boolean citeZBProperty() {
		// Collects ticked rows from the grid itself and handles only the listing/quota and
		// equipment types. For any other type no data is written, yet it still refreshes,
		// recalculates and returns true.
		List<CheckZBDataModel> checkedDataModel = null;
		if ("清单".equals(type) || "定额".equals(type)) {
			checkedDataModel = getCheckedDataModel();
			if (CollectionUtil.isEmpty(checkedDataModel)) {
				return false;
			}
			citeZBData(checkedDataModel, false, false, false);
		} else if ("设备".equals(type)) {
			checkedDataModel = getCheckedEquipModel();
			if (CollectionUtil.isEmpty(checkedDataModel)) {
				return false;
			}
			citeZBData(checkedDataModel, true, false, false);
		}
		refresh();
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
		return true;
	}

	/**
	 * Refreshes this grid first, then the focused tab of the active project detail view. The tab
	 * is refreshed only when it is a listing-group or equipment tab, since those show the fields
	 * that citing changes.
	 */
	private void refresh() {
		this.gridTreeViewer.refresh();
		ProjectDetailView detailView = ProjectViewUtils.getActiveProjectDetailView();
		if (detailView == null) {
			return;
		}
		CTabItem focusTabItem = detailView.getFocusTabItem();
		if (focusTabItem instanceof GrpListingCTabItem || focusTabItem instanceof EquipmentCTabItem) {
			IViewNeedRefresh tabItem = (IViewNeedRefresh) focusTabItem;
			tabItem.refreshView();
		}
	}

	// 可能为设备及材料
	private void citeZBData(List<CheckZBDataModel> checkedDataModel, boolean isEquipment, boolean isMate, boolean isBid) {
		// Exactly one of isEquipment and isMate is true for equipment or materials; both false
		// means listing or quota.
		if (CollectionUtil.isEmpty(checkedDataModel)) {
			return;
		}
		// The monitor's total work is the size of the list, but the write-back helpers receive
		// only progressTool. Any per-item progress therefore depends on them.
		ProgressDialog dialog = new ProgressDialog(this.getShell(), "引用招标文件属性");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					IProgressTool progressTool = new JobProgress(monitor);
					int size = checkedDataModel.size();
					monitor.beginTask("引用招标文件属性中…", size);
					if (isMate) {
						citeZBMaterialProperty(checkedDataModel, progressTool);
					} else if (isEquipment) {
						citeZBEquipmentProperty(checkedDataModel, progressTool);
					} else {
						// Listing and quota changes run as a CiteZBPropertyCommand through the
						// shared CommandHistoryManager, while materials and equipment are modified
						// directly by the helpers below.
						CommandHistoryManager.getInstance().execute(new CiteZBPropertyCommand(checkedDataModel, progressTool, isBid));
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// Failures are only printed. The caller still refreshes, recalculates and reports
			// success.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 引用材料招标文件属性
	private void citeZBMaterialProperty(List<CheckZBDataModel> checkedDataModel, IProgressTool progressTool) {
		//遍历材料表
		MaterialList materialList = project.getMaterialList();
		// A local list is used here, so the materials field used by the locate helpers is left
		// untouched.
		List<Material> materials = materialList.getChildrenByClass(Material.class);
		for (CheckZBDataModel checkZBDataModel : checkedDataModel) {
			if (checkZBDataModel instanceof CheckMateModel) {
				CheckMateModel model = (CheckMateModel) checkZBDataModel;
				Material mate = model.getMate();//底稿材料
				CheckZBMateData checkZBMateData = model.getCheckMate();
				//低于控制单价核心
				if("低限".equals(model.getResult())){
					// Every project material matching the draft material on name, calculation unit
					// and spec is repriced, not only the first. The price is the tender unit price
					// times CheckZBDataCtrl.getLow(), passed to FuncMath.roundCellingTo with 5.
					// The tender price is the before price, or the after price when
					// project.is17JYJSCostQuota() is true. For example, a before price of 200 with
					// a factor of 0.9 gives 180 before rounding.
					for (Material material : materials) {
						if(isSameMaterial(mate, material)){//获取相同底稿材料
							if(!project.is17JYJSCostQuota()){
								//按招标文件的前单价计算
								double price = checkZBMateData.getBeforePrice() * CheckZBDataCtrl.getLow();
								material.setMarketPrice(FuncMath.roundCellingTo(price, 5));
							}else{
								//按招标文件的后单价计算
								double price = checkZBMateData.getAfterPrice() * CheckZBDataCtrl.getLow();
								material.setMarketPrice(FuncMath.roundCellingTo(price, 5));
							}
						}
					}
				}
				//遍历缺少招标文件的材料，设置底稿材料为主材
				if ("缺项".equals(model.getResult())) { 
					// Missing rows have no usable draft material, so matching uses the tender
					// data's name, unit and spec. Every project material that matches is marked as
					// a main material.
					CheckZBMateData zbMate = model.getCheckMate();//招标文件
					for (Material material : materials) {
						if (isSameMaterialZB(zbMate,material)) {
							material.setMainMate(true);
						}
					}
				}
				//取消多项底稿材料属性
				if("多项".equals(model.getResult())){
					// Extra rows clear the main-material flag on every project material matching
					// the draft material.
					for (Material material : materials) {
						if(isSameMaterial(mate, material)){//获取相同底稿材料
							material.setMainMate(false);
						}
					}
				}
			}
		}
	}
	//相同底稿材料判断
	private boolean isSameMaterial(Material mate,Material material){
		// All three fields must agree through StringUtil.sameStr: name, calculation unit and spec.
		// Two materials differing only in spec are treated as different.
		if (StringUtil.sameStr(material.getName(), mate.getName())
				&& StringUtil.sameStr(material.getCalcUnit(), mate.getCalcUnit())) {
			if (StringUtil.sameStr(material.getMspec(), mate.getMspec())) {
				return true;
			}
		}
		return false ;
	}
	
	/**
	 * Same rule as isSameMaterial, but it compares against the tender record's getUnit and
	 * getSpec.
	 */
	private boolean isSameMaterialZB(CheckZBMateData zbMate,Material material){
		if (StringUtil.sameStr(material.getName(), zbMate.getName())
				&& StringUtil.sameStr(material.getCalcUnit(), zbMate.getUnit())) {
			if (StringUtil.sameStr(material.getMspec(), zbMate.getSpec())) {
				return true;
			}
		}
		return false ;
	}

	// 引用设备招标文件属性
	private void citeZBEquipmentProperty(List<CheckZBDataModel> checkedDataModel, IProgressTool progressTool) {
		// Only "名称" and "单位" results change anything; every other result is skipped.
		// Material-backed equipment is edited through ModifyContentHandler's material handler with
		// the property keys "mc" and "dw". Other equipment gets its setter called directly.
		ModifyContentHandler handler = new ModifyContentHandler();
		for (CheckZBDataModel checkZBDataModel : checkedDataModel) {
			if (checkZBDataModel instanceof CheckEquipmentModel) {
				CheckEquipmentModel model = (CheckEquipmentModel) checkZBDataModel;
				Equipment equipment = model.getEquipment();
				CheckZBData equipmentData = model.getEquipmentData();
				if ("名称".equals(model.getResult())) {
					if (equipment instanceof MateEquipment) {
						MateEquipment mateEquipment = (MateEquipment) equipment;
						handler.getMateHandler().doModifyMateProp(mateEquipment.getMaterial(), "mc", equipmentData.getName());
					} else {
						equipment.setName(equipmentData.getName());
					}
				} else if ("单位".equals(model.getResult())) {
					if (equipment instanceof MateEquipment) {
						MateEquipment mateEquipment = (MateEquipment) equipment;
						handler.getMateHandler().doModifyMateProp(mateEquipment.getMaterial(), "dw", equipmentData.getUnit());
					} else {
						equipment.setUnit(equipmentData.getUnit());
					}
				}
			}
		}
	}

	@Override
	public void setDataViewer() {
		// Registers the viewer for TreeNode rows. The constructor later configures it through adv,
		// so this must have run before then.
		adv = new CheckZBTreeNodeDataView();
		columnGenerator.registDataViewer(TreeNode.class, adv);

	}

	@Override
	public void setContentProvider() {
		// Rows are TreeNode objects whose getData is the check model; the event handlers,
		// collectors and label provider all rely on this.
		this.gridTreeViewer.setContentProvider(new TreeNodeContentProvider());
	}

	@Override
	public Control createTopPart(Composite parent) {
		// Returning null here and in createBottomPart leaves the composite with only the grid.
		return null;
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	public Button getBtnPrice() {
		return this.btnPrice;
	}

	/**
	 * Ticking is handled here, not through cell editing. setEditingSupport forbids editing the
	 * "checked" column, so a left click on the "修正" column is the only way to change a row's
	 * checked state.
	 */
	private void buildGridEvent() {
		// 设置修改标志
		this.grid.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Only button 1 toggles a tick; other buttons are ignored.
				if (e.button != 1) {
					return;
				}
				// 只处理修正列点击(包括组)
				GridColumn column = grid.getColumn(new Point(e.x, e.y));
				if (column == null) {
					return;
				}
				// The column is recognised by its header text, so renaming that column's header
				// disables toggling.
				if (!"修正".equals(column.getText())) {
					return;
				}
				GridItem item = grid.getItem(new Point(e.x, e.y));
				if (item == null) {
					return;
				}
				if (!(item.getData() instanceof TreeNode)) {
					return;
				}
				TreeNode node = (TreeNode) item.getData();
				Object obj = node.getData();
				//材料
				if (obj instanceof CheckMateModel && hasCheck(((CheckMateModel) obj).getResult())) {
					CheckMateModel model = (CheckMateModel) obj;
					// A material row whose isLost is true cannot be toggled, and its tick cell is
					// drawn blank by getText.
					if(!model.isLost()){
						setCheck(model, node);
						gridTreeViewer.refresh();
					}
					//其他
				} else if (obj instanceof CheckZBDataModel && hasCheck(((CheckZBDataModel) obj).getResult())) {
					CheckZBDataModel model = (CheckZBDataModel) obj;
					setCheck(model, node);
					gridTreeViewer.refresh();
				}
			}
		});
		// A double-click (default selection) on a listing or quota grid runs locator. A "材料" grid
		// instead gets locatorMate, and equipment grids get no locate listener.
		if (isListing || "定额".equals(type)) {
			this.grid.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					locator();
				}
			});
		}
		//材料定位
		if("材料".equals(type)){
			this.grid.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					locatorMate();
				}
			});
		}
	}

	// 设置选中状态（有子表）
	private void setCheck(CheckZBDataModel model, TreeNode node) {
		// The model flips its own state first. A group then pushes the new value to all direct
		// children, while a leaf lets its parent decide whether to follow.
		boolean checked = !model.isChecked();
		model.setChecked(checked);
		if (model.isGroup()) {
			setChildren(node, checked);
		} else {
			setParent(node, checked);
		}
	}

	// 选中时子项全部选中才选中父项，取消时直接取消父项
	private void setParent(TreeNode node, boolean checked) {
		// Only the direct parent is updated, so deeper ancestors are not re-evaluated.
		if (node.getParent() == null) {
			return;
		}
		TreeNode parent = node.getParent();
		if (!(parent.getData() instanceof CheckZBDataModel)) {
			return;
		}
		CheckZBDataModel model = (CheckZBDataModel) parent.getData();
		if (checked) {
			// Example: a group with three leaves, two already ticked. Ticking the third runs
			// isAllSelect, which finds every child checked and ticks the group. Unticking any leaf
			// unticks the group at once.
			isAllSelect(parent, model);
		} else {
			model.setChecked(checked);
		}
	}

	/**
	 * Returns without ticking the parent as soon as one child is unchecked or carries a non-model
	 * payload. A parent with no children is left as is.
	 */
	private void isAllSelect(TreeNode node, CheckZBDataModel parentModel) {
		if (!node.hasChild()) {
			return;
		}
		List<TreeNode> children = node.getChildren();
		for (TreeNode treeNode : children) {
			if (!(treeNode.getData() instanceof CheckZBDataModel)) {
				return;
			}
			CheckZBDataModel model = (CheckZBDataModel) treeNode.getData();
			if (!model.isChecked()) {
				return;
			}
		}
		parentModel.setChecked(true);
	}

	/**
	 * Children are ticked even when hasCheck would reject their result. The collectors re-check
	 * hasCheck, so such rows are never cited.
	 */
	private void setChildren(TreeNode node, boolean checked) {
		if (!node.hasChild()) {
			return;
		}
		List<TreeNode> children = node.getChildren();
		for (TreeNode treeNode : children) {
			if (!(treeNode.getData() instanceof CheckZBDataModel)) {
				continue;
			}
			CheckZBDataModel model = (CheckZBDataModel) treeNode.getData();
			model.setChecked(checked);
		}
	}

	/**
	 * Only the first selected row is used, and group rows are not located.
	 */
	private void locator() {
		GridItem[] items = this.grid.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		Object data = items[0].getData();
		if (!(data instanceof TreeNode)) {
			return;
		}
		TreeNode node = (TreeNode) data;
		Object nodeData = node.getData();
		if (nodeData instanceof CheckZBDataModel) {
			CheckZBDataModel model = (CheckZBDataModel) nodeData;
			if (model.isGroup()) {
				return;
			}
			doLocator(model);
		}
	}

	// 定位底稿
	private void doLocator(CheckZBDataModel model) {
		// 缺项需要一定的处理
		if ("缺项".equals(model.getResult())) {
			// Missing rows have no project item, so the model's relative id path is resolved
			// against the project through CostUtil.getItemByRelativePath. The result is then
			// located by its full id path.
			doMissingLocator(model);
			return;
		}
		// 其他项根据 IDPath 获取清单/定额并进行定位
		CostItem costItem = null;
		// Any other model class leaves costItem null, and nothing is located.
		if (model instanceof CheckQuotaModel) {
			costItem = ((CheckQuotaModel) model).getQuota();
		} else if (model instanceof CheckListingModel) {
			costItem = ((CheckListingModel) model).getListing();
		}
		if (costItem == null) {
			return;
		}
		this.doLocator(costItem.getIDPath());
	}

	private void doMissingLocator(CheckZBDataModel model) {
		String idPath = model.getIdPath();
		CostItem costItem = CostUtil.getItemByRelativePath(project, idPath);
		if (costItem == null) {
			return;
		}
		idPath = costItem.getIDPath();
		Locator locator = new Locator();
		locator.locate(project, idPath);
		grid.setFocus();
	}

	private void doLocator(String idPath) {
		// Guards a missing project or an empty path before the lookup.
		if (project == null || StringUtil.isStringEmptyOrNull(idPath)) {
			return;
		}
		BaseItem toFind = project.getItemByIDPath(idPath);
		if (toFind == null) {
			DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
			return;
		}
		// An item whose root is no longer the project is treated as deleted. Both failure paths
		// show the same message asking the user to run the check again.
		IBaseItem parent = toFind.getRoot();
		if (!(parent instanceof Project)) {
			DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
			return;
		}
		Locator.locateItem(project, idPath);
		grid.setFocus();
	}

	// 修正设值
	private void setEditingSupport() {
		// Without a "checked" column, no editing support is installed at all.
		GridViewerColumn column = columnGenerator.getColumnViewers().get("checked");
		if (column == null) {
			return;
		}
		column.setEditingSupport(new DefaultEditingSupport(this.gridTreeViewer, "checked", columnGenerator.getDataViewers()) {
			@Override
			public boolean canEdit(Object element) {
				// Always false, so the cell editor never opens; mouseDown is what changes the
				// value.
				return false;
			}
		});
	}

	//禁止点击
	private boolean hasCheck(String type) {
		// Material rows are always tickable; for them, tickability is decided by isLost in
		// mouseDown.
		if("材料".equals(this.type)){
			return true;
		}else if("设备".equals(this.type)){
			// For equipment, these results cannot be corrected from the tender file, so they are
			// untickable. That leaves results such as "名称" and "单位", which citeZBEquipmentProperty
			// handles.
			return !(type.equals("单价为0") || type.equals("多项") || 
    				type.equals("缺项") || type.equals("编码") || type.equals("编码不一致")|| 
    				type.equals("工程量")|| type.equals("工程量不一致"));
		}else{
			// For listing and quota, the rejected set is different: it includes "低限" and the 85
			// percent control-price result, but not the code or quantity results.
			return !(type.equals("单价为0") || type.equals("多项") || 
    				type.equals("缺项") || type.equals("低限")|| type.equals("低于控制单价(控制合价)的85%"));
		}
	}

	//获取修改过修正属性的材料
	private List<CheckZBDataModel> getCheckMateModel() {
		// Unlike getCheckedDataModel, group rows are not filtered here; only CheckMateModel
		// instances that are ticked and pass hasCheck are kept. An empty grid returns null, but a
		// grid with no ticks returns an empty list.
		GridItem[] items = this.grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		List<CheckZBDataModel> models = new ArrayList<CheckZBDataModel>();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof TreeNode) {
				TreeNode node = (TreeNode) data;
				Object object = node.getData();
				if (object instanceof CheckMateModel) {
					CheckMateModel model = (CheckMateModel) object;
					if(hasCheck(model.getResult())){
						if (model.isChecked()) {
							models.add((CheckMateModel) object);
						}
					}
				}
			}
		}
		return models;
	}

	// 获取修改过修正属性的清单/定额
	private List<CheckZBDataModel> getCheckedDataModel() {
		GridItem[] items = this.grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		List<CheckZBDataModel> models = new ArrayList<CheckZBDataModel>();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof TreeNode) {
				TreeNode node = (TreeNode) data;
				Object object = node.getData();
				if (object instanceof CheckZBDataModel) {
					if(hasCheck(((CheckZBDataModel) object).getResult())){
						// Group rows are excluded even when ticked, so only leaf results reach
						// CiteZBPropertyCommand.
						if (((CheckZBDataModel) object).isChecked() && !((CheckZBDataModel) object).isGroup()) {
							models.add((CheckZBDataModel) object);
						}
					}
				}
			}
		}
		return models;
	}

	// 获取修改过修正属性的设备
	private List<CheckZBDataModel> getCheckedEquipModel() {
		GridItem[] items = this.grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		List<CheckZBDataModel> models = new ArrayList<CheckZBDataModel>();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof TreeNode) {
				TreeNode node = (TreeNode) data;
				Object object = node.getData();
				// Only CheckEquipmentModel rows are collected, because citeZBEquipmentProperty
				// ignores any other model class.
				if (object instanceof CheckEquipmentModel) {
					CheckEquipmentModel model = (CheckEquipmentModel) object;
					if(hasCheck(model.getResult())){
						if (model.isChecked()) {
							models.add(model);
						}
					}
				}
			}
		}
		return models;
	}

	private void setLabelProvider() {
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		// With no columns registered, the default label providers from the base composite stay in
		// place.
		if (columnViewers == null || columnViewers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, GridViewerColumn> columnViewer : columnViewers.entrySet()) {
			GridViewerColumn gridViewerColumn = columnViewer.getValue();
			gridViewerColumn.setLabelProvider(new DefaultColumnLabelProvider(columnViewer.getKey(), columnGenerator.getDataViewers()) {
				@Override
				public Color getForeground(Object element) {
					if (element instanceof TreeNode) {
						TreeNode node = (TreeNode) element;
						// The cast runs before any type check, so every TreeNode in this grid must
						// carry a CheckZBDataModel.
						CheckZBDataModel data = (CheckZBDataModel) node.getData();
						if (data instanceof CheckSMZModel) {
							CheckSMZModel smzModel = (CheckSMZModel) data;
							// SMZ rows are blue when their type is 0 and red otherwise. Group rows
							// are red, and all other rows use the default colour.
							if (smzModel.getType() == 0) {
								return ColorUtils.COLOR_BLUE;
							} else {
								return ColorUtils.COLOR_RED;
							}
						} else if (data.isGroup()) {
							return ColorUtils.COLOR_RED;
						}
						return super.getForeground(element);
					}
					return super.getForeground(element);
				}
				public String getText(Object element) {
					// Boolean cells, such as the tick and main-material flags, are drawn as "√"
					// for true and blank for false instead of the default text. Every Boolean cell
					// of a lost material row is blank.
					Object value = getCellValue(element);
					String text = super.getText(element);
					if(value instanceof Boolean){
						boolean main = (Boolean)value;
						if(element instanceof TreeNode){
							TreeNode node = (TreeNode)element;
							Object obj = node.getData();
							if(obj instanceof CheckMateModel){
								CheckMateModel model = (CheckMateModel)obj;
								if(model.isLost()){
									return "";
								}
							}
						}
						if(main){
							text = "√";
						}else{
							text="";
						}
					}
					return text;
				}
			});
		}
	}
	
	private void locatorMate(){
		// Only the first selected row is used; the project's materials are reloaded on every
		// double-click.
		GridItem[] items = this.grid.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		Object data = items[0].getData();
		if (!(data instanceof TreeNode)) {
			return;
		}
		TreeNode node = (TreeNode) data;
		Object nodeData = node.getData();
		//获取工程材料
		MaterialList materialList = project.getMaterialList();
		materials = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(materials)){
			return;
		}
		//去掉数量为0的材料
		Iterator<Material> it = materials.iterator();
		// Materials whose getAllQty(0) is zero or less are removed, so locating never lands on an
		// unused material.
		while(it.hasNext()){
			Material material = it.next();
			if(material.getAllQty(0) <= 0){
				it.remove();
			}
		}
		if(nodeData instanceof CheckMateModel){
			CheckMateModel model = (CheckMateModel)nodeData;
			if (model.isGroup()) {
				return;
			}
			// "缺项" and "低限" rows are matched by the tender data, while "多项" rows are matched by
			// the draft material. Other results and group rows do nothing.
			if("缺项".equals(model.getResult()) || "低限".equals(model.getResult())){
				doMissingMateLocator(model);
				return ;
			}else if("多项".equals(model.getResult())){
				doSpareMateLocator(model);
				return ;
			}
		}
	}
	
	//缺项定位
	private void doMissingMateLocator(CheckMateModel model) {
		// Stops at the first project material matching the tender name, unit and spec. If none
		// matches, the user is told that the project has no such material.
		Locator locator = new Locator();
		CheckZBMateData checkMate = model.getCheckMate();
		boolean isHave = false;
		for (Material material : materials) {
			if (StringUtil.sameStr(material.getName(), checkMate.getName())
					&& StringUtil.sameStr(material.getCalcUnit(), checkMate.getUnit())) {
				if (StringUtil.sameStr(material.getMspec(), checkMate.getSpec())) {
					isHave = true;
					locator.locateRCJ(project, project.getIDPath(), material);
					grid.setFocus();
					break;
				}
			}
		}
		if(!isHave){
			DialogAssistant.openInfomation("工程中没有相关的材料！");
		}
	}
	
	//多项定位
	private void doSpareMateLocator(CheckMateModel model){
		// Matches on the draft material's name, unit and spec and stops at the first hit. When
		// nothing matches, it stays silent, unlike the missing-item case.
		Locator locator = new Locator();
		Material mate = model.getMate();
		for (Material material : materials) {
			if (StringUtil.sameStr(material.getName(), mate.getName())
					&& StringUtil.sameStr(material.getCalcUnit(), mate.getCalcUnit())) {
				if (StringUtil.sameStr(material.getMspec(), mate.getMspec())) {
					locator.locateRCJ(project, project.getIDPath(), material);
					grid.setFocus();
					break;
				}
			}
		}
	}
}
