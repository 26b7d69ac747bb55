/*
 * Lets the user create a project from a template: the left pane shows one button per template
 * category, and the right pane holds name, code, area, cost quota and cost level fields above a
 * list of templates. Clicking a category button or changing the cost level reloads the template
 * list and selects its first entry. Selecting a template reads that template's cost quota into the
 * quota combo. okPressed validates the input, rebuilds the shared pdm model through fillPdm and
 * resolves file-name clashes, after which createNewProject builds the Project from that model.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.mole.molemanager.filemanage.PrjInfo;
import com.drametia.mole.molemanager.filemanage.PrjTempletUtil;
import com.drametia.mole.molemanager.filemanage.compsite.CommProjCreateComposite;
import com.drametia.mole.molemanager.filemanage.compsite.ProjectStructureComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.collapsiblebuttons.ButtonListenerAdapter;
import org.eclipse.nebula.widgets.collapsiblebuttons.CollapsibleButtons;
import org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * 类描述：根据模板新建工程
 */

public class ProjectCreateByTempComp extends CommProjCreateComposite {
	/**
	 * Only affects later fillPdm calls; a model already built keeps its old path.
	 */
	public void setInitPath(String initPath){
		this.initPath = initPath;
	}
	
	/**
	 * Starts true and no code in this class changes it.
	 */
	public boolean getInitialStatus(){
		return initialStatus;
	}
	private CollapsibleButtons collapsible;	
	/**
	 * fillPdm treats a name field holding exactly this text as an empty name.
	 */
	final String tiptext = "工程名称为必填项";
	public ProjectDataModel getPdm(){
		// Builds the model lazily on first use; later calls return the last model from fillPdm or
		// the rename dialog, so edits made since then are not reflected.
		if(pdm ==null){
			fillPdm();
		}
		
		return pdm;
	}
	private boolean initialStatus=true;

	// 模板按钮的优先排列顺序
	private static final String[] templets = new String[] {"房屋建筑与装饰工程","安装工程","室外总体工程","海迈模板"};
	// 创建工程路径
	private String initPath;
	/**
	 * createLeftPart stores here the same widget that createTempletBtn keeps in collapsible.
	 */
	private CollapsibleButtons collapsibleButtons;
	private ProjectStructureComposite prjStructureComposite;
	/**
	 * 构造函数.<br>
	 * 
	 * @param parent
	 *            父类组件
	 * @param initPath
	 *            初始化创建工程路径
	 */
	public ProjectCreateByTempComp(Composite parent, String initPath) {
		super(parent);
		this.initPath = initPath;
		setLayout(new FillLayout());
		// Must run before autoLocateCostQuota and setFocus, because the fields they use are
		// created while the body is built.
		createBodyContent(this);
		// 设置默认值,并初始化搜索
		autoLocateCostQuota();
		// 设置默认焦点值
		txtName.setFocus();
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Only the area list is released; the widgets are left to their parent.
		areaList = null;
	}

	/**
	 * 用户点击确定时候的动作
	 * 
	 * @return boolean
	 */
	public boolean okPressed() {
		// The checks run in order (empty name, illegal characters, no template, price files, name
		// clash) and the first one that fails shows a message and returns false.
		if (StringUtil.isStringEmptyOrNull(txtName.getText())) {
			DialogAssistant.openInfomation("请输入工程名称");
			return false;
		}
		// 校验非法字符
		if (!FileUtil.checkFileNameLegality(txtName.getText().trim())) {
			DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
			return false;
		}

		if (prjStructureComposite.getSelectPrjTemplet()==null) {
			DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
			return false;
		}
		//获取pdm
		fillPdm();
		// With no price file chosen, a default name is picked from the quota: a rule file
		// recognised as a 2016 quota gets the 2016 name, a 2017-type quota gets the 2021 name, and
		// any other quota keeps the base default; a chosen file is instead checked for a valid
		// format.
		if (StringUtil.isStringEmptyOrNull(pdm.getMonFileName())) {
			pdm.setMonFileName("六个专业福建省统一基价");
			if(CostQuotaUtil.is16CostQuota(pdm.getRuleFileName())){
				pdm.setMonFileName("福建省2016材机综合单价");
			}else if (CostQuotaUtil.is17CostQuota(pdm.getRuleFileName())) {
				pdm.setMonFileName("福建省2021定额材料综合价");
			}
		} else {
			// 判断信息价文件是否为空
			if (isReportPeriodEmpty(pdm.getMonFileName() + ".zhj",
					SystemPathInfo.getMonthFilePath() + pdm.getMonFileName() + ".zhj")) {
				DialogAssistant.openInfomation("信息价："+"《" +  pdm.getMonFileName() + "》" + "为空的信息价文件，请重新下载。");
				return false;
			}
		}	
		// Unlike the price file, the machine-shift file has no default and is only checked when
		// one is set.
		if (!StringUtil.isStringEmptyOrNull(pdm.getJxtb()) ) {
			// 判断机械台班文件是否为空
			if (isReportPeriodEmpty(pdm.getJxtb()  + ".tbj",
						SystemPathInfo.getMonthFilePath() + pdm.getJxtb() + ".tbj")) {
				DialogAssistant.openInfomation("机械台班："+"《" + pdm.getJxtb()  + "》" + "为空的机械台班文件，请重新下载。");
				return false;
			}
		}
		// 检查文件名称是否存在相同
		if(!checkFileName()){
			// False here also covers the user cancelling the rename dialog.
			return false;
		}
		return true;
	}

