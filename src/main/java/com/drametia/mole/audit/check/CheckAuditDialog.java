/*
 * Runs an audit data check over the project's cost tree and shows the findings in a non-blocking
 * dialog. The user picks which conditions to test (a positive total audit difference, an audited
 * quantity near zero) and the scope (the selected node or its whole tree). Pressing the check
 * button calls okPressed, which finds the start node from the active project detail view and
 * passes it to checkListing and checkQuota. Both methods read the same two checkboxes and turn
 * each flagged item into a CheckResultItem row for one of two tabs. Double-clicking a row resolves
 * its ID path against the project and locates the item.
 */
package com.drametia.mole.audit.check;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.mole.bid.check.project.CheckResultDataViewer;
import com.drametia.atom.shell.project.check.CheckResultItem;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 实现功能:对当前工程进行审核数据检查，并进行结果输出<br>
 */
public class CheckAuditDialog extends CommonDialog {
	/**
	 * Label for an item whose total audit difference is above zero; when the zero-quantity check
	 * also fires, the two labels are joined with "|".
	 */
	private static final String Audit_ADDED_VALUE = "审核增加";
	private static final String QTY_ZERO_VALUE = "零工程量";
	/**
	 * Threshold for treating an audited quantity as zero: an absolute value of 5E-11 is flagged,
	 * 1E-9 is not.
	 */
	private static double MINNUM = 1E-10;
	
	/**
	 * Used by okPressed to check the audit state and by the double-click handler to resolve ID
	 * paths back to items.
	 */
	private Project project;
	private GridTreeViewer gridTreeViewerListing;
	private GridTreeViewer gridTreeViewerQuota;
	
	/**
	 * These two checkboxes control the conditions tested in both checkListing and checkQuota, not
	 * only for listings.
	 */
	private Button listingAuditAddedButton;
	private Button listingQtyButton;
	/**
	 * Only currentButton is read; when it is not selected the whole tree under the root is
	 * checked, which is the default since projectButton starts selected.
	 */
	private Button currentButton;
	private Button projectButton;
	/**
	 * Created with OK_ID, so clicking it goes through the dialog's button handling to okPressed.
	 */
	private Button btnCheck;
	/**
	 * Tab index 0 holds the listing grid and index 1 the quota grid; okPressed relies on this
	 * order.
	 */
	private CTabFolder tabFolder;
	private CTabItem tabItemListing;
	private CTabItem tabItemQuota;

