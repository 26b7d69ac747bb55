/*
 * Builds a panel that creates a new project from a template. A left column of category buttons
 * lists template folders, and a right area holds the project fields (name, code, area, cost quota,
 * cost type) above a template grid. Picking a category or a cost level reloads the grid, and
 * picking a template pre-reads its cost quota and locks the quota combo to it. Confirming
 * validates the input, fills the pdm field, imports the template XML into the project field in one
 * progress run and saves it in a second, so fillPdm, readTemplet and saveProject must run in that
 * order.
 */
package com.drametia.mole.molemanager.filemanage.compsite;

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
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.mole.molemanager.filemanage.PrjInfo;
import com.drametia.mole.molemanager.filemanage.PrjTempletUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class ProjCreateByTempComp extends CommProjCreateComposite {

	private Button btnOK;
	private Button btnCancel;

	private ProjectDataModel pdm;

	private Project project;

	/**
	 * Set in createTempletBtn; createLeftPart stores the same returned instance in
	 * collapsibleButtons, so both fields point at one widget unless createTempletBtn is
	 * overridden.
	 */
	private CollapsibleButtons collapsible;
	/**
	 * fillPdm treats a name equal to this text as an empty name.
	 */
	final String tiptext = "工程名称为必填项";
	private boolean initialStatus = true;

	/**
	 * Preferred display order of template folders: matching folders come first in this order, and
	 * the remaining folders follow.
	 */
	private static final String[] templets = new String[] { "房屋建筑与装饰工程", "安装工程", "室外总体工程", "海迈模板" };
	/**
	 * Target directory for the new project file; when null or empty, fillPdm falls back to the
	 * default work catalog.
	 */
	private String initPath;

	private CollapsibleButtons collapsibleButtons;

	private ProjectStructureComposite prjStructureComposite;

	public void setInitPath(String initPath) {
		this.initPath = initPath;
	}

	public boolean getInitialStatus() {
		return this.initialStatus;
	}

	public ProjectDataModel getPdm() {
		return pdm;
	}

	public void setPdm(ProjectDataModel pdm) {
		this.pdm = pdm;
	}

	/**
	 * initPath is stored before the body is built, and the widgets must exist before the inherited
	 * autoLocateCostQuota runs and focus goes to the name field.
	 */
	public ProjCreateByTempComp(Composite parent, String initPath) {
		super(parent);
		this.initPath = initPath;
		setLayout(new FillLayout());
		createBodyContent(this);
		autoLocateCostQuota();
		txtName.setFocus();
	}

	/**
	 * Drops the inherited area list.
	 */
	public void close() {
		areaList = null;
	}

	/**
	 * Each check that fails shows a message and returns before anything is created; checkFileName
	 * comes last because it needs the file path and name that fillPdm sets.
	 */
	protected void okPressed() {
		if (StringUtil.isStringEmptyOrNull(txtName.getText())) {
			DialogAssistant.openInfomation("请输入工程名称");
			return;
		}
		if (!FileUtil.checkFileNameLegality(txtName.getText().trim())) {
			DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
			return;
		}
		// 检查模板
		if (prjStructureComposite.getSelectPrjTemplet() == null) {
			DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
			return;
		}
		fillPdm();
		// With no price file chosen, a default name is picked by quota type: one name for 2016
		// quotas, another for 2017 quotas, and the unified base otherwise. A chosen file is
		// instead checked for a valid format.
		if (StringUtil.isStringEmptyOrNull(pdm.getMonFileName())) {
			pdm.setMonFileName("六个专业福建省统一基价");
			if (CostQuotaUtil.is16CostQuota(pdm.getRuleFileName()))
				pdm.setMonFileName("福建省2016材机综合单价");
			else if (CostQuotaUtil.is17CostQuota(pdm.getRuleFileName()))
				pdm.setMonFileName("福建省2021定额材料综合价");
		} else {
			if (isReportPeriodEmpty(pdm.getMonFileName() + ".zhj",
					SystemPathInfo.getMonthFilePath() + pdm.getMonFileName() + ".zhj")) {
				DialogAssistant.openInfomation("信息价：《" + pdm.getMonFileName() + "》为空的信息价文件，请重新下载。");
				return;
			}
		}
		if (!StringUtil.isStringEmptyOrNull(pdm.getJxtb())) {
			if (isReportPeriodEmpty(pdm.getJxtb() + ".tbj", SystemPathInfo.getMonthFilePath() + pdm.getJxtb() + ".tbj")) {
				DialogAssistant.openInfomation("机械台班：《" + pdm.getJxtb() + "》为空的机械台班文件，请重新下载。");
				return;
			}
		}
		if (!checkFileName()) {
			return;
		}

		// Both runs append to the same builder; the second run only starts when it is still empty,
		// so any text after it comes from saveProject.
		ProgressDialog progress = new ProgressDialog(getShell(), "创建工程中");
		StringBuilder sb = new StringBuilder();
		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("正在创建工程……");
					try {
						readTemplet();
					} catch (IOException e) {
						e.printStackTrace();
						sb.append("读取工程文件失败");
					} catch (BusinessException e) {
						e.printStackTrace();
						sb.append(e.getMessage());
					}
				}
			});
			// An import error stops here, so no file is saved.
			if (sb.toString().length() > 0) {
				DialogAssistant.openError(sb.toString());
				return;
			}
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("正在保存工程文件……");
					try {
						saveProject();
					} catch (BusinessException e) {
						e.printStackTrace();
						sb.append(e.getMessage());
					}
				}
			});
			if (sb.toString().length() > 0) {
				DialogAssistant.openError(sb.toString());
				return;
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		// Reached only after both import and save finish without a message.
		doOkPress();
	}

	/**
	 * Empty hook for subclasses, called after a successful creation.
	 */
	protected void doOkPress() {
		
	}

	/**
	 * Closes any open DB4O handle on the short name before checking the full path. Returns true
	 * when the format check fails.
	 */
	private boolean isReportPeriodEmpty(String fileName, String fullName) {
		PeriodInfoServiceImpl.closeDB4OFile(fileName);
		return !PeriodInfoServiceImpl.checkMonFileFormat(fullName);
	}

	/**
	 * 使用PDM对象创建ProjectHelper对象
	 * 
	 * @param pdm 工程总体信息
	 * @return 创建的ProjectHelper对象
	 */
	public ProjectHelper createNewProject(ProjectDataModel pdm) {
		// Exceptions during creation are printed and swallowed, so the returned helper may hold a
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
		// The cost quota is loaded by the rule file name set in the model, then both are handed to
		// the builder.
		CostQuota costQuota = helper.getRuleFromFile(pdm.getRuleFileName());
		return doc.createNewProject(pdm, costQuota);
	}

	private void fillPdm() {
		// A fresh model is built on each call, so values from an earlier attempt never carry over.
		pdm = new ProjectDataModel();
		pdm.setByTemplate(true);
		if (txtName.getText().equals(tiptext)) {
			pdm.setName("");
		} else {
			pdm.setName(txtName.getText().trim());
		}
		
		pdm.setCode(txtCode.getText());
		pdm.setCity(cmbCity.getText());
		pdm.setCounty(cmbCounty.getText());
		pdm.setRuleFileName(cmbCostQuota.getText());
		// The default price year is the current calendar year as text, e.g. "2024" when run in
		// that year.
		pdm.setDefMonYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		pdm.setCreateDate(new Date(System.currentTimeMillis()));
		pdm.setMateDBName(defMateDB);
		pdm.setSamePeriod(true);
		// The unit-cost flag is true only when the cost level text matches exactly.
		pdm.setUnitCost("单位工程取费".equals(cmbCostLevel.getText()));
		pdm.setFxFee(null);
		
		
		// Example: with initPath empty and a name of "A", the path is the default work catalog
		// plus a trailing backslash, and the file name is "A" plus FILE_EXTENSION.
		File f = new File(SystemPathInfo.getDefaultWorkCatalog());
		if (!StringUtil.isStringEmptyOrNull(initPath)) {
			pdm.setFilePath(FileUtil.includeTrailingBackslash(initPath));
		} else {
			pdm.setFilePath(FileUtil.includeTrailingBackslash(f.getPath()));
		}
		pdm.setFileName(pdm.getName() + FileExtension.FILE_EXTENSION);
	}

	/**
	 * The helper is registered with the manager only while the project is initialised and the
	 * template XML is imported, in the fixed XML2017_v1_2 format. The name is set after import so
	 * the user's name replaces the template's.
	 */
	private Project readTemplet() throws IOException, BusinessException {
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		project = helper.initProject(false);
		ConvertConfig config = new ConvertConfig();
		config.setXmlType(XML_TYPE.XML2017_v1_2);
		BidUtil.readFromXML(project, getTempletPath(), config);
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		project.setName(pdm.getName());
		return project;
	}

	/**
	 * The first category is selected only after both sash parts exist, because loading its
	 * templates needs the template grid and the cost-level combo from the right part.
	 */
	private Composite createBodyContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());

		HSimpleSashForm sash = new HSimpleSashForm(container, SWT.HORIZONTAL | SWT.LEFT);
		createLeftPart(sash);
		createRightPart(sash);

		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		sash.setWeights(new int[] { 30, 70 });

		// With no category buttons, nothing is selected and the grid stays empty.
		if (collapsibleButtons == null || CollectionUtil.isEmpty(collapsibleButtons.getItems()))
			;
		else {
			Object obj = collapsibleButtons.getItems().get(0);
			if (obj instanceof CustomButton) {
				CustomButton bt = (CustomButton) obj;
				collapsibleButtons.selectItem(bt);
				upDateProjectList(bt.getText(), cmbCostLevel.getText());
			}
		}

		Label lblSperator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSperator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite cmpButton = createCurButtonBar(container);
		cmpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return container;
	}

	protected Composite createLeftPart(Composite parent) {
		Composite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout());

		// 分组模板
		collapsibleButtons = createTempletBtn(cmpContainer);
		collapsibleButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return cmpContainer;
	}

	/**
	 * Fields are laid out on a 7-column grid; the bare label fills one cell so the quota fields
	 * start on the intended column.
	 */
	protected void createRightPart(Composite container) {

		Composite middle = new Composite(container, SWT.NONE);
		GridLayout midLayout = new GridLayout(7, false);
		midLayout.marginHeight = 3;
		midLayout.marginWidth = 0;
		middle.setLayout(midLayout);

		createPrjName(middle);
		createPrjCode(middle);
		createPrjArea(middle);
		new Label(middle, SWT.NONE);
		createCostQuota(middle);
		createCostType(middle);

		cmbCostLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A cost-level change reloads templates for the category selected at that moment,
				// and does nothing when no category is selected.
				CustomButton bt = collapsible.getSelection();
				if (bt == null)
					return;
				upDateProjectList(bt.getText(), cmbCostLevel.getText());
			}
		});
		// Selecting the first city and county and firing a Selection event on the county lets its
		// inherited listeners fill dependent fields before the grid is built.
		cmbCity.select(0);
		cmbCounty.select(0);
		cmbCounty.notifyListeners(SWT.Selection, new Event());
		createStrureComp(middle);
		prjStructureComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		// A double-click on the template grid acts like the OK button.
		prjStructureComposite.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				okPressed();
			}
		});
		buildKeyEvent();
	}

	/**
	 * Each template selection runs doChangePrjTemp so the quota combo follows the chosen template.
	 */
	protected void createStrureComp(Composite middle) {
		prjStructureComposite = new ProjectStructureComposite(middle);
		prjStructureComposite.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 工程模板切换
				doChangePrjTemp();
			}

		});
	}

	/**
	 * The order is built by moving preferred names out of the folder list. For example, folders
	 * [X, 安装工程, Y, 房屋建筑与装饰工程] become [房屋建筑与装饰工程, 安装工程, X, Y]. The list returned by PrjTempletUtil
	 * is modified and cleared here.
	 */
	protected CollapsibleButtons createTempletBtn(Composite left) {
		List<String> templetFile = PrjTempletUtil.getTempletFolderNames();
		List<String> prjTemplet = new ArrayList<String>();

		List<String> templetSno = Arrays.asList(templets);
		for (String sno : templetSno) {
			if (templetFile.contains(sno)) {
				prjTemplet.add(sno);
				templetFile.remove(sno);
			}
		}
		prjTemplet.addAll(templetFile);
		templetFile.clear();

		collapsible = new CollapsibleButtons(left, SWT.NONE);
		collapsible.setLayout(LayOutUtil.createFillGridLayout());
		collapsible.addButtonListener(new ButtonListenerAdapter() {
			public void buttonClicked(CustomButton button, MouseEvent e) {
				upDateProjectList(button.getText(), cmbCostLevel.getText());
			}
		});

		for (String templet : prjTemplet) {
			CustomButton bt = collapsible.addButton(templet, null, null, null);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = 37;
			bt.setLayoutData(data);
		}

		// A zero height hint keeps the collapsible toolbar from taking any space.
		GridData toolData = new GridData();
		toolData.heightHint = 0;
		collapsible.getToolbarComposite().setLayoutData(toolData);
		return collapsible;
	}

	/**
	 * When no template is selected, shows the message and returns null; okPressed checks the
	 * selection before the import reaches this method.
	 */
	private String getTempletPath() {
		PrjInfo info = prjStructureComposite.getSelectPrjTemplet();
		if (info != null)
			return PrjTempletUtil.getTempletPath(info.getFolder(), info.getTemplate());
		// 检查模板
		DialogAssistant.openInfomation("工程模板为必选，请在列表中选择工程模版。");
		return null;
	}

	/**
	 * The input is set even when the list is empty, so the grid is cleared. Otherwise the first
	 * template is selected and a Selection event is fired on the grid, so listeners react as if
	 * the user had picked it.
	 */
	protected void upDateProjectList(String templet, String costType) {

		List<PrjInfo> templetFileNames = PrjTempletUtil.getTempletFileNames(templet, costType);

		prjStructureComposite.setInput(templetFileNames);
		if (CollectionUtil.isEmpty(templetFileNames)) {
			return;
		}
		prjStructureComposite.setSelection(templetFileNames.get(0));
		prjStructureComposite.getGrid().notifyListeners(SWT.Selection, new Event());

	}

	/**
	 * OK grabs the spare width and aligns to its end, so both buttons sit together at the right.
	 */
	private Composite createCurButtonBar(Composite parent) {
		Composite compButtonBar = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		compButtonBar.setLayout(gridLayout);

		btnOK = new Button(compButtonBar, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		});
		btnOK.setText(" 新  建 ");
		btnOK.setImage(ShareIcons.getIcons("正确.png"));
		btnOK.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));

		btnCancel = new Button(compButtonBar, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});
		btnCancel.setText(" 取  消 ");
		btnCancel.setImage(ShareIcons.getIcons("cancel.png"));

		return compButtonBar;
	}

	/**
	 * Empty hook for subclasses, called by the cancel button.
	 */
	protected void cancelPressed() {
		
	}

	/**
	 * Enter (SWT.CR) moves focus to the given control; buildKeyEvent chains name to code, and city
	 * to county to quota to cost level.
	 */
	private KeyAdapter addKeyEvent(final Control control) {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.CR) {
					control.setFocus();
				}
			}
		};
	}

	private void buildKeyEvent() {
		txtName.addKeyListener(addKeyEvent(txtCode));
		cmbCity.addKeyListener(addKeyEvent(cmbCounty));
		cmbCounty.addKeyListener(addKeyEvent(cmbCostQuota));
		cmbCostQuota.addKeyListener(addKeyEvent(cmbCostLevel));
	}

	/**
	 * Attaches the project imported by readTemplet, so it must follow readTemplet. An IOException
	 * becomes a BusinessException with a fixed message, and the helper is removed from the manager
	 * after a successful save.
	 */
	protected void saveProject() throws BusinessException {
		ProjectHelper ph = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(ph);
		ph.setProject(project);
		try {
			ph.save(false);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BusinessException("保存工程文件出错，创建工程失败");
		} catch (BusinessException e) {
			e.printStackTrace();
			throw e;
		}
		ProjectHelperManager.getInstance().removeProjectHelper(ph);
	}

	@SuppressWarnings("deprecation")
	protected boolean checkFileName() {
		File f = new File(pdm.getFilePath());
		if (!f.exists() || !f.isDirectory())
			f.mkdirs();

		
		String newFileName = pdm.getName() + FileExtension.FILE_EXTENSION;
		File newf = new File(f.getPath(), newFileName);

		if (newf.exists() && newf.isFile()) {
			// 工作区中已存在相同名称的工程文件
			CopyProjectDialog dialog = new CopyProjectDialog(getShell(), pdm, "修改工程信息", "工作区中已存在相同文件名称的工程文件，");
			if (dialog.open() == Dialog.OK) {
				pdm = dialog.getCurPrjDataModel();
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The combo is re-enabled on each change. When the template's quota name is found among the
	 * combo items, it is selected and a Selection event is fired so dependent widgets update, then
	 * the combo is disabled to keep that quota. An empty or unknown name leaves the combo
	 * editable.
	 */
	protected void doChangePrjTemp() {
		// 切换了工程模板
		// 预先读取模板的定额库，自动定位
		GridItem selItem = prjStructureComposite.getSelectGridItem();
		if (selItem == null)
			return;
		Object selData = selItem.getData();
		if (!(selData instanceof PrjInfo))
			return;
		PrjInfo prjInfo = (PrjInfo) selData;
		String readCq = PrjTempletUtil.preReadCostQuota(PrjTempletUtil.getTempletPath(prjInfo));
		cmbCostQuota.setEnabled(true);
		if (StringUtil.isStringEmptyOrNull(readCq)) {
			return;
		}
		int indexOf = cmbCostQuota.indexOf(readCq);
		if (indexOf >= 0) {
			cmbCostQuota.select(indexOf);
			cmbCostQuota.notifyListeners(SWT.Selection, new Event());
			cmbCostQuota.setEnabled(false);
		}

	}

}
