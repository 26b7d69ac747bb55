/*
 * A panel that searches a remote expand service for materials by code, name and spec, shows the
 * results page by page in a grid, and passes the rows the user selects to a receiver or to an
 * owning selection dialog. The constructor builds the UI (an optional vertical operation toolbar,
 * the search row, the grid and the page bar), obtains the service and then wires the page-bar
 * handlers. Each search stores its conditions in infors, and the paging handlers resend those same
 * conditions. Selections leave through the context menu, a double-click or an attached dialog. The
 * operation type comes from the toolbar when there is one and from opType otherwise.
 */
package com.drametia.mole.expand.material;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.shell.listingconv.query.OperationToolBar;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.expand.dialog.ExpandServiceConfigDialog;
import com.drametia.mole.expand.util.ExpandUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class EXPANDMaterialGridComposite extends BaseGridComposite {
	
	/**
	 * Search inputs; getQueryInfos reads their trimmed text each time a search runs.
	 */
	private HText txtMateNo;
	private HText txtMateName;
	private HText txtMateSpec;
	private PageBarComposite pageBarComposite;
	/**
	 * When set, menu and double-click actions are handed to this dialog instead of being sent to
	 * the receiver directly.
	 */
	private SelectionDialog dialog;
	private OptionParams optionParams;
	
	/**
	 * Stays null unless optionParams.hasToolBar(), which is why every use of it is null-checked.
	 */
	private OperationToolBar toolBar;
	
	private IExpandService expandService;
	/**
	 * Conditions of the last search; the paging handlers reuse them so every page belongs to that
	 * search. Set to null after a remote business error.
	 */
	private QueryInfo[] infors;
	/**
	 * Without a receiver, insertSelection does nothing.
	 */
	private ISelectionDialogReceiver selectionDialogReceiver;
	
	/**
	 * Operation type used when there is no toolbar; defaults to ADD.
	 */
	private OperationType opType = OperationType.ADD;
	
	public EXPANDMaterialGridComposite(Composite parent, int style, OptionParams optionParams) {
		super(parent, style);
		schemeName = "EXPANDMaterialGridScheme.xml";
		this.optionParams = optionParams;
		// addListener dereferences pageBarComposite, which createBottomPart assigns, so the UI
		// must be built before the listeners are wired.
		createMainArea(this);
		initService(false);
		addListener();
	}
	
	/**
	 * 构建时关联选择对话框
	 * @param parent
	 * @param style
	 * @param optionParams
	 * @param dialog
	 */
	public EXPANDMaterialGridComposite(Composite parent, int style, OptionParams optionParams, SelectionDialog dialog) {
		// The whole UI is built before dialog is assigned, so dialog is still null during
		// construction and is read only by later menu and double-click actions.
		this(parent, style, optionParams);
		this.dialog = dialog;
	}
	
	@Override
	protected void createMainArea(Composite parent) {
		// Without a toolbar the base layout is used and toolBar stays null.
		if (!optionParams.hasToolBar()) {
			super.createMainArea(parent);
			return;
		}
		
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		// Two columns: the narrow toolbar column and a content column that takes the remaining
		// space.
		gridLayout.numColumns = 2;
		parent.setLayout(gridLayout);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createOperationToolBar(composite);
		
		composite = new Composite(this, SWT.NONE);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createTopPart(composite);
		createGridPart(composite);
		createBottomPart(composite);
		
	}
	
	private void createOperationToolBar(Composite parent) {
		toolBar = new OperationToolBar(parent, SWT.NONE, SWT.VERTICAL);
		toolBar.setLayout(LayOutUtil.createFillGridLayout());
		GridData gdToolBar = new GridData(GridData.FILL_VERTICAL);
		gdToolBar.verticalSpan = 4;
		toolBar.setLayoutData(gdToolBar);
	}
	
	public Control createTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createSearchPart(composite);
		
		return composite;
		
	}
	
	private void createSearchPart(Composite parent) {
		
		final Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		// Each createText call adds two cells (label and text), so the three fields and three
		// buttons need nine cells, which fit in one row of eleven.
		gridLayout.numColumns = 11;
		gridLayout.horizontalSpacing = 5;
		container.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 19;
		container.setLayoutData(gridData);
		
		txtMateNo = createText(container, "材料编码");
		txtMateName = createText(container, "材料名称");
		txtMateSpec = createText(container, "规   格");
		
		final HButton btn = WidgetFactory.createButton(container, "查询", ResourceManager.getImage("icons/search.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchMaterial();
			}
		});
		
		WidgetFactory.createButton(container, "清空", ResourceManager.getImage("icons/清理台帐.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the text boxes are cleared; infors keeps the previous conditions, so paging
				// still follows the last search until Search is pressed again.
				ExpandUtil.clearCompositeTxt(container);
			}
		});
		
		WidgetFactory.createButton(container, "服务器设置", ResourceManager.getImage("icons/settingOk.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSetExpandService();
			}
		});
		
		ExpandUtil.addEnterKeyListener(container, btn);
		
	}
	
	private void addListener() {
		// Each handler asks the service for one page at the page bar's current row count, and
		// refreshGrid then resets the page bar from the response's page numbers.
		pageBarComposite.addPageSelectionListener(new IPageSelectionListener() {
			@Override
			public void firstPageSelection(PageBarComposite pageBar) {
				IResponseDataNPage page;
				page = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), 1));
				refreshGrid(page);
			}

			@Override
			public void previousPageSelection(PageBarComposite pageBar) {
				IResponseDataNPage page = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), pageBar.getCurrentPage() - 1));
				refreshGrid(page);
			}

			@Override
			public void nextPageSelection(PageBarComposite pageBar) {
				IResponseDataNPage dataNPage = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), pageBar.getCurrentPage() + 1));
				refreshGrid(dataNPage);
			}

			@Override
			public void lastPageSelection(PageBarComposite pageBar) {
				int totalPage = pageBar.getTotalPage();
                // Nothing is fetched when the user is already on the last page, which avoids a
                // redundant remote call.
                if (totalPage != pageBar.getCurrentPage()) {
                	IResponseDataNPage dataNPage = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), totalPage));
                	refreshGrid(dataNPage);
                }
			}

			@Override
			public void gotoPageSelection(PageBarComposite pageBar) {
				int toPage = pageBar.getGotoPage();
                // Jumping to the page already shown is ignored for the same reason.
                if (toPage != pageBar.getCurrentPage()) {
                	IResponseDataNPage dataNPage = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), toPage));
                	refreshGrid(dataNPage);
                }
			}

			@Override
			public void rowCountSelection(PageBarComposite pageBar) {

				// A row-count change re-queries from page 1 only after a search has stored
				// conditions.
				if (CollectionUtil.isEmpty(infors)) {
					return;
				}
				IResponseDataNPage dataNPage = expandService.queryUserMaterialInfo(infors, new RequestPage(pageBar.getRowCount(), 1));
				refreshGrid(dataNPage);
			}
		});
	}

	public void searchMaterial() {
		

        // A failed connection test clears the grid but leaves infors unchanged.
        if (!expandService.testConnection()){
        	refreshGrid(null);
            return;
        }
        
    	try {
            infors =  getQueryInfos();
    		// A new search always starts at page 1; for example, with a row count of 20 it
    		// requests RequestPage(20, 1).
    		RequestPage requestPage = new RequestPage(pageBarComposite.getRowCount(), 1);
    		IResponseDataNPage dataNPage = expandService.queryUserMaterialInfo(infors, requestPage);
    		refreshGrid(dataNPage);
    		
		} catch (RemoteBusinessException e) {
			this.openInformation("业务系统服务器发生错误，请求失败！");
			refreshGrid(null);
			// Clearing the conditions makes rowCountSelection skip re-querying after a failed
			// search.
			infors = null;
		}
	}
	
	private void refreshGrid(IResponseDataNPage page) {
		
		// A null page means no results: the grid is emptied and the page bar shows 0 of 0.
		if(page == null){
			pageBarComposite.setCurrentPage(0);
	        pageBarComposite.setTotalPage(0);
			setInput(null);
			return;
		}
		
		// The page bar mirrors the server's answer; a response for page 3 of 7 shows 3/7.
		pageBarComposite.setCurrentPage(page.getResponsePage().getCurrentPage());
        pageBarComposite.setTotalPage(page.getResponsePage().getTotalPage());
        
		// The page data is taken to be a list of MaterialDataModel rows.
		@SuppressWarnings("unchecked")
		List<MaterialDataModel> models = (List<MaterialDataModel>) page.getData();
		
		setInput(models);
		
	}
	
	private QueryInfo[] getQueryInfos() {
		
		// Three conditions are sent in this order: mateNo, mateSpec, mateName. A blank field still
		// produces a condition carrying its trimmed text.
		List<QueryInfo> infors = new ArrayList<QueryInfo>();
		QueryInfo infor = new QueryInfo();
		infor.setPropertyName("mateNo");
		infor.setPropertyValue(txtMateNo.getText().trim());
		infors.add(infor);
		infor = new QueryInfo();
		infor.setPropertyName("mateSpec");
		infor.setPropertyValue(txtMateSpec.getText().trim());
		infors.add(infor);
		infor = new QueryInfo();
        infor.setPropertyName("mateName");
        infor.setPropertyValue(txtMateName.getText().trim());
		infors.add(infor);
		
		return infors.toArray(new QueryInfo[0]);
	}
	
	public void setDataViewer(){
		// Registers an EasyDataViewer for MaterialDataModel rows with the column generator.
		columnGenerator.registDataViewer(MaterialDataModel.class, new EasyDataViewer());
	}
	
	public void setContentProvider(){
		gridTreeViewer.setContentProvider(new ViewContentProvider());
	}

	@Override
	protected void createGridTreeViewer(Composite parent){
		// Multi-select uses the base viewer; otherwise the viewer is created without SWT.MULTI, so
		// only one row can be selected at a time.
		if (optionParams.isMulti()) { // multi select
			super.createGridTreeViewer(parent);
			return;
		}
		
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		
		// Every generated column gets a label provider bound to its field name. A style from the
		// scheme's column list is applied only when one is found for that field.
		Map<String, GridViewerColumn> mapColumnViewers = columnGenerator.getColumnViewers();
		if (!mapColumnViewers.isEmpty()) {
			for (Map.Entry<String, GridViewerColumn> columnViewer : mapColumnViewers.entrySet()) {
				String fieldName = columnViewer.getKey();
				String columnStyle = ExpandUtil.getColumnStyle(columnGenerator.getColumnList(), fieldName);
				ControlCompositeLabelProvider labelProvider = new ControlCompositeLabelProvider(fieldName, gridTreeViewer, columnGenerator.getDataViewers());
				
				if (columnStyle != null) {
					labelProvider.setStyleName(columnStyle);
				}
				
				columnViewer.getValue().setLabelProvider(labelProvider);
			}
		}
		
		// The right-click menu is added only when the options ask for a menu bar.
		if (optionParams.hasMenuBar()) {
			addMenu2Grid();
		}
		
	}
	
	private void addMenu2Grid() {
		// drawing a menu
        Menu menu = new Menu(grid);

        MenuItem menuAdd = new MenuItem(menu, SWT.NONE);
        menuAdd.setText(" 增加  ");
        menuAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.ADD);
			}
		});
        MenuItem menuInsert = new MenuItem(menu, SWT.NONE);
        menuInsert.setText(" 插入  ");
        menuInsert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.INSERT);
			}
		});
        
        MenuItem menuReplace = new MenuItem(menu, SWT.NONE);
        menuReplace.setText(" 替换  ");
        menuReplace.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.REPLACE);
			}
		});
        
        grid.setMenu(menu);
		
	}
	
	private void doMenuClickAction(OperationType operationType) {
		if (dialog != null) {
			// An attached dialog handles the operation itself; otherwise the selection goes
			// straight to the receiver.
			dialog.insertSelection(operationType);
		} else {
			insertSelection(operationType);
		}
		
	};
	
	
	public void doGridDoubleClickAction(OperationType optType) {
		if (dialog != null) {
			// With a dialog, a double-click acts like pressing its OK button, and optType is
			// ignored.
			dialog.okPressed();
		} else {
			// With no dialog, the toolbar choice (or ADD when there is no toolbar) is used only
			// when the argument is null; otherwise the argument is passed on.
			insertSelection(optType == null ? (toolBar != null ? toolBar.getOperationType() : OperationType.ADD) : optType);
		}
	}
	
	private void insertSelection(OperationType operationType) {
		// Having no receiver or no selected row is a silent no-op.
		if (selectionDialogReceiver == null) { return;}
		// Rows come back in on-screen order, top to bottom, which the ordering in
		// doOperationAction depends on.
		List<GridItem> lstItems = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		if (lstItems.isEmpty()) { return;}
		doOperationAction(lstItems, operationType);
	}
	
	@SuppressWarnings("incomplete-switch")
	private void doOperationAction(List<GridItem> lstItems, OperationType operationType) {
		
		switch (operationType) {
			case ADD :
				
				// ADD sends the rows in the order shown.
				for (GridItem item : lstItems) {
					selectionDialogReceiver.insertSelection(item.getData(), operationType);
				}
				break;
			case INSERT : 
				
				// INSERT sends the rows last to first. Rows A, B, C go out as C, B, A, so a
				// receiver that inserts each one at the same position ends up with A, B, C.
				for (int i = lstItems.size() - 1; i >= 0; i--) {
					selectionDialogReceiver.insertSelection(lstItems.get(i).getData(), operationType);
				}
				break;
			case REPLACE : 
				// REPLACE needs exactly one row; with more, a message is shown and nothing is
				// sent. Operation types without a case do nothing.
				if (lstItems.size() > 1) {
					DialogAssistant.openInfomation("只能选择一条数据！");
				} else {
					selectionDialogReceiver.insertSelection(lstItems.get(0).getData(), operationType);
				}
				break;
		}
	}
	
	/**
	 * @wbp.parser.entryPoint
	 */
	public Composite createBottomPart(Composite parent) {
		// Creates the right-aligned page bar that the paging handlers and refreshGrid use.
		Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        container.setLayoutData(gridData);
        pageBarComposite = new PageBarComposite(container, SWT.NONE);
        pageBarComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		return container;
	}
	
	public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
		this.selectionDialogReceiver = selectionDialogReceiver;
	}
	
	private void doSetExpandService() {
		ExpandServiceConfigDialog dialog = new ExpandServiceConfigDialog(this.getShell());
		int ok = dialog.open();
		// On OK the service is re-created and the current fields are searched again; on cancel the
		// existing service is kept.
		if (ok == IDialogConstants.OK_ID) {
			initService(true);
			searchMaterial();
		}
		
	}
	
	private void initService(boolean overrideService) {
		// true re-registers a new ExpandServiceImpl and fetches the service again; false fetches
		// one only when none is held, so repeated calls keep the existing instance.
		if (overrideService) { //点击“服务器设置”必须要重新注册服务
			ServiceFactory.registerService(IExpandService.class, new ExpandServiceImpl(), 20);
			expandService = ServiceFactory.createService(IExpandService.class);
		} else {
			if (expandService == null) {
				expandService = ServiceFactory.createService(IExpandService.class);
			}
		}
	}
	
	public List<Object> getSelectedElements() {
		// Returns the data of the selected rows in on-screen order, or an empty list (never null)
		// when nothing is selected.
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		List<Object> result = new ArrayList<Object>();
		if (CollectionUtil.isEmpty(items)) { return result;}
		
		for (GridItem gridItem : items) {
			result.add(gridItem.getData()); 
		}
		return result;
	}
	
	private HText createText(Composite parent, String txt) {
		// Adds two grid cells: a label, then a text box that fills horizontally.
		HLabel lbl = new HLabel(parent, SWT.NONE);
		lbl.setText(txt);
		
		HText text = new HText(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return text;
	}
	
	/**
	 * 
	 * 设置操作类型
	 */
	public void setOpType(OperationType opType) {
		this.opType = opType;
	}

	/**
	 * 
	 * 获取操作类型
	 * @return
	 */
	public OperationType getOpType() {
		// setOpType accepts null; a null value is turned into ADD here, when it is read.
		if (opType == null) {
			opType = OperationType.ADD;
		}
		return opType;
	}
	
	/**
	 * 
	 * 获取操作类型
	 * ui的优先级高
	 */
	public OperationType getOperationType() {
		// The toolbar's choice wins when a toolbar exists; otherwise the stored opType is returned
		// as is.
		return toolBar != null ? toolBar.getOperationType() : opType;
	}
	
	public void setOperationType(OperationType operationType) {
		// Null becomes ADD, and the field and the toolbar are updated together so they stay in
		// sync.
		if (operationType == null) {
			operationType = OperationType.ADD;
		}
		this.opType = operationType;
		if (toolBar != null) {
			toolBar.setOperationType(operationType);
		}
	}

}
