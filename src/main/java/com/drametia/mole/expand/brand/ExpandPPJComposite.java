/*
 * Builds a two-pane panel: a searchable project list on the left and a paged grid of brand price
 * records on the right, both filled through an IExpandService. synExpandProjects loads every
 * project, fills the list and selects the first entry, and that selection event immediately
 * queries the project's records. Searches store their criteria in infors, and the page bar reuses
 * them, so every page request follows the last search. Project list order and currentProjects
 * order must match, because the selected list index is used to look up the project model.
 */
package com.drametia.mole.expand.brand;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.ProjectInfoDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.expand.dialog.ExpandServiceConfigDialog;
import com.drametia.mole.expand.util.ExpandUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 品牌价格查询界面
 */
public class ExpandPPJComposite extends CommandComposite {
	/**
	 * Column layout for the brand grid is read from this scheme file when the grid is built.
	 */
	private static final String MATERIAL_GRID_SCHEME_XML = "expandBrandGridScheme.xml";
	
	/**
	 * Shows project names in the same order as currentProjects; getSelectedItem relies on that
	 * order.
	 */
	private List lstPrjs;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	private ColumnGenerator columnGenerator;
	private PageBarComposite pageBarComposite;
	// 搜索项
	private HTipText txtPrjName;
	private HText txtMateName;
	private HText txtMateSpec;
	private HText txtMateFactory;
	private HText txtMateBrand;
	/**
	 * Placeholder shown in the empty project search field; searchPrjs treats text equal to it as
	 * no filter.
	 */
	private String SEARCH_PRJ_TIP = "项目名称";
	private IExpandService expandService;
	private IResponseDataNPage prjDataNPage;
	/**
	 * Full project list from the last successful sync; searchPrjs filters from it.
	 */
	private java.util.List<ProjectInfoDataModel> expandProjects; 
	/**
	 * Subset currently shown in lstPrjs, either the full list itself or a filtered copy.
	 */
	private java.util.List<ProjectInfoDataModel> currentProjects;
	/**
	 * True when brand searches ignore the selected project; it starts false, matching the
	 * initially selected "current project only" radio button.
	 */
	private boolean searchBrandAll = false;
	/**
	 * Criteria of the last brand search, reused by every page bar action; set to null after a
	 * failed or disconnected search.
	 */
	private QueryInfo[] infors;
	

