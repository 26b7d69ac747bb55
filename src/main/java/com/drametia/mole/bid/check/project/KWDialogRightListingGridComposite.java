/*
 * Shows, in the correction dialog, the captions, listings and quotas under one selected cost item,
 * and lets the user move, insert and delete listings with buttons. Before each edit,
 * unlockAndBackListing saves the project's seven listing lock flags into lockTypeMap and clears
 * them. Then a command or operation from KWListingGridCompositeCtrl runs, and restoreLock writes
 * the saved flags back. After a successful edit, refreshGridViewer refreshes the shell views and
 * the dialog's left tree, then reloads the grid from currentSelCostem. Inserting goes through
 * insertSelection, which may first ask for a unit and may afterwards offer to quote listings that
 * share the listing's code or name.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.QuoteSameListingDialog;
import com.drametia.atom.shell.speclisting.SetListingUnitsDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridUtil;
import com.drametia.atom.shell.util.grid.dataviewer.CaptionDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.check.project.KWListingGridCompositeCtrl.LockType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 * 校对挂接清单表格
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class KWDialogRightListingGridComposite extends KWGridComposite implements ISelectionDialogReceiver {

	// 当前选择的清单节点
	private CostItem currentSelCostem;
	
	// Builds the move and delete commands and carries out insert operations; it is created last in
	// the constructor, after the label providers exist.
	private KWListingGridCompositeCtrl compositeCtrl;
	
	// Holds the lock values saved by the latest unlockAndBackListing call; restoreLock writes them
	// back to the project.
	private HashMap<LockType,Boolean> lockTypeMap=new HashMap<LockType,Boolean>();
	
	// 标签集合
	private List<KWListingGridLabelProvider> labelProviders;
	
	public KWDialogRightListingGridComposite(Composite parent, int style,CorrigendumDialog corrigendumDialog) {
		super(parent, "checkKWDialogCurrentListingGridScheme.xml", corrigendumDialog, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Reads the column viewers that the superclass built from the scheme file, so it must run
		// after super.
		setLabelProvider();
		grid.setCellSelectionEnabled(false);
		compositeCtrl = new KWListingGridCompositeCtrl(this);
	}
	
	// 设置标签提供器
	private void setLabelProvider() {
		// Gives each configured column its own label provider. A column with no ColumnProperty is
		// skipped, so it is left out of labelProviders and the setters below never reach it.
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		Set<Entry<String, GridViewerColumn>> columnEntrySet = columnViewers.entrySet();
		labelProviders = new ArrayList<KWListingGridLabelProvider>();
		Map<Class<?>, AbstractDataViewer> dataViewers = columnGenerator.getDataViewers();
		for(Entry<String, GridViewerColumn> columnEntry : columnEntrySet) {
			String fieldName = columnEntry.getKey();
			GridViewerColumn gvColumn = columnEntry.getValue();
			KWListingGridLabelProvider labelProvider = new KWListingGridLabelProvider(fieldName, dataViewers);
			ColumnProperty columnProperty = columnGenerator.getColumnPropertys().get(fieldName);
			if(columnProperty == null) {
				continue;
			}
			labelProvider.setStyleName(columnProperty.getStyleName());
			
			gvColumn.setLabelProvider(labelProvider);
			labelProviders.add(labelProvider);
		}
	}
	
	// 设置中间表格的引用
	public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {
		// Every label provider gets the project and the center grid; labelProviders is filled in
		// the constructor, so this works on any instance built by it.
		for(KWListingGridLabelProvider labelProvider : labelProviders) {
			labelProvider.setProject(project);
			labelProvider.setKwDialogCenterComposite(kwDialogCenterComposite);
		}
	}
	
	// 设置关联项
	public void setSelCostem(CostItem selCostem) {
		// The label providers get the new item before setInput refreshes the tree, so the rows are
		// drawn against it; a null item empties the grid.
		for(KWListingGridLabelProvider labelProvider : labelProviders) {
			labelProvider.setSelCostem(selCostem);
		}
	
		this.currentSelCostem = selCostem;
		if(selCostem == null) {
			gridTreeViewer.setInput(null);
			return;
		}
		gridTreeViewer.setInput(selCostem);
	}

	// 获取当前选择的Costem
	public CostItem getCurrentSelCostem() {
		return this.currentSelCostem;
	}

	// 设置内容提供器
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new KWListingGridContentProvider());
	}

	// 设置单元格的演示器
	public void setDataViewer() {
		
		// Each row class gets its own viewer; Listing rows use the KW-specific one.
		CaptionDataViewer captionDataViewer = new CaptionDataViewer();
		KWListingDataViewer listingDataViewer=new KWListingDataViewer();
		QuotaDataViewer quotaDataViewer = new QuotaDataViewer();
		
		columnGenerator.registDataViewer(Caption.class, captionDataViewer);
		columnGenerator.registDataViewer(Listing.class, listingDataViewer);
		columnGenerator.registDataViewer(Quota.class, quotaDataViewer);
		
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite btnCom = new Composite(parent,SWT.NONE);
		// Six columns fit the six buttons (expand, collapse, up, down, insert, delete) on one row.
		GridLayoutFactory.fillDefaults().extendedMargins(0, 5, 5, 5).numColumns(6).applyTo(btnCom);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(btnCom);
		
		createExpandAndCollapseBtn(btnCom);
		createBtn(btnCom, "上移", addMoveListener(true));
		createBtn(btnCom, "下移", addMoveListener(false));
		createBtn(btnCom, "插入", addInsertListener());
		createBtn(btnCom, "删除", addDelListener());
		return btnCom;
	}
	
	private SelectionListener addInsertListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Inserting accepts a selected caption or listing as the anchor, unlike move and
				// delete, which need a listing.
				BaseItem seObject = getSelectElementWithCaption();
				if(seObject == null) {
					DialogAssistant.openInfomation("请选择要操作的清单或章节!");
					return;
				}
				KWInsertListingDialog kwInsertListingDialog = new KWInsertListingDialog(ShellUtils.getActiveShell(), seObject, KWDialogRightListingGridComposite.this);
				if(kwInsertListingDialog.open() != Window.OK) {
					return;
				}
				
				Object selectedElement = kwInsertListingDialog.getSelObject();
				OperationType operationType= kwInsertListingDialog.getOperationType();
				// The locks are lifted only around insertSelection, and restoreLock runs even when
				// it returns -1.
				unlockAndBackListing();
				insertSelection(selectedElement, operationType);
				restoreLock();
			}
		};
	} 
	
	private SelectionListener addDelListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every path after unlocking calls restoreLock, whether there is no command, the
				// command fails or it succeeds; only success refreshes the grid.
				BaseItem seObject = getSelectElement();
				if(seObject == null) {
					DialogAssistant.openInfomation("请选择要删除的清单!");
					return;
				}
				unlockAndBackListing();
				UndoableCommand command = compositeCtrl.delCommand(seObject);
				if(command==null){
					restoreLock();
					return;
				}
				Result result = execute(command);
				if (!result.success()) {
					restoreLock();
					return;
				}
				restoreLock();
				refreshGridViewer();
			}
		};
	}
	
	private SelectionListener addMoveListener(final boolean up) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				BaseItem seObject = getSelectElement();
				if(seObject == null) {
					DialogAssistant.openInfomation("请选择要操作的清单!");
					return;
				}
				unlockAndBackListing();
				UndoableCommand command = compositeCtrl.move(seObject,up,project);
				if(command==null){
					restoreLock();
					return;
				}
				Result result = execute(command);
				if (!result.success()) {
					restoreLock();
					return;
				}
				restoreLock();
				refreshGridViewer();
				// Refreshing rebuilds the tree, so the moved listing is selected again and
				// repeated clicks keep moving the same row.
				TreeSelection treeSelection = new TreeSelection(new TreePath(new Object[]{seObject}));
				gridTreeViewer.setSelection(treeSelection);
			}
		};
	}
	/**
	 * 回复锁状态
	 */
	protected void restoreLock() {
		// Nothing is restored until a backup has been taken; after one, all seven flags are
		// written back.
		if(CollectionUtil.isMapEmpty(lockTypeMap)){
			return;
		}
		for (Entry<LockType, Boolean> entry : lockTypeMap.entrySet()) {
			LockType lockType = entry.getKey();
			Boolean lock = entry.getValue();
			switch (lockType) {
			case LISTING_LOCK:
				project.setListingLock(lock);
				break;
			case CODE_LOCK:
				project.setListingCodeLock(lock);
				break;
			case NAME_LOCK:
				project.setListingNameLock(lock);
				break;
			case FEATURE_LOCK:
				project.setListingFeatureLock(lock);
				break;
			case LISTING_QTY_LOCK:
				project.setListingQtyLock(lock);
				break;
			case UNIT_LOCK:
				project.setListingUnitLock(lock);
				break;
			case ORDER_LOCK:
				project.setListingOrderLock(lock);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 备份清单锁状态并解除锁定
	 */
	protected void unlockAndBackListing() {
		// Clearing first keeps values from an earlier edit from being restored.
		lockTypeMap.clear();
		boolean lock=project.isListingCodeLock();
		lockTypeMap.put(LockType.CODE_LOCK, lock);
		project.setListingCodeLock(false);
		
		lock=project.isListingNameLock();
		lockTypeMap.put(LockType.NAME_LOCK, lock);
		project.setListingNameLock(false);
		
		lock=project.isListingFeatureLock();
		lockTypeMap.put(LockType.FEATURE_LOCK, lock);
		project.setListingFeatureLock(false);
		
		lock=project.isListingQtyLock();
		lockTypeMap.put(LockType.LISTING_QTY_LOCK, lock);
		project.setListingQtyLock(false);
		
		lock=project.isListingUnitLock();
		lockTypeMap.put(LockType.UNIT_LOCK, lock);
		project.setListingUnitLock(false);
		
		lock=project.isListingOrderLock();
		lockTypeMap.put(LockType.ORDER_LOCK, lock);
		project.setListingOrderLock(false);
		
		lock=project.isListingLock();
		lockTypeMap.put(LockType.LISTING_LOCK, lock);
		project.setListingLock(false);
	}



	private BaseItem getSelectElementWithCaption() {
		// Only the first selected row counts; an empty selection or a quota row returns null,
		// because instanceof is false for null.
		TreeSelection selection = (TreeSelection)gridTreeViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if(!(firstElement instanceof Listing) && !(firstElement instanceof Caption)) {
			return null;
		}
		return (BaseItem) firstElement;
	}
	
	private BaseItem getSelectElement() {
		TreeSelection selection = (TreeSelection)gridTreeViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if(!(firstElement instanceof Listing)) {
			return null;
		}
		return (BaseItem) firstElement;
	}

	// 刷新表格
	public void refreshGridViewer() {
		// Unit-cost projects also refresh the project tree. Reloading the same cost item last
		// rebuilds this grid with the edited data.
		ProjectViewUtils.refreshViewsExceptReport();
		if(CostItemUtil.isUnitCost(project)){
			ProjectViewUtils.refreshProjectTreeView();
		}
		corrigendumDialog.refreshLeftTree();
		setSelCostem(currentSelCostem);
	}
	
	@Override
	public Composite getCurrentComposite() {
		return grid;
	}

	/**
	 * 插入选择的清单
	 * @param selectedElement
	 * @param operationType
	 */
	public int insertSelection(Object selectedElement, OperationType operationType) {
		// Returns -1 when the insert is refused or cancelled, otherwise the result of doOperation.
		if(!(selectedElement instanceof ListingDataModel)) {
			DialogAssistant.openInfomation("只允许插入清单!");
			return -1;
		}
		BaseItem data=getSelectElementWithCaption();
		if(data==null){
			return -1;
		}
		if(!compositeCtrl.canInsertOrAdd(data, selectedElement, operationType)){
			return -1;
		}
		// -2 marks that no operation has run yet; each branch below runs only while it stays -2.
		int result=-2;
		
		String sysUnit=null;
		if(compositeCtrl.isCiteEnterpriseListing(selectedElement)&&ListingUtil.isMultiUnit(selectedElement)){
			// Example: an enterprise listing with several units, inserted as REPLACE while the
			// unit lock is on, goes straight to doOperation with an empty unit and skips the unit
			// dialog.
			if((OperationType.REPLACE==operationType)&&project.isListingUnitLock()){
				result=compositeCtrl.doOperation(selectedElement,operationType,data,"");
			}
			// For other enterprise multi-unit listings, or if the call above itself returned -2,
			// the unit is chosen through openSetUnitDialog, passing the model's own unit as
			// sysUnit.
			if(result==-2){
				ListingDataModel dataModel=compositeCtrl.genListingDataModel(selectedElement);
				sysUnit=dataModel.getUnit();
				result=openSetUnitDialog(dataModel,operationType,data,sysUnit);
			}
		}
		if(result==-2){
			result=compositeCtrl.doOperation(selectedElement,operationType,data,"");
		}
		// selectedElement already passed the ListingDataModel check at the top, so any
		// non-negative result goes on to the same-listing prompt.
		if((selectedElement instanceof ListingDataModel||compositeCtrl.isCiteEnterpriseListing(selectedElement))&&result>=0){
			openQuoteSameListingDialog();
		}
		return result;
	}

	public int openSetUnitDialog(Object selectedElement, OperationType operationType,Object data,String sysUnit) {
		ListingDataModel dataModel=new ListingDataModel();
		// All later changes go to the copy returned by Clone().
		dataModel=((ListingDataModel)selectedElement).Clone();
		if(project==null){
			return -1;
		}
		// A unit stored in the project parameters under the listing number is used without asking;
		// only when none is stored does the unit dialog open, and cancelling it gives -1.
		String unit =project.getProjectParam().getStringParam(dataModel.getNumber());
		if(!StringUtil.isStringEmptyOrNull(unit)){
			dataModel.setUnit(unit);
			return compositeCtrl.doOperation(dataModel, operationType,data,sysUnit);
		}
		SetListingUnitsDialog dialog=new SetListingUnitsDialog(getShell(), dataModel,project);
		if(dialog.open() == Window.OK) {
			return compositeCtrl.doOperation(dataModel, operationType,data,sysUnit);
		}
		return -1;
	}

	/**
	 * 添加引用同名清单
	 */
	private void openQuoteSameListingDialog() {
		// Uses the listing selected in the grid when the insert finishes.
		Listing listing=ListingGridUtil.getSelectedListing(grid);
		quoteSameListingWithAuto(listing);
	}
	/**
	 * 自动引用同名清单
	 * @param curListing
	 */
	private void quoteSameListingWithAuto(Listing curListing) {
		// The dialog opens only when every gate passes, in order: a listing is given, automatic
		// pop-up is on, listings with the same code or name exist, hasChildren accepts them, and
		// the quota helper allows one more quota.
		if(curListing==null){
			return;
		}
		if(project==null){
			// Falls back to the active project when none was set.
			project=ProjectHelperManager.getInstance().getActiveProject();
		}
		if(!CostItemUtil.isAutoPopSameListing()){
			return;
		}
		List<Listing> items=compositeCtrl.getSameCodeOrNameListing(curListing);
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		if(!compositeCtrl.hasChildren(items)){
			return;
		}
		if(!project.getQuotaHelper().canAddQuotaCount(1)){
			return;
		}
		QuoteSameListingDialog dialog=new QuoteSameListingDialog(getShell(), curListing, items, this);
		if(dialog.open()==Window.OK){
			// On OK the most recently added item under the listing is selected.
			compositeCtrl.selectLastAddItem(curListing);
		}
	}
}
