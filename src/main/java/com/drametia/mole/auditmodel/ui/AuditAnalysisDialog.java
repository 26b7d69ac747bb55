/*
 * Builds a maximized dialog for analysing the audit increases and decreases of one cost project,
 * using the shared AuditAnalysisUtil as its data source. The first tab puts a tree of the
 * project's nodes on the left and two grids on the right, one for listing analysis and one for
 * cost-table analysis, with a panel of defined variables below. Choosing a tree node looks up that
 * node's analysis data and loads it into both grids. Custom variables can be added from either
 * grid's button or popup menu, and all of these routes go through doAddParam with the node
 * currently shown. A second tab analyses by audit tags, and a third tab, offered only when the
 * privilege service allows "审核版", builds its document panel the first time it is opened.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.audit.doc.template.AuditDocViewComposite;
import com.drametia.mole.audit.param.AuditParamComposite;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Has no button bar, so every action comes from grid menus, grid buttons or switching tabs.
 */
public class AuditAnalysisDialog extends CommonDialog {
	/** 造价文件*/
	private Project project;
	/** 清单分析表格*/
	private ListingAuditAnalysisComposite listingAnalysisComposite;
	/** 费用表分析表格*/
	private CostTabAuditAnalysisComposite costTabAnalysisComposite;
	/** 审核文件节点展示树*/
	private TreeViewer treeViewer;
	/** 审核文件节点展示树*/
	private Tree tree;
	/** 审核参数维护总面板*/
	private AuditParamComposite auditParamComposite;
	/** 所有审核相关数据存储维护类*/
	private AuditAnalysisUtil util;
	/**虚根节点，主要是为了给左树展示数据*/
	private Project virtualRoot = new Project();
	/** 导出 按钮*/
	private ToolItem tiExportExcel;
	/**当前tree选择的CostItem*/
	private CostItem selectedItem;
	/** 导入按钮下拉*/
	private Menu menuImport;
	/** 审核报告模板文档面板，首次切换到该页时创建*/
	private Composite oleCmp;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public AuditAnalysisDialog(Shell parentShell,AuditAnalysisUtil util) {
		super(parentShell);
		// Adding SWT.MAX gives the shell a maximize control, which initializeBounds then uses to
		// open the dialog maximized.
		this.setShellStyle(this.getShellStyle() | SWT.MAX);
		this.util = util;
		this.project = this.util.getProject();
		// virtualRoot becomes the tree's input in createLeftTreePart, so the project is added to
		// it here, before the tree is built.
		this.virtualRoot.add(project);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(LayOutUtil.createFillGridLayout());

		final HCTabFolder mainTabFolder = WidgetFactory.createTabFolder(container);
		mainTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		// This vertical sash holds the analysis area on top and the variable panel below, weighted
		// 70 to 30.
		HSimpleSashForm sash = new HSimpleSashForm(mainTabFolder, SWT.VERTICAL | SWT.MAX );
		CTabItem ciProject = WidgetFactory.createTabItem(mainTabFolder, "自动审核分析", sash);
		
		createAnalysisArea(sash);

		createParamPart(sash);
		sash.setWeights(new int[]{70,30});
		//初始化相关监听器
		addListener();
		//初始化菜单
		buildPopupMenu();
		//选择左树第一个节点，同时刷新ui界面
		initTabItems();
		
		// The tag tab gets the same util, so it reads the same audit data as the first tab.
		AuditTagComposite auditTagComposite = new AuditTagComposite(mainTabFolder,util);
		WidgetFactory.createTabItem(mainTabFolder, "根据审核标记分析", auditTagComposite);
		
		// The template tab is created without a control and only for users granted "审核版"; for
		// other users it does not exist at all.
		IPrivilegeService priService = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		if(priService.canUse("审核版")) {
			CTabItem ciTemp = WidgetFactory.createTabItem(mainTabFolder, "审核报告模板", null);
			mainTabFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Switching to any other tab does nothing here.
					if(mainTabFolder.getSelection()!=ciTemp){
						return;
					}
					// The document panel is built once, on the first visit, and kept in oleCmp so
					// later visits reuse it.
					if(oleCmp==null){
						oleCmp = createOLEFramPart(mainTabFolder);
						ciTemp.setControl(oleCmp);
					}
				}
			});	
		}
		// Opens the dialog on the automatic analysis tab, whatever tab creation left selected.
		mainTabFolder.setSelection(ciProject);
		
		return container;
	}
	/**
	 * Sets a new menu with one export item on the given control and disposes it together with that
	 * control. The export action reads both grids' column generators, so both grids must exist by
	 * the time the item is clicked.
	 */
	private Menu buildFBAnaMenu(Composite parent) {
		final Menu menu = new Menu(parent);
		MenuItem mi = new MenuItem(menu, SWT.NONE);
		mi.setText("导出Excel");
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				AuditAnalyExportAction action = new AuditAnalyExportAction(util,listingAnalysisComposite.getColumnGenerator(),costTabAnalysisComposite.getColumnGenerator());
				action.run();
			}
		});
		parent.setMenu(menu);
		parent.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				menu.dispose();
			}
		});
		return menu;
	}	
	/**
	 * ole框架文档
	 * @param parent
	 * @return
	 */
	private Composite createOLEFramPart(Composite parent){
		return new AuditDocViewComposite(parent,SWT.NONE);
	}
	/**
	 * Must run after createAnalysisArea, because it uses treeViewer and both grid composites. Each
	 * grid's add button passes its own variable type to doAddParam.
	 */
	private void addListener(){
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				AuditAnalysisDialog.this.selectionChangeAction();
			}
		});		
		listingAnalysisComposite.getBtnAddParam().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAddParam("清单自定义变量");
			}
			
		});
		costTabAnalysisComposite.getBtnAddParam().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAddParam("费用表自定义变量");
			}
		});
	}
	/**
	 * 选择树节点的相关处理
	 */
	private void selectionChangeAction() {
		CostItem selectItm = this.getFirstSelectItem();
		// Returns early when nothing is selected or the item is already shown, so the grids are
		// not reset and re-expanded needlessly. selectedItem is set only when analysis data is
		// found, and cleared otherwise.
		if(selectItm==null||selectItm==selectedItem){
			return;
		}
		//查询对应costitme节点的分析数据准备显示界面
		AuditAnalysisData analysisData = util.getDataByCostItem(selectItm);
		// A node without analysis data clears both grids and selectedItem.
		if(analysisData==null){
			listingAnalysisComposite.setInput(null);
			costTabAnalysisComposite.setInput(null);
			this.selectedItem = null;
			return;
		}
		// Each grid is expanded fully after loading, so every level of the tree-shaped rows is
		// visible.
		listingAnalysisComposite.setInput(analysisData.getListingModels());
		listingAnalysisComposite.getGridTreeViewer().expandAll();
		costTabAnalysisComposite.setInput(analysisData.getCostTabModels());
		costTabAnalysisComposite.getGridTreeViewer().expandAll();
		this.selectedItem = selectItm;
	}
	private void createAnalysisArea(Composite parent){
		// The tree takes 17 and the grids 83 of the width, and the two grids split their vertical
		// sash 50 to 50.
		HSimpleSashForm sashForm = new HSimpleSashForm(parent,SWT.HORIZONTAL | SWT.LEFT );
		createLeftTreePart(sashForm);
		SashForm gridSashForm = new SashForm (sashForm, SWT.VERTICAL | SWT.MAX );
		gridSashForm .setLayoutData(new GridData(GridData.FILL_BOTH));
		listingAnalysisComposite = new ListingAuditAnalysisComposite(gridSashForm,this.project);
		listingAnalysisComposite.setLayout(LayOutUtil.createFillGridLayout());
		listingAnalysisComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Only the listing grid gets the export menu. buildPopupMenu later adds its item to this
		// same menu.
		buildFBAnaMenu(listingAnalysisComposite.getGrid());
		costTabAnalysisComposite = new CostTabAuditAnalysisComposite(gridSashForm);
		costTabAnalysisComposite.setLayout(LayOutUtil.createFillGridLayout());
		costTabAnalysisComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gridSashForm.setWeights(new int[]{50,50});
		sashForm.setWeights(new int[]{17,83});
		
	}
	private void createParamPart(Composite parent){
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.verticalSpacing = 5;
		Composite container = new Composite(parent, SWT.NONE);
		
		container.setLayout(gridLayout);
		HLabel lable = new HLabel(container,SWT.NONE);
		lable.setForeground(ColorUtils.COLOR_BLUE);
		lable.setText("已定义的变量");
		
		// The variable panel is bound to the project's audit analyzer and placed under a blue
		// label.
		auditParamComposite = new AuditParamComposite(container,project.getAuditAnalizer(),new int[]{17,83},SWT.NONE);
		auditParamComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	}
	
	/**
	 * 左侧树
	 * @param parent
	 */
	private void createLeftTreePart(Composite parent){
		
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.marginTop = 11;
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.V_SCROLL);
		treeViewer.setContentProvider(new TreeContentProvider(util));
		treeViewer.setLabelProvider(new ProjectLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		treeViewer.setInput(virtualRoot);
		// Expands every level, so the whole project hierarchy shows as soon as the dialog opens.
		treeViewer.expandAll();
	}
	/**
	 * 表格面板对应初始化
	 */
	public void initTabItems() {
		// If the tree is empty, the grids stay unset and selectedItem stays null.
		if(CollectionUtil.isEmpty(tree.getItems())){
			return ;
		}
		TreeItem item = tree.getItem(0);
		// Selects the data of the first top-level node through the viewer, which leads to
		// selectionChangeAction.
		treeViewer.setSelection(new StructuredSelection(item.getData()));
		// Event type 13 is SWT.Selection. A repeated notification for a node that is already shown
		// returns early in selectionChangeAction, so the grids are not reloaded twice.
		tree.notifyListeners(13, new Event());
	}
	/**
	 * 为表格创建弹出式菜单
	 */
	private void buildPopupMenu() {
		// The listing grid already has the export menu, so its item is added there, while the
		// cost-table grid gets a new menu.
		createMenu(listingAnalysisComposite.getGrid(),"清单自定义变量");
		createMenu(costTabAnalysisComposite.getGrid(),"费用表自定义变量");
	}

	/**
	 * 为Grid创建弹出菜单
	 * 
	 * @param grid
	 */
	private void createMenu(Grid grid,final String paramType) {
		// An existing menu is reused, so items added earlier stay, and a new menu is made only
		// when the grid has none.
		Menu menu = grid.getMenu();
		if (menu == null) {
			menu = new Menu(grid);
		}
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("添加自定义变量");
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAddParam(paramType);
			}
		});
		grid.setMenu(menu);
	}
	
	/**
	 * 添加自定义参数 
	 */
	protected void doAddParam(String paramType) {
		// Each call builds a fresh action over the shared util, both grids and the variable panel,
		// so it sees the current grid and variable state.
		AuditAnalyAddParamAction action = new AuditAnalyAddParamAction(util,listingAnalysisComposite,costTabAnalysisComposite,auditParamComposite);
		// selectedItem is null while no node with analysis data is shown.
		action.run(paramType,this.selectedItem);
	}
	/**
	 * 获取当前选中的第一个CostItem
	 */
	public CostItem getFirstSelectItem(){
		TreeItem[] items = tree.getSelection();
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		// Only the first selected node is used, and the cast requires that node's data to be a
		// CostItem.
		return (CostItem)items[0].getData();
	}
	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog with no OK or Cancel buttons, so it is closed through
		// the shell.
		return null;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// This is only the starting size, because initializeBounds maximizes the shell right after
		// it is applied.
		return new Point(1000, 600);
	}
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Runs after super.initializeBounds, so the maximized state is applied after the default
		// bounds are set.
		getShell().setMaximized(true);
	}
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("核增核减原因分析");
		super.configureShell(newShell);
	}
}