	/**
	 * 
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public ExpandPPJComposite(Composite parent, int style) {
		super(parent, SWT.BORDER);
		setLayout(new GridLayout());

		final HSimpleSashForm sashForm = new HSimpleSashForm(this, 16640);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Both parts must exist before addListener runs, since it attaches to lstPrjs and
		// pageBarComposite, which are created here.
		createProjectsPart(sashForm);
		createDataPart(sashForm);

		// Gives the project list a quarter of the width and the data part three quarters.
		sashForm.setWeights(new int[] { 25, 75 });
		// Only looks up a service if none is set; no projects are loaded until synExpandProjects
		// is called.
		initService(false);
		addListener();
	}
	
	private void addListener() {
		// 项目选中，根据项目编号查找
		lstPrjs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchBrands(true);
			}
		});
		
		// 分页条区域事件监听
		pageBarComposite.addPageSelectionListener(new IPageSelectionListener() {

			@Override
			public void firstPageSelection(PageBarComposite pageBar) {
				// Each page handler sends the stored criteria with the page bar's current row
				// count and a target page number, then redraws the grid and page bar from the
				// response.
				IResponseDataNPage dataNPage = expandService.queryPPJ(
						infors,
						new RequestPage(pageBar.getRowCount(), 1));
				refreshGrid(dataNPage);
			}

			@Override
			public void previousPageSelection(PageBarComposite pageBar) {
				// Example: on page 3 this requests page 2 with the same criteria.
				IResponseDataNPage dataNPage = expandService.queryPPJ(
						infors,
						new RequestPage(pageBar.getRowCount(), pageBar
								.getCurrentPage() - 1));
				refreshGrid(dataNPage);
			}

			@Override
			public void nextPageSelection(PageBarComposite pageBar) {
				IResponseDataNPage dataNPage = expandService.queryPPJ(
						infors,
						new RequestPage(pageBar.getRowCount(), pageBar
								.getCurrentPage() + 1));
				refreshGrid(dataNPage);
			}

			@Override
			public void lastPageSelection(PageBarComposite pageBar) {
				// Skips the request when already on the last page, for example page 5 of 5.
				int totalPage = pageBar.getTotalPage();
				if (totalPage != pageBar.getCurrentPage()) {
					IResponseDataNPage dataNPage = expandService.queryPPJ(
							infors,
							new RequestPage(pageBar.getRowCount(), totalPage));
					refreshGrid(dataNPage);
				}
			}

			@Override
			public void gotoPageSelection(PageBarComposite pageBar) {
				// Likewise skips the request when the requested page is the one already shown.
				int toPage = pageBar.getGotoPage();
				if (toPage != pageBar.getCurrentPage()) {
					IResponseDataNPage dataNPage = expandService.queryPPJ(
							infors,
							new RequestPage(pageBar.getRowCount(), toPage));
					refreshGrid(dataNPage);
				}
			}

			@Override
			public void rowCountSelection(PageBarComposite pageBar) {
				// Changing rows per page before any successful search leaves nothing to repeat, so
				// it returns; otherwise it restarts at page 1 with the new size.
				if (CollectionUtil.isEmpty(infors)) {
					return;
				}
				IResponseDataNPage dataNPage = expandService.queryPPJ(
						infors,
						new RequestPage(pageBar.getRowCount(), 1));
				refreshGrid(dataNPage);
			}
		});
	}

	/**
	 * 同步项目
	 */
	public void synExpandProjects() {
		// With no connection the list, grid and stored criteria are all cleared, so stale data is
		// not paged.
		if (!expandService.testConnection()) {
			lstPrjs.removeAll();
			refreshGrid(null);
			infors = null;
			return;
		}
		currentProjects = new ArrayList<ProjectInfoDataModel>();
		expandProjects = new ArrayList<ProjectInfoDataModel>();
		// One page of up to 10000 projects loads them in a single request, with no filter
		// criteria.
		final RequestPage requestPage = new RequestPage(10000, 1);
		prjDataNPage = expandService.queryProjectInfo(null,
				requestPage);

		if (prjDataNPage != null) {
			expandProjects = (java.util.List<ProjectInfoDataModel>) prjDataNPage
					.getData();
			// currentProjects shares the same list as expandProjects until a name filter creates a
			// copy.
			currentProjects = expandProjects;
			// Selecting the first entry here also triggers its brand query.
			setListProjectInput(currentProjects);
		} else {
			// A null response empties the list and grid and drops the stored criteria.
			lstPrjs.removeAll();
			gridTreeViewer.setInput(null);
			infors = null;
		}

	}
	
	/**
	 * 填充项目列表并选中第一项
	 * 
	 * @param models
	 */
	private void setListProjectInput(java.util.List<ProjectInfoDataModel> models) {
		// Rebuilds the list from scratch so its indexes line up with the models.
		lstPrjs.removeAll();
		if (CollectionUtil.isEmpty(models)) {
			return;
		}
		for (ProjectInfoDataModel model : models) {
			lstPrjs.add(model.getProjectName());
			// Each model is also attached to the list under its project id as the key.
			lstPrjs.setData(String.valueOf(model.getProjectId()), model);
		}
		// Selecting index 0 does not fire a selection event by itself, so one is sent explicitly
		// to run searchBrands(true) for the first project.
		lstPrjs.select(0);
		lstPrjs.notifyListeners(SWT.Selection, new Event());
	}

