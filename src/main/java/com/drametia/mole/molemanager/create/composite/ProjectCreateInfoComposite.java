/*
 * Hosts the body of a new-project wizard page. It has a check button that turns on import mode, a
 * file selector, an Excel parse-type panel, and a StackLayout area. The top control of that area
 * is either the plain project form or an import panel chosen by the selected file's extension.
 * changeTopControl builds the matching panel through checkComposite, stores a CreateTYPE on the
 * page and shows the panel. canComplete, getPdm and doingImport all branch on that stored
 * CreateTYPE, so changeTopControl must run for the current path before they do. Extensions other
 * than the built-in XML, Excel, ZB and EQD kinds are served by factories that are read from the
 * Eclipse extension registry when the stack area is built.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.eqd.util.ValidateInfo;
import com.drametia.mole.molemanager.create.dialog.CreateTYPE;
import com.drametia.mole.molemanager.create.dialog.NewProjectInfoWizardPage;
import com.drametia.mole.molemanager.create.dialog.NewProjectWizard;
import com.drametia.mole.molemanager.importproject.ImportParmModel;
import com.drametia.mole.molemanager.util.CreateProjectOperation;
import com.drametia.mole.molemanager.util.ImportEqdCreateProjectOperation;
import com.drametia.mole.molemanager.util.ImportProjectExcelUtil;
import com.drametia.mole.molemanager.util.ImportProjectXMLUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class ProjectCreateInfoComposite extends HComposite {
	/**
	 * Extension point queried once in readExtendComposite; each contribution is read for its
	 * class, exts and name attributes.
	 */
	private String EXTEND_CREATOR_EXTENSION_POINT_ID = "com.drametia.mole.create.import.compositeFactory";
	private NewProjectInfoWizardPage infoWizardPage;
	private String initPath;
	/**
	 * Shared operation used only by the ZB import; the EQD import creates a fresh operation on
	 * each call.
	 */
	private CreateProjectOperation operation = new CreateProjectOperation();
	private HComposite stackCom;
	private StackLayout infostackLayout;
	private ProjectCreateComposite projectCreateComposite;
	private ImportXMLComposite importXMLComposite;
	private ImportCXXMLComposite importCXXMLComposite;
	private ImportExcelComposite importExcelComposite;
	private ImportZBComposite importZBComposite;
	private ImportEQDComposite importEQDComposite;
	/**
	 * Keys are the single entries of each contribution's semicolon-separated exts attribute. The
	 * map stays null when there are no contributions, and getExtensionFactory tolerates that.
	 */
	private Map<String, ICreateImportExtensionFactory> extension2FactoryMap;
	private HButton checkBtn;
	private SelectFileComposite selectFileComposite;
	private ProjectTypeComposite typeComposite;
	/**
	 * Starts true and is changed only by setXMLComposite, so until an existing XML file has been
	 * examined, the XML branches use importXMLComposite.
	 */
	private boolean isDrametiaXML = true;

	public ProjectCreateInfoComposite(Composite parent, int style, NewProjectInfoWizardPage infoWizardPage, String initPath) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().extendedMargins(5, 0, 20, 0).spacing(0, 2).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.infoWizardPage = infoWizardPage;
		this.initPath = initPath;
		// Must run after both fields are set, because SelectFileComposite receives infoWizardPage
		// and ProjectCreateComposite receives initPath during construction.
		createContentArea();
	}

	private void createContentArea() {
		// Children are added in grid order: check button, file selector, type panel, then the
		// stack area, which grabs the remaining space.
		checkBtn = WidgetFactory.createCheckButton(this, "导入招标、算量、BIM等格式文件新建工程", doCheckListener());
		// 文件选择
		selectFileComposite = new SelectFileComposite(this, SWT.NONE, infoWizardPage);
		// excel解析类型
		typeComposite = new ProjectTypeComposite(this, SWT.NONE) {

			@Override
			protected void changeExcel(boolean isDrametia) {
				super.changeExcel(isDrametia);
				// After super records the choice, the Excel import panel is switched to the same
				// parse mode.
				importExcelComposite.setDrametia(isDrametia);
			}

		};
		// Must follow creation of selectFileComposite, because readExtendComposite registers
		// contributed file types on it through addExtend. updateMessage then runs with those types
		// already added.
		createStackArea();
		selectFileComposite.updateMessage();
	}


	public boolean isImportFileCreate() {
		return checkBtn.getSelection();
	}

	protected SelectionListener doCheckListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = checkBtn.getSelection();
				// Unchecking clears and locks the selector, returns the stack to the plain project
				// form, and hides the Excel type panel by passing an empty path.
				if (!selection) {
					selectFileComposite.getPathText().setText("");
					selectFileComposite.getPathText().setEditable(false);
					selectFileComposite.getBrowserBtn().setEnabled(false);
					infostackLayout.topControl = projectCreateComposite;
					stackCom.layout();
					typeComposite.doChangeComposite("");
					return;
				}
				// Checking only unlocks the selector; the panel switch waits until a path reaches
				// changeTopControl.
				selectFileComposite.getBrowserBtn().setEnabled(true);
				selectFileComposite.getPathText().setEditable(true);
			}
		};
	}

	private void createStackArea() {
		stackCom = new HComposite(this, SWT.NONE);
		infostackLayout = new StackLayout();
		stackCom.setLayout(infostackLayout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(stackCom);

		// Created before any contributed composites and made the initial top control below.
		projectCreateComposite = new ProjectCreateComposite(stackCom, initPath);

		readExtendComposite();

		infostackLayout.topControl = projectCreateComposite;
	}

	/**
	 * Creates the stack child for the path's kind on first need without showing it. Matching
	 * ignores case because the path is lowercased first. Both XML panels are built because file
	 * content, examined later in setXMLComposite, decides which one is shown.
	 */
	private void checkComposite(String path) {
		if (!StringUtil.isEmpty(path)) {
			path = path.toLowerCase();
		}
		if ((path.endsWith(NewProjectWizard.XML))) {
			if (importXMLComposite == null)
				importXMLComposite = new ImportXMLComposite(stackCom, null, SWT.NONE);
			if (importCXXMLComposite == null)
				importCXXMLComposite = new ImportCXXMLComposite(stackCom, null, SWT.NONE);
			return;
		}
		if ((path.endsWith(NewProjectWizard.EXCEL)) || (path.endsWith(NewProjectWizard.EXCELX))) {
			importExcelComposite = new ImportExcelComposite(stackCom, SWT.NONE, null);
			return;
		}
		if (path.endsWith(NewProjectWizard.ZB)) {
			if (importZBComposite == null) {
				importZBComposite = new ImportZBComposite(stackCom, null, SWT.NONE);
			}
			return;
		}
		if (path.endsWith(FileExtension.EQDFILE_EXTENSION)) {
			if (importEQDComposite == null) {
				importEQDComposite = new ImportEQDComposite(stackCom, SWT.NONE);
			}
			return;
		}
		// 其他格式
		String ext = FileUtil.getFileExtension(new File(path));
		ICreateImportExtensionFactory extensionFactory = getExtensionFactory(ext);
		if (extensionFactory != null) {
			Composite composite = extensionFactory.getComposite(ext);
			if (composite == null) {
				extensionFactory.createComposite(ext, stackCom);
			}
		}
	}

	/**
	 * Each contribution that has both class and exts is registered with the file selector before
	 * its class is instantiated. Only an instance of ICreateImportExtensionFactory is mapped, to
	 * every non-empty extension. Example: exts "abc;;def" maps "abc" and "def" to one factory. A
	 * later contribution that lists the same extension replaces the earlier mapping.
	 */
	private void readExtendComposite() {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] conElements = extensionRegistry.getConfigurationElementsFor(EXTEND_CREATOR_EXTENSION_POINT_ID);
		if (CollectionUtil.isEmpty(conElements)) {
			return;
		}

		if (CollectionUtil.isEmpty(conElements)) {
			return;
		}
		this.extension2FactoryMap = new HashMap<String, ICreateImportExtensionFactory>();
		for (IConfigurationElement configurationElement : conElements) {
			String priCls = configurationElement.getAttribute("class");
			String exts = configurationElement.getAttribute("exts");
			String name = configurationElement.getAttribute("name");
			if (StringUtil.isStringEmptyOrNull(priCls) || StringUtil.isEmpty(exts)) {
				continue;
			}
			selectFileComposite.addExtend(name, exts);
			try {
				Object compClass = configurationElement.createExecutableExtension("class");
				if (compClass instanceof ICreateImportExtensionFactory) {
					ICreateImportExtensionFactory extensionFactory = (ICreateImportExtensionFactory) compClass;
					String[] split = exts.split(";");
					for (String ext : split) {
						if (StringUtil.isEmpty(ext)) {
							continue;
						}
						extension2FactoryMap.put(ext, extensionFactory);
					}
				}
			} catch (CoreException e) {
				// The failing contribution is skipped after printing the trace, and the loop
				// continues with the next one.
				e.printStackTrace();
			}
		}

	}

	/**
	 * checkComposite runs first so that the panel chosen below exists. The lowercased path drives
	 * extension matching, while filePath keeps the original case for the panels.
	 */
	public void changeTopControl(String path) {
		// 确认好文件类型,初始化页面
		checkComposite(path);
		String filePath = path;
		if (!StringUtil.isEmpty(path)) {
			path = path.toLowerCase();
		}
		String ext = FileUtil.getFileExtension(new File(path));
		ICreateImportExtensionFactory extensionFactory = getExtensionFactory(ext);
		// Built-in kinds are tested before the factory, so they win over a contribution that
		// registers the same extension.
		if ((path.endsWith(NewProjectWizard.XML))) {
			infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT_XML);
			// For XML the panel is chosen by file content inside setXMLComposite, not by extension
			// alone.
			setXMLComposite(filePath);
		} else if ((path.endsWith(NewProjectWizard.EXCEL)) || (path.endsWith(NewProjectWizard.EXCELX))) {
			infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT_EXCEL);
			infostackLayout.topControl = importExcelComposite;
			importExcelComposite.setFilePath(filePath, typeComposite.isDrametiaExcel());
		} else if (path.endsWith(NewProjectWizard.ZB)) {
			infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT_ZB);
			infostackLayout.topControl = importZBComposite;
			importZBComposite.setFilePath(filePath);
		} else if (path.endsWith(FileExtension.EQDFILE_EXTENSION)) {
			infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT_EQD);
			infostackLayout.topControl = importEQDComposite;
			importEQDComposite.setFilePath(filePath);
		} else if (extensionFactory != null) {
			infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT_EXTEND);
			Composite composite = extensionFactory.getComposite(ext);
			// When the factory has no composite, the type becomes CREATE_IMPORT_EXTEND but the
			// previous top control stays.
			if (composite != null) {
				infostackLayout.topControl = composite;
				extensionFactory.setFilePath(ext, filePath);
			}
		} else {

			// An empty path returns to plain creation; a non-empty unrecognised path is marked
			// CREATE_IMPORT without changing the top control.
			if (StringUtil.isEmpty(path)) {
				infoWizardPage.setCreateType(CreateTYPE.CREATE_PROJ);
				infostackLayout.topControl = projectCreateComposite;
				typeComposite.doChangeComposite("");
			} else {
				infoWizardPage.setCreateType(CreateTYPE.CREATE_IMPORT);
			}
		}
		// Runs on every branch, so the Excel type panel is visible only for Excel paths.
		typeComposite.doChangeComposite(path);

		// Needed for StackLayout to display the newly assigned top control.
		stackCom.layout();
	}

	/**
	 * Returns null when no contributions were loaded or the extension is unmapped. Lookup is an
	 * exact string match, so callers pass the extension of a lowercased path.
	 */
	public ICreateImportExtensionFactory getExtensionFactory(String ext) {
		if ((!CollectionUtil.isMapEmpty(extension2FactoryMap)) && extension2FactoryMap.containsKey(ext))
			return extension2FactoryMap.get(ext);
		return null;
	}

	private void setXMLComposite(String filePath) {
		// For a missing file, neither the top control nor isDrametiaXML changes.
		if (!FileUtil.fileExist(filePath))
			return;
		// The result chooses the panel and sets isDrametiaXML, which importXMLProject, getPdm and
		// canComplete later read.
		if (ImportProjectXMLUtil.isFJXMLFormat(filePath)) {
			isDrametiaXML = true;
			infostackLayout.topControl = importXMLComposite;
			importXMLComposite.setFilePath(filePath);
		} else {
			isDrametiaXML = false;
			infostackLayout.topControl = importCXXMLComposite;
			importCXXMLComposite.setFilePath(filePath);
		}
	}

	public boolean isDrametiaExcel() {
		return typeComposite.isDrametiaExcel();
	}

	public boolean isDrametiaXML() {
		return isDrametiaXML;
	}

	/**
	 * Runs the import for the CreateTYPE left by the last changeTopControl, reading the path from
	 * the selector again. CREATE_PROJ, CREATE_IMPORT and an extension without a factory all return
	 * false.
	 */
	public boolean doingImport() {
		String filePath = getTxtFilePath();
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_XML) {
			return importXMLProject(filePath);
		}

		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXCEL) {
			return importExcelProject(filePath);

		}
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_ZB) {
			return importZBProject(filePath);
		}
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EQD) {
			return importEQDProject(filePath);
		}
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXTEND) {
			// The extension is derived the same way as in changeTopControl so that the same
			// factory is found.
			String ext = FileUtil.getFileExtension(new File(filePath.toLowerCase()));
			ICreateImportExtensionFactory extensionFactory = getExtensionFactory(ext);
			if (extensionFactory == null)
				return false;
			return extensionFactory.importProject(ext, getPdm());
		}
		return false;
	}

	/**
	 * Fills an ImportParmModel from the EQD panel's options and passes it with the project model
	 * to ImportEqdCreateProjectOperation.
	 */
	private boolean importEQDProject(String filePath) {
		ProjectDataModel pdm = getPdm();
		ImportParmModel importParmModel = new ImportParmModel();
		importParmModel.setContainer(infoWizardPage.getWizard().getContainer());
		// Fixed default, replaced only when the panel supplies ValidateInfo.
		String fileVerTemp = "1.01.0007";
		ValidateInfo validateInfo = importEQDComposite.getValidateInfo();
		if (validateInfo != null) {
			fileVerTemp = validateInfo.getFilever();
		}
		importParmModel.setFilePath(filePath);
		importParmModel.setFileVerTemp(fileVerTemp);
		importParmModel.setLockRefQuotaQty(importEQDComposite.isLockRefQuotaQty());
		importParmModel.setPS(importEQDComposite.isPS());
		ImportEqdCreateProjectOperation operation = new ImportEqdCreateProjectOperation();
		return operation.importEqdByXstream(pdm, importParmModel);
	}

	private boolean importZBProject(String filePath) {
		ProjectDataModel pdm = getPdm();
		// The panel must create the project first; the shared operation then imports the file with
		// the panel's config.
		if (!importZBComposite.createNewProject(pdm)) {
			return false;
		}
		return operation.importZBFile(pdm, filePath, importZBComposite.getConfig());
	}

	private boolean importExcelProject(String filePath) {
		// The workbook is read before any project is created, so an unreadable file fails without
		// creating one.
		Workbook book = ImportProjectExcelUtil.readExcelWithInfo(filePath);
		if (book == null)
			return false;
		ProjectDataModel pdm = getPdm();
		if (!importExcelComposite.createNewProject(pdm)) {
			return false;
		}
		ImportParmModel importParmModel = new ImportParmModel();
		importParmModel.setAutoListingCode(importExcelComposite.isAutoListingCode());
		importParmModel.setCaptionType(importExcelComposite.isCaptionType());
		importParmModel.setImportCtrl(importExcelComposite.isCtrl());
		importParmModel.setFilePath(filePath);
		// The parse mode comes from the type panel's radio choice.
		return ImportProjectExcelUtil.importExcelToPdm(pdm, typeComposite.isDrametiaExcel(), book, importParmModel);
	}

	private boolean importXMLProject(String filePath) {
		ProjectDataModel pdm = getPdm();
		// The branch must match the panel shown by setXMLComposite; the first panel passes more
		// options than the second.
		if (isDrametiaXML) {
			if (!importXMLComposite.createNewProject(pdm)) {
				return false;
			}
			ImportParmModel importParmModel = new ImportParmModel();
			importParmModel.setAutoListingCode(importXMLComposite.isAutoListingCode());
			importParmModel.setImportCtrl(importXMLComposite.isImportCtrlPrice());
			importParmModel.setVersion(importXMLComposite.getVersion());
			importParmModel.setWjmc(importXMLComposite.getWjmc());
			importParmModel.setFilePath(filePath);
			importParmModel.setApplyQuota(importXMLComposite.isApplyQuota());
			importParmModel.setBzlb(importXMLComposite.getFileBZLB());
			importParmModel.setImportZBPolicys(importXMLComposite.isImportZBPolicys());
			return ImportProjectXMLUtil.importXMLToPdm(importParmModel, pdm);
		} else {
			if (!importCXXMLComposite.createNewProject(pdm)) {
				return false;
			}
			ImportParmModel importParmModel = new ImportParmModel();
			importParmModel.setAutoListingCode(importCXXMLComposite.isAutoListingCode());
			importParmModel.setImportCtrl(importCXXMLComposite.isImportCtrlPrice());
			importParmModel.setFilePath(filePath);
			return ImportProjectXMLUtil.importCXXMLFile(pdm, importParmModel);
		}

	}

	/**
	 * Plain creation returns the form's model as is. Import types take the model from the active
	 * panel or factory, then stamp it with initPath and the current time. Any other type, a
	 * missing factory or a null model yields null.
	 */
	public ProjectDataModel getPdm() {
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_PROJ) {
			return projectCreateComposite.getPdm();
		}
		ProjectDataModel pdm = null;
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_XML) {
			if (isDrametiaXML()) {
				pdm = importXMLComposite.getPdm();
			} else {
				pdm = importCXXMLComposite.fillPdm();
			}

		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXCEL) {
			pdm = importExcelComposite.getPdm();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_ZB) {
			pdm = importZBComposite.getPdm();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EQD) {
			pdm = importEQDComposite.getPdm();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXTEND) {
			String ext = FileUtil.getFileExtension(new File(getTxtFilePath().toLowerCase()));
			ICreateImportExtensionFactory extensionFactory = getExtensionFactory(ext);
			if (extensionFactory == null) {
				return pdm;
			}
			pdm = extensionFactory.getPdm(ext);
		}
		if (pdm == null) {
			return null;
		}
		pdm.setFilePath(initPath);
		pdm.setCreateDate(new Date(System.currentTimeMillis()));
		return pdm;
	}

	private String getTxtFilePath() {
		return selectFileComposite.getTxtFilePath();
	}

	/**
	 * Plain creation delegates to the form's okPressed. Every other type first requires the
	 * selected file to exist, showing a message and returning false if it does not, and then asks
	 * the active panel or factory. A type with no branch here, such as CREATE_IMPORT, passes once
	 * the file exists.
	 */
	public boolean canComplete() {
		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_PROJ) {
			return projectCreateComposite.okPressed();
		}

		if (!FileUtil.fileExist(getTxtFilePath())) {
			DialogAssistant.openInfomation("导入的文件不存在，请重新选择！");
			return false;
		}

		if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_XML) {
			if (isDrametiaXML) {
				return importXMLComposite.canComplete();
			} else {
				return importCXXMLComposite.canComplete();
			}
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXCEL) {
			return importExcelComposite.canComplete();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_ZB) {
			return importZBComposite.canComplete();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EQD) {
			return importEQDComposite.canComplete();
		} else if (infoWizardPage.getCreateType() == CreateTYPE.CREATE_IMPORT_EXTEND) {
			String ext = FileUtil.getFileExtension(new File(getTxtFilePath().toLowerCase()));
			ICreateImportExtensionFactory extensionFactory = getExtensionFactory(ext);
			if (extensionFactory == null) {
				return false;
			}
			return extensionFactory.canComplete(ext);
		}
		return true;
	}

	public ProjectCreateComposite getProjCreateComposite() {
		return projectCreateComposite;
	}

	public ProjectTypeComposite getTypeComposite() {
		return typeComposite;
	}

}