	/**
	 * 构造实例
	 * @param parentShell 父窗口
	 * @param project 项目
	 */
	public CheckAuditDialog(final Shell parentShell, final Project project) {
		super(parentShell);
		this.project = project;
		// The style carries no modal flag and blocking is off, so open returns at once and the
		// user can keep working in the project views.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(false);
	}
	
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("检查审核数据");
	}
	
	/**
	 * Returning null drops the standard bottom button bar; the check and close buttons are built
	 * inside the options group by createButtonbar instead.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		//检查选项
		Group group = new Group(container, SWT.NONE);
		group.setText("检查选项");
		// Four columns per row: a caption label, two options, and an empty filler label (the bare
		// Label lines below) that completes the row.
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label label = new Label(group, SWT.NONE);
		label.setBounds(0, 0, 54, 12);
		label.setText("检查内容 ");
		
		listingAuditAddedButton = new Button(group, SWT.CHECK);
		listingAuditAddedButton.setBounds(0, 0, 93, 16);
		listingAuditAddedButton.setText("审核增加");
		listingAuditAddedButton.setSelection(true);
		
		listingQtyButton = new Button(group, SWT.CHECK);
		listingQtyButton.setBounds(0, 0, 93, 16);
		listingQtyButton.setText("零工程量");
		listingQtyButton.setSelection(true);
		
		new Label(group, SWT.NONE);
		
		Label label1 = new Label(group, SWT.NONE);
		label1.setText("检查范围 ");
		
		currentButton = new Button(group, SWT.RADIO);
		currentButton.setText("当前节点");
		
		projectButton = new Button(group, SWT.RADIO);
		projectButton.setSelection(true);
		projectButton.setText("整个工程");
		
		new Label(group, SWT.NONE);
		
		//提示信息
		createButtonbar(group);

		//检查结果
		tabFolder = new CTabFolder(container, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		
		//清单列表
		tabItemListing = new CTabItem(tabFolder, SWT.NONE);
		tabItemListing.setText("清单列表");
		// Makes the listing tab the one shown first.
		tabFolder.setSelection(0);
		gridTreeViewerListing = new GridTreeViewer(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		tabItemListing.setControl(gridTreeViewerListing.getGrid());
		initTreeView(gridTreeViewerListing);
		
		//定额列表
		tabItemQuota = new CTabItem(tabFolder, SWT.NONE);
		tabItemQuota.setText("定额列表");
		gridTreeViewerQuota = new GridTreeViewer(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		tabItemQuota.setControl(gridTreeViewerQuota.getGrid());
		initTreeView(gridTreeViewerQuota);

		return container;
	}
	
	/**
	 * 创建最底下的信息栏,包括检查按钮
	 */
	private void createButtonbar(Composite parent) {
		Composite cmpBottom = new Composite(parent, SWT.NONE);
		// Spans all four columns of the options group so the buttons can sit at the right edge.
		cmpBottom.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 4, 1));
		GridLayout grdLayout = new GridLayout(2, false);
		grdLayout.marginWidth = 0;
		grdLayout.marginHeight = 0;
		cmpBottom.setLayout(grdLayout);
		//提示信息
		Label lblTip = new Label(cmpBottom, SWT.NONE);
		lblTip.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lblTip.setText("提示：双击或回车定位到所选项目。");
		lblTip.setForeground(ResourceManager.getColor(0, 0, 255));
		
		//检查，关闭按钮
		btnCheck = createButton(cmpBottom, IDialogConstants.OK_ID, " 检查(&F) ", false);
		btnCheck.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		Button btnClose = createButton(cmpBottom, IDialogConstants.CANCEL_ID, " 关闭(&C) ", false);
		btnClose.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
	}

	/**
	 * 获取当前工程明细视图中选中的造价项
	 * @return 选中的造价项,无活动视图时为null
	 */
	private CostItem getCurrentCostItem() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();	
		// Null when no project detail view is active; okPressed then stops without a message.
		return view == null ? null : view.getSelectedItem();
	}
	
	/**
	 * 初始化网格树型分层表格
	 */
	private void initTreeView(final GridTreeViewer gridTreeViewer) {
		Grid grid = gridTreeViewer.getGrid();
		grid.setToolTipText("双击或回车定位到所选项目");
		
		//读取表格列方案
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Both result grids read the same column scheme and show CheckResultItem rows through
		// CheckResultDataViewer.
		GridProperty gridProperty = columnPersist.readScheme("bidCheckProjectGridScheme.xml"); //$NON-NLS-1$

		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		Class[] types = {CheckResultItem.class};
		CheckResultDataViewer viewer = new CheckResultDataViewer();
		for (Class<?> type : types) {
			generator.registDataViewer(type, viewer);
		}
		generator.generateColumns();
		
		// 内容提供者
		gridTreeViewer.setContentProvider(new ViewContentProvider() {
			// Results form a flat list, so no row ever expands.
			public boolean hasChildren(Object element) {
				return false;
			}
		});
		// The grid starts empty until the first check sets an input.
		gridTreeViewer.setInput(null);

		// 设置显示格式
		grid.setHeaderVisible(true); // 这里设置是否有表头
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);

		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// 定位到选中的检查结果项
				Grid grid = gridTreeViewer.getGrid();
				GridItem[] items = grid.getSelection();
				// The grid is single-select, so this only guards against an empty selection.
				if (items.length == 1) {
					GridItem item = items[0];
					if (item.getData() instanceof CheckResultItem) {
						CheckResultItem resultItem = (CheckResultItem) item.getData();
						String idPath = resultItem.getIdPath();
						// Checks that the item still exists and still hangs under the project
						// before locating it; if project or idPath is null this check is skipped
						// and locateItem is still called.
						if (project != null && idPath != null) {
							BaseItem toFind = project.getItemByIDPath(idPath);
							if (toFind == null) {
								DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
								return;
							} else {
								IBaseItem parent = toFind.getRoot();
								if (!(parent instanceof Project)) {
									DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行检查操作以刷新数据。");
									return;
								}
							}
						}
						Locator.locateItem(project, idPath);
						// Returns keyboard focus to the result grid after locating.
						grid.setFocus();
					}
				}
			}
		});
	}
	
	@Override
	protected void okPressed() {
		// At least one check option must be ticked, otherwise nothing would be flagged.
		if (!listingAuditAddedButton.getSelection() && !listingQtyButton.getSelection()) {
			DialogAssistant.openInfomation("请先选择检查选项，再执行检查。");
			return;
		}
		// Checking runs only while the project is in auditing; otherwise the user is told to enter
		// audit first.
		if (project.isInAuditing()) {
			CostItem root = getCurrentCostItem();
			if (root == null){
				return;
			}
			// With the current-node option the selected item is the start; otherwise its root,
			// cast to CostItem, so the whole tree is checked.
			CostItem startNode = currentButton.getSelection() ? root : (CostItem) root.getRoot();
			List<CheckResultItem> listingResult = checkListing(startNode);
			// An empty result sets a null input, which clears rows left from an earlier check.
			if (listingResult.isEmpty()) {
				gridTreeViewerListing.setInput(null);
			} else {
				gridTreeViewerListing.setInput(listingResult);
			}
			
			List<CheckResultItem> quotaResult = checkQuota(startNode);
			if (quotaResult.isEmpty()) {
				gridTreeViewerQuota.setInput(null);
			} else {
				gridTreeViewerQuota.setInput(quotaResult);
			}
			//没有查找到问题项时的提示
			if (listingResult.isEmpty() && quotaResult.isEmpty()) {
				DialogAssistant.openInfomation("检查完成未发现问题。");
			} else if (listingResult.isEmpty()) {
				tabFolder.setSelection(1);
			}
		} else {
			DialogAssistant.openInfomation("当前工程未进入审核状态，无法检查，请先进入审核。");
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(540, 500);
	}

	/**
	 * 清单审核数据检查
	 * @param costitem 起始查找节点
	 * @return 检查结果集
	 */
	private List<CheckResultItem> checkListing(CostItem costitem) {
		// Never returns null: a null start node or no listings gives an empty list.
		List<CheckResultItem> resultItems = new ArrayList<CheckResultItem>();
		if (costitem == null) {
			return resultItems;
		}
		Class[] listType = {Listing.class};
		List<BaseItem> items = null;
		// A Caption supplies its related listings directly; any other node is searched for Listing
		// descendants by class.
		if (costitem instanceof Caption) {
			items = CollectionUtil.castUp(((Caption)costitem).getRelatedListing(), BaseItem.class);
		} else {
			//查询所有的清单
			items = costitem.getChildItemByClass(listType, listType);
		}
		if (items == null || items.isEmpty()) {
			return resultItems;
		}
		for (BaseItem item : items) {
			if (item != null && (item instanceof Listing)) {
				Listing listing = (Listing)item;
				String result = null;
				IAudit audit = listing.getAudit();
				// Only listings whose audit is a ListingAudit are tested; others are skipped
				// without a row.
				if (audit != null && (audit instanceof ListingAudit)) {
					ListingAudit laudit = (ListingAudit)audit;
					// E.g. total difference 0.5 and audited quantity 0 with both options on gives
					// the value "审核增加|零工程量".
					if (listingAuditAddedButton.getSelection() && laudit.getTotalDiff(listing) > 0) {
						result = Audit_ADDED_VALUE;
					}
					if (listingQtyButton.getSelection() && Math.abs(laudit.getAuditQty()) < MINNUM) {
						if (result == null) {
							result = QTY_ZERO_VALUE;
						} else {
							result += "|" + QTY_ZERO_VALUE;
						}
					}
					// A listing that matched neither condition produces no row.
					if (result == null || "".equals(result)) {
						continue;
					}
					//有结果集
					CheckResultItem checkResult = new CheckResultItem();
					// Stores display code, name, ID path and the joined labels; the ID path is
					// what double-click locating uses.
					checkResult.setValues(listing.getDispCode(), listing.getName(), listing.getIDPath(), result);
					resultItems.add(checkResult);
				}
			}
		}

		return resultItems;
	}

	
	/**
	 * 定额审核数据检查
	 * @param costitem 起始查找节点
	 * @return 检查结果集
	 */
	private List<CheckResultItem> checkQuota(CostItem costitem) {
		// Mirrors checkListing for quotas, with the same options, threshold and label joining.
		List<CheckResultItem> resultItems = new ArrayList<CheckResultItem>();
		if (costitem == null) {
			return resultItems;
		}
		Class[] quotaType = {Quota.class};
		List<BaseItem> items = null;
		
		if (costitem instanceof Caption) {
			// For a Caption its related quota children are checked; for other nodes every Quota
			// descendant is found by class.
			items = CollectionUtil.castUp(((Caption)costitem).getRelatedQuotaChildren(), BaseItem.class);
		} else {
			//查询所有的定额
			items = costitem.getChildItemByClass(quotaType, quotaType);
		}

		if (items == null || items.isEmpty()) {
			return resultItems;
		}
		for (BaseItem item : items) {
			// Null entries and non-quota items are skipped.
			if (item == null || !(item instanceof Quota)){
				continue;
			}
			Quota quota = (Quota)item;

			String result = null;
			IAudit audit = quota.getAudit();
			// Quotas without a QuotaAudit are not reported.
			if (audit != null && (audit instanceof QuotaAudit)) {
				QuotaAudit qaudit = (QuotaAudit)audit;
				if (listingAuditAddedButton.getSelection() && qaudit.getTotalDiff(quota) > 0) {
					result = Audit_ADDED_VALUE;
				}

				// Near-zero audited quantity: absolute value below MINNUM, appended after the
				// added label if both apply.
				if (listingQtyButton.getSelection() && Math.abs(qaudit.getAuditQty()) < MINNUM) {
					if (result == null) {
						result = QTY_ZERO_VALUE;
					} else {
						result += "|" + QTY_ZERO_VALUE;
					}
				}

				if (result == null || "".equals(result)) {
					continue;
				}
				//有结果集
				CheckResultItem checkResult = new CheckResultItem();
				// Same row layout as for listings, so both tabs share the column scheme.
				checkResult.setValues(quota.getDispCode(), quota.getName(), quota.getIDPath(), result);
				resultItems.add(checkResult);
			}
		}
		return resultItems;
	}
}