	/**
	 * Closes any open DB4O handle on the file before the format check, then returns true for any
	 * file that fails the check, not only an empty one.
	 */
	private boolean isReportPeriodEmpty(String shortMonFileName, String realMonFilePath) {
		PeriodInfoServiceImpl.closeDB4OFile(shortMonFileName);
		return !PeriodInfoServiceImpl.checkMonFileFormat(realMonFilePath);
	}

	/**
	 * 根据模板创建工程
	 * 
	 * @param pdm
	 * @return ProjectHelper
	 */
	public ProjectHelper createNewProject(ProjectDataModel pdm) {	
		// Any failure is printed and the project stays null, so the returned helper may carry a
		// null project.
		ProjectHelper helper = new ProjectHelper(pdm);
		Project project = null;
		try {
			project = createProject(helper);
		} catch (Exception e) {
			e.printStackTrace();
		}
		helper.setProject(project);
		return helper;
	}

	private Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		DocumentDirector doc = new DocumentDirector();
		ProjectDataModel pdm = helper.getCurPrjDataModel();
		// The cost quota is loaded by the rule file name held in the model, then DocumentDirector
		// builds the project from both.
		CostQuota costQuota = helper.getRuleFromFile(pdm.getRuleFileName());
		return doc.createNewProject(pdm, costQuota);
	}

	/**
	 * 填充pdm
	 */
	private void fillPdm() {
		// Each call replaces pdm, so changes made through the rename dialog are lost if this runs
		// again.
		pdm = new ProjectDataModel();
		pdm.setByTemplate(true);
		// 名字
		if (txtName.getText().equals(tiptext)) {
			pdm.setName("");
		} else {
			pdm.setName(txtName.getText().trim());
		}
		// 工程造价属性
		pdm.setCode(txtCode.getText());
		// The name, code and area are read from the inherited input widgets at call time.
		pdm.setCity(cmbCity.getText());
		// 地区
		pdm.setCounty(cmbCounty.getText());
		// 定额文件
		pdm.setRuleFileName(cmbCostQuota.getText());	
		// 信息价月度
		pdm.setDefMonYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		// 创建时间
		pdm.setCreateDate(new Date(System.currentTimeMillis()));
		// 材料数据库
		pdm.setMateDBName(defMateDB);
		// 期刊
		pdm.setSamePeriod(true);

		// 造价类型
		pdm.setUnitCost("单位工程取费".equals(cmbCostLevel.getText()));
		//费用
		pdm.setFxFee(null);
		
		// 文件路径
		File f = new File(SystemPathInfo.getDefaultWorkCatalog());
		// 不为空使用init路径
		if (!StringUtil.isStringEmptyOrNull(initPath)) {
			// A non-empty initPath takes priority over the default work folder, and a trailing
			// backslash is added so the file name can be appended directly.
			pdm.setFilePath(FileUtil.includeTrailingBackslash(initPath));
		} else {
			pdm.setFilePath(FileUtil.includeTrailingBackslash(f.getPath()));
		}
		// 文件名字
		pdm.setFileName(pdm.getName() + FileExtension.FILE_EXTENSION);
	}

	/**
	 * 创建外框
	 * 
	 * @param parent
	 *            父容器
	 * @return Composite
	 */
	private Composite createBodyContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());

		// 创建组件
		HSimpleSashForm sash = new HSimpleSashForm(container, 16640);
		// 创建左边组件
		createLeftPart(sash);

		// 右边组件
		createRightPart(sash);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The left category pane gets 30 parts of the width and the right form gets 70.
		sash.setWeights(new int[] { 30, 70 });
		// Pre-selects the first category and loads its templates; this relies on createRightPart
		// having already created cmbCostLevel and the template list.
		if (collapsibleButtons != null && !CollectionUtil.isEmpty(collapsibleButtons.getItems())) {
			Object obj = collapsibleButtons.getItems().get(0);
			if (obj instanceof CustomButton) {
				CustomButton bt = (CustomButton) obj;
				collapsibleButtons.selectItem(bt);
				upDateProjectList(bt.getText(), cmbCostLevel.getText());
			}
		}
		return container;
	}

	/**
	 * 创建左边的组件-即显示如移动模板之类的
	 */
	protected Composite createLeftPart(Composite parent) {
		Composite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout());
		// Layout data is set here, after creation, because createTempletBtn builds the widget
		// inside this container.
		collapsibleButtons = createTempletBtn(cmpContainer);
		collapsibleButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}
	

	/**
	 * 创建右面的组件-定额文件等
	 */
	protected void createRightPart(Composite container) {
		Composite middle = new Composite(container, SWT.NONE);
		// Seven columns; the template list below spans all of them.
		GridLayout midLayout = new GridLayout(7, false);
		midLayout.marginHeight = 3;
		midLayout.marginWidth = 0;
		middle.setLayout(midLayout);

		createPrjName(middle);
		createPrjCode(middle);
		createPrjArea(middle);
		// An empty label fills one grid cell to align the next row.
		new Label(middle, SWT.NONE);
		createCostQuota(middle);
		createCostType(middle);
		
		// 计价等级改变时刷新模板列表
		cmbCostLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no category selected the list is not reloaded.
				CustomButton bt = collapsible.getSelection();
				if (bt == null) {
					return;
				}
				upDateProjectList(bt.getText(), cmbCostLevel.getText());
			}
		});
		// 设置默认城市和地市
		cmbCity.select(0);
		cmbCounty.select(0);
		// select() does not send a Selection event in SWT, so one is fired by hand so that
		// listeners on the county combo run.
		cmbCounty.notifyListeners(SWT.Selection, new Event());
		// Created after the fields so that it takes the rows below them.
		createStrureComp(middle);
		prjStructureComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 7, 1));
		//双点击-创建工程
		prjStructureComposite.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// Runs only okPressed's checks, which may open the rename dialog; the result is
				// not used here and no project is created.
				okPressed();
			}
		});
		// Runs last because it links widgets that are all created by this point.
		buildKeyEvent();
	}

	protected void createStrureComp(Composite middle) {
		prjStructureComposite = new ProjectStructureComposite(middle);
		// Each template selection updates the cost quota combo through doChangePrjTemp.
		prjStructureComposite.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doChangePrjTemp();
			}
		});
	}
	/**
	 * 创建模版按钮
	 */
	protected CollapsibleButtons createTempletBtn(Composite left) {
		// Orders the categories: preferred names first in array order, then the remaining folders;
		// for example, folders [A, 安装工程, B, 房屋建筑与装饰工程] become [房屋建筑与装饰工程, 安装工程, A, B]. Folders
		// matching preferred names are removed from the returned list as they are moved, so this
		// needs a list that can be modified.
		List<String> templetFile = PrjTempletUtil.getTempletFolderNames();	
		List<String> prjTemplet = new ArrayList<String>();	
		List<String> templetSno=Arrays.asList(templets);
		for (String sno : templetSno) {
			if(templetFile.contains(sno)){
				prjTemplet.add(sno);
				templetFile.remove(sno);
			}
		}	
		prjTemplet.addAll(templetFile);	
		templetFile.clear();
		collapsible = new CollapsibleButtons(left, SWT.NONE);
		collapsible.setLayout(LayOutUtil.createFillGridLayout());
		collapsible.addButtonListener(new ButtonListenerAdapter() {
			@Override
			public void buttonClicked(CustomButton button, MouseEvent e) {
				// The category text and the current cost level together select which templates are
				// listed.
				upDateProjectList(button.getText(), cmbCostLevel.getText());
			}
		});

		CustomButton bt = null;
		for (String templet : prjTemplet) {
			bt = collapsible.addButton(templet, null, null, null);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// Each category button is 37 pixels tall.
			data.heightHint = 37;
			bt.setLayoutData(data);
		}

		GridData toolData = new GridData();
		// A height hint of zero hides the widget's toolbar row.
		toolData.heightHint = 0;
		// /不显示工具条
		collapsible.getToolbarComposite().setLayoutData(toolData);

		return collapsible;
	}

	private String getTempletPath() {
		PrjInfo info = prjStructureComposite.getSelectPrjTemplet();
		if (info != null) {
			// Path is resolved from the template's folder and name.
			return PrjTempletUtil.getTempletPath(info.getFolder(), info.getTemplate());
		}
		// With no template selected the user is told and null is returned.
		DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
		return null;
	}

	/**
	 * 模版类别改变
	 */
	protected void upDateProjectList(String templet, String costType) {
		List<PrjInfo> templetFileNames = PrjTempletUtil.getTempletFileNames(templet, costType);
		// An empty result clears the list and leaves no selection, so the cost quota combo keeps
		// its current state.
		prjStructureComposite.setInput(templetFileNames);
		if(!CollectionUtil.isEmpty(templetFileNames)){
			prjStructureComposite.setSelection(templetFileNames.get(0));
			//引用模板创建工程，指定取费文件
			prjStructureComposite.getGrid().notifyListeners(SWT.Selection,new Event());
		}
		
	}

	/**
	 * 键盘事件
	 * 
	 * @param control
	 * @return KeyAdapter
	 */
	private KeyAdapter addKeyEvent(final Control control) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter moves focus to the given control instead of submitting.
				if (e.character == '\r') {
					control.setFocus();
				}
			}
		};
	}

	/**
	 * 键盘事件
	 */
	private void buildKeyEvent() {
		// 工程名称
		txtName.addKeyListener(addKeyEvent(txtCode));
		// 所在城市
		cmbCity.addKeyListener(addKeyEvent(cmbCounty));
		// 地
		cmbCounty.addKeyListener(addKeyEvent(cmbCostQuota));
		// Focus chain: name to code, city to county, county to quota, quota to level.
		cmbCostQuota.addKeyListener(addKeyEvent(cmbCostLevel));
	}

	/**
	 * 检查文件名称 对于已经存在的文件弹出编辑重命名窗口
	 * 
	 * @return boolean 是否可以继续创建
	 */

	protected boolean checkFileName() {
		// Makes the target folder if it is missing, before the name-clash check.
		File f = new File(pdm.getFilePath());
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
		String newFileName = pdm.getName() + FileExtension.FILE_EXTENSION;
		File newf = new File(f.getPath(), newFileName);
		// An existing file with the same name opens the rename dialog; OK replaces pdm with the
		// dialog's model, and cancel stops creation.
		if (newf.exists() && newf.isFile()) {
			CopyProjectDialog dialog = new CopyProjectDialog(getShell(), pdm, "修改工程信息", "工作区中已存在相同文件名称的工程文件，");
			if (dialog.open() == Dialog.OK) {
				pdm = dialog.getCurPrjDataModel();
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 切换工程模板
	 */
	protected void doChangePrjTemp(){
		GridItem selItem = prjStructureComposite.getSelectGridItem();
		// Returns early when no row is selected or the row does not hold a PrjInfo.
		if(selItem==null){
			return;
		}
		Object selData = selItem.getData();
		if(!(selData instanceof PrjInfo)){
			return;
		}
		PrjInfo prjInfo = (PrjInfo)selData;
		String readCq = PrjTempletUtil.preReadCostQuota(PrjTempletUtil.getTempletPath(prjInfo));
		// Re-enabled first so that a template with no quota, or a quota missing from the list,
		// leaves the combo editable.
		cmbCostQuota.setEnabled(true);
		if(StringUtil.isStringEmptyOrNull(readCq)){
			return;
		}
		int indexOf = cmbCostQuota.indexOf(readCq);
		if(indexOf>=0){
			// A known quota is selected, its listeners are notified by hand, and the combo is then
			// locked so the quota matches the template.
			cmbCostQuota.select(indexOf);
			//引用模板创建工程，指定取费文件
			cmbCostQuota.notifyListeners(SWT.Selection,new Event());
			cmbCostQuota.setEnabled(false);
		}
	}
	public PrjInfo getPrjInfo(){
		// Returns null when no template is selected.
		return prjStructureComposite.getSelectPrjTemplet();
	}
}