	private void initService(boolean overrideService) {
		// True replaces the registered service with a new ExpandServiceImpl and recreates the
		// reference, as used after the server settings change; false keeps any existing reference.
		if (overrideService) {
			ServiceFactory.registerService(IExpandService.class,
					new ExpandServiceImpl(), 20);
			expandService = ServiceFactory.createService(IExpandService.class);
			return;
		}
		if (expandService == null) {
			expandService = ServiceFactory.createService(IExpandService.class);
		}
	}

	/**
	 * @param parent
	 */
	private void createProjectsPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 项目查询控件
		createSearhPrjsPart(container);
		lstPrjs = new List(container, 2568);
		lstPrjs.setLayoutData(new GridData(GridData.FILL_BOTH));
		lstPrjs.setFocus();
	}

	private void createSearhPrjsPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This two-column layout replaces the one set just above: the search text goes in the
		// first column and the toolbar in the second.
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 5;
		layout.marginBottom = 4;
		container.setLayout(layout);

		txtPrjName = new HTipText(container, SWT.BORDER, SEARCH_PRJ_TIP);
		txtPrjName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolBar toolBar = WidgetFactory.createToolBar(container);
		ToolItem tolItm;

		// Toolbar buttons: search the loaded list by name, resync from the service, and open the
		// server settings dialog.
		tolItm = WidgetFactory
				.createToolItem(
						toolBar,
						"",
						ResourceManager.getImage(AtomShellPlugin.class,
								"icons/search16.png"),
						new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								searchPrjs();
							}
						});
		tolItm.setToolTipText("查找项目");

		tolItm = WidgetFactory.createToolItem(toolBar, "", "icons/refresh.png",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						synExpandProjects();
					}
				});
		tolItm.setToolTipText("同步项目");

		tolItm = WidgetFactory.createToolItem(toolBar, "", "icons/settingOk.png",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doSetExpandService();
					}
				});
		tolItm.setToolTipText("设置云帆造价业务系统服务器地址");

		// Enter in the search field runs the same local name filter as the search button.
		txtPrjName.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == '\r') {
					searchPrjs();
				}
			}
		});
	}

	/**
	 * @param parent
	 */
	private void createDataPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 搜索区域
		createSearchBrandPart(container);
		// The grid sits between the search criteria above and the page bar below, created in this
		// order.
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		grid.setToolTipText("供选择的材料品牌价列表\n"+
				"可以双击选择");
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(false);

		// BrandDataModel rows are drawn through EasyDataViewer, which is registered before the
		// columns are generated from the scheme.
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist
				.readScheme(MATERIAL_GRID_SCHEME_XML);
		columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(BrandDataModel.class,
				new EasyDataViewer());
		columnGenerator.generateColumns();

		gridTreeViewer.setContentProvider(new CommonContentProvider());
		// 设置格式样式
		setGridTreeViewerStyle();
		
		// 分页条
		pageBarComposite = new PageBarComposite(container, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.horizontalSpan = 2;
		pageBarComposite.setLayoutData(gridData);
	}

	/**
	 * 设置格式样式
	 */
	private void setGridTreeViewerStyle() {
		// Every generated column gets its own label provider for its field; a style from the
		// scheme's column list is applied only when one is found.
		Map<String, GridViewerColumn> colViewers = columnGenerator
				.getColumnViewers();
		if (!colViewers.isEmpty()) {
			for (Map.Entry<String, GridViewerColumn> colViewer : colViewers
					.entrySet()) {
				String fieldName = colViewer.getKey();
				String defStyle = ExpandUtil.getColumnStyle(
						columnGenerator.getColumnList(), fieldName);
				ControlCompositeLabelProvider labelProv = new ControlCompositeLabelProvider(
						fieldName, gridTreeViewer,
						columnGenerator.getDataViewers());
				if (defStyle != null) {
					labelProv.setStyleName(defStyle);
				}
				colViewer.getValue().setLabelProvider(labelProv);
			}
		}
	}

	/**
	 * 材料对照价格搜索条件区域
	 */
	private void createSearchBrandPart(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 8;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		container.setLayout(layout);

		// Each createText call adds a label and a text box, so four calls fill the eight columns
		// of one row.
		txtMateName = createText(container, "名称");
		txtMateSpec = createText(container, "规格");
		txtMateBrand = createText(container, "品牌");
		txtMateFactory = createText(container, "厂 家");
		
		// The button row spans all eight columns and aligns to the right end.
		Composite composite = new Composite(container,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.horizontalSpan = 8;
		composite.setLayoutData(gridData);
		
		// SWT fires selection on both the radio being checked and the one being unchecked, so the
		// two handlers together keep searchBrandAll in step whichever one was clicked.
		WidgetFactory.createRadioButton(composite, "搜索全部", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button)e.widget;
				searchBrandAll = btn.getSelection();
			}
		});
		// Created selected because searchBrandAll starts false.
		WidgetFactory.createRadioButton(composite, "只搜索当前项目",new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button)e.widget;
				searchBrandAll = !btn.getSelection();
			}
		},!searchBrandAll);
		
		final HButton btn = WidgetFactory.createButton(composite, "查询", 
				ResourceManager.getImage("icons/search.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchBrands(false);
			}
		});
		WidgetFactory.createButton(composite, "清空", 
				ResourceManager.getImage("icons/清理台帐.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpandUtil.clearCompositeTxt(container);
			}
		});
			
		ExpandUtil.addEnterKeyListener(container, btn);
	}

	/**
	 * 查找项目
	 */
	private void searchPrjs() {
		// Text equal to the placeholder counts as an empty filter.
		String name = "";
		if (!StringUtil.sameStr(SEARCH_PRJ_TIP, txtPrjName.getText())) {
			name = txtPrjName.getText().trim();
		}
		// There is nothing to filter before the first successful sync.
		if (CollectionUtil.isEmpty(expandProjects)) {
			return ;
		}
		// An empty name restores the full list.
		if (StringUtil.isStringEmptyOrNull(name)
				|| StringUtil.sameStr(SEARCH_PRJ_TIP, name)) {
			currentProjects = expandProjects;
			setListProjectInput(currentProjects);
			return;
		}
		// Matching is a case-sensitive substring test: "Tower" matches "North Tower A" but not
		// "tower block". With no hits the list is left empty and no brand query runs.
		currentProjects = new ArrayList<ProjectInfoDataModel>();
		for (ProjectInfoDataModel model :  expandProjects) {
			if (model.getProjectName().indexOf(name) >= 0) {
				currentProjects.add(model);
			}
		}
		setListProjectInput(currentProjects);
	}

	/**
	 * 查找对照表材料
	 */
	private void searchBrands(boolean findByPrjId) {
		// The grid is emptied first, so an empty project list leaves it blank while infors keeps
		// its previous value.
		gridTreeViewer.setInput(null);
		String[] items = lstPrjs.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return ;
		}
		try {
			// Criteria are stored before the request so page bar actions reuse them, and each
			// search restarts at page 1 with the current rows per page.
			infors = getQueryInfos(findByPrjId);
			RequestPage requestPage = new RequestPage(
					pageBarComposite.getRowCount(), 1);
			IResponseDataNPage dataNPage = expandService.queryPPJ(
					infors,
					requestPage);
			refreshGrid(dataNPage);
		} catch (RemoteBusinessException e) {
			// On a remote error the user is told, and the grid and criteria are reset.
			openInformation("业务系统服务器发生错误，请求失败！");
			refreshGrid(null);
			infors = null;
		}
	}

	/**
	 * 组装查询条件
	 */
	private QueryInfo[] getQueryInfos(boolean findByPrjId) {
		java.util.List<QueryInfo> infors = new ArrayList<QueryInfo>();
		QueryInfo infor = null;
		// A project-list selection searches by project id only; with no selected project the array
		// is empty.
		if (findByPrjId) {
			ProjectInfoDataModel model = getSelectedItem();
			if (model != null) {
				infor = new QueryInfo();
				infor.setPropertyName("projectId");
				infor.setPropertyValue(String.valueOf(model.getProjectId()));
				infors.add(infor);
			}
			return infors.toArray(new QueryInfo[0]);
		}
		// The query button adds the project id only in "current project" mode, then always adds
		// brand, factory, spec and name values, even when they are empty.
		if (!searchBrandAll) {
			ProjectInfoDataModel model = getSelectedItem();
			if (model != null) {
				infor = new QueryInfo();
				infor.setPropertyName("projectId");
				infor.setPropertyValue(String.valueOf(model.getProjectId()));
				infors.add(infor);
			}
		}
		infor = new QueryInfo();
		infor.setPropertyName("mateBrand");
		infor.setPropertyValue(txtMateBrand.getText().trim());
		infors.add(infor);
		infor = new QueryInfo();
		infor.setPropertyName("mateFactory");
		infor.setPropertyValue(txtMateFactory.getText().trim());
		infors.add(infor);
		infor = new QueryInfo();
		infor.setPropertyName("mateSpec");
		infor.setPropertyValue(txtMateSpec.getText().trim());
		infors.add(infor);
		infor = new QueryInfo();
		infor.setPropertyName("mateName");
		infor.setPropertyValue(txtMateName.getText());
		infors.add(infor);
		return infors.toArray(new QueryInfo[0]);
	}


	/**
	 * 刷新表格
	 * 
	 * @param dataNPage
	 */
	private void refreshGrid(IResponseDataNPage dataNPage) {
		// A null response resets the page bar to 0 of 0 and empties the grid.
		if (dataNPage == null) {
			pageBarComposite.setCurrentPage(0);
			pageBarComposite.setTotalPage(0);
			gridTreeViewer.setInput(null);
			return;
		}

		// Otherwise the page bar mirrors the page number and total from the response, and the rows
		// come from its data list.
		pageBarComposite.setCurrentPage(dataNPage.getResponsePage()
				.getCurrentPage());
		pageBarComposite.setTotalPage(dataNPage.getResponsePage()
				.getTotalPage());

		java.util.List<BrandDataModel> models = (java.util.List<BrandDataModel>) dataNPage
				.getData();
		gridTreeViewer.setInput(models);
		gridTreeViewer.refresh();
	}

	/**
	 * 设置业务系统服务器地址
	 */
	private void doSetExpandService() {
		ExpandServiceConfigDialog dialog = new ExpandServiceConfigDialog(
				getShell());
		// Cancelling the dialog changes nothing; on OK the service is re-registered and the
		// projects are reloaded.
		int ok = dialog.open();
		if (ok == Window.OK) {
			initService(true);
			synExpandProjects();
		}
	}

	/**
	 * @return 当前选中的项目，无选中时返回null
	 */
	private ProjectInfoDataModel getSelectedItem() {
		// Looks the project up by list index in currentProjects; no selection gives index -1 and
		// thus null.
		if (CollectionUtil.isEmpty(currentProjects)) {
			return null;
		}
		int index = lstPrjs.getSelectionIndex();
		if (index >= 0 && index < currentProjects.size()) {
			return currentProjects.get(index);
		}
		return null;
	}


	/**
	 * @return the gridTreeViewer
	 */
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	/**
	 * @return the grid
	 */
	public Grid getGrid() {
		return grid;
	}

	/**
	 * @param parent
	 * @param txt
	 * @return
	 */
	private HText createText(Composite parent, String txt) {
		HLabel lbl = new HLabel(parent, SWT.NONE);
		lbl.setText(txt);

		HText text = new HText(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}
	
}
