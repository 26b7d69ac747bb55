/*
 * Hosts an embedded OLE document editor for audit report templates, with a toolbar to choose a
 * template, insert variables, save, save as, preview and export. Combo entry 0 stands for the
 * active project's report. Each later entry maps to a .doc or .docx file in auditTmpFies at its
 * index minus one. Selecting an entry sets auditTmpFile and saveFile, disposes the old OLE frame
 * and builds a new one on the chosen file. The constructor selects entry 0 and fires the listener
 * itself, so a frame is built on the project report at once.
 */
package com.drametia.mole.audit.doc.template;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.audit.action.AuditTmpUtil;
import com.drametia.mole.audit.action.ExportReportAction;
import com.drametia.mole.audit.action.ExportTempAction;
import com.drametia.mole.audit.param.AuditParamDialog;
import com.drametia.mole.auditmodel.ui.AuditRptExportSettingDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.runtime.windows.ole.OleFrameComposite;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.internal.PluginAction;
import org.eclipse.ui.internal.WWinPluginAction;

/**
 *  word报告编辑框架
 *
 */
public class AuditDocViewComposite extends HComposite implements IDialog {
	/**
	 *  OLE文档嵌入控件，用于编辑word文档
	 */
	private OleFrameComposite cmpOleFrame;
	/**
	 * 当前模板文件
	 */
	private File auditTmpFile;
	/**
	 * 输出word文件
	 */
	private File saveFile;
	/**
	 * Filled by each call to getAuditTmpNames; combo entry i (i ≥ 1) uses element i - 1, because
	 * entry 0 is the project entry.
	 */
	private File[] auditTmpFies;
	private Combo cmbAuditTmp;

	public AuditDocViewComposite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(LayOutUtil.createFillGridLayout());
		createToolBarPart(this);
		// SWT's select does not send a selection event, so the listener is fired by hand to run
		// doSelectAuditTmp; doSetProjectAuditTmp ends with the same pair.
		cmbAuditTmp.select(0);
		cmbAuditTmp.notifyListeners(SWT.Selection, new Event());
	}
	
	private void doAddVariant() {
		AuditParamDialog dialog = new AuditParamDialog(getShell(), this);
		dialog.open();
	}

	/**
	 * Keeps visible files whose lowercased name ends in .doc or .docx, so "Report.DOCX" is
	 * accepted and "notes.txt" is not; File.listFiles returns them in no guaranteed order.
	 */
	private File[] getAuditTmpFies() {
		File fileRoot = AuditTmpUtil.getSysAuditFolder();

		// 模板列表
		File[] files = fileRoot.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isHidden()) {
					return false;
				}

				String name = pathname.getName();
				name = name.toLowerCase();
				if (name.endsWith(".doc") || name.endsWith(".docx")) {
					return true;
				}

				return false;
			}
		});
		return files;
	}

	/**
	 * 生成项目审核文档路径
	 */
	private void genProjectAuditDocPath() {
		// The project's base report is what gets edited, while saves go to the project audit
		// report file or, when that is null, to a file in the project report folder named by
		// getAuditTmpName with the template's extension appended.
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		// 基本报告文档
		auditTmpFile = AuditTmpUtil.getAuditReportFile(projectHelper);
		// 项目审核报告文档
		saveFile = AuditTmpUtil.getProjectAuditReportFile(projectHelper);
		if (saveFile == null) {
			saveFile = new File(AuditTmpUtil.getAuditReportFolder(projectHelper),
					AuditTmpUtil.getAuditTmpName() + FileUtil.getFileExtension(auditTmpFile));
		}
	}

	/**
	 * 创建OLE嵌入控件
	 *
	 */
	private OleFrameComposite createOLEFramPart(Composite parent, File auditTmpFile) {
		return new OleFrameComposite(parent, auditTmpFile);
	}

	/**
	 * Refreshes auditTmpFies as a side effect, then puts the project label first so combo indexes
	 * stay one ahead of the array.
	 */
	private String[] getAuditTmpNames() {
		auditTmpFies = getAuditTmpFies();
		List<String> fileNames = new ArrayList<>();
		for (File file : auditTmpFies) {
			fileNames.add(FileUtil.getTrueFileName(file.getPath()));
		}
		fileNames.add(0, "工程模板");
		return fileNames.toArray(new String[0]);
	}

	/**
	 * 创建工具条面板
	 *
	 */
	private void createToolBarPart(Composite parent) {
		// A four-column row holds the label, the template combo, the set-as-project button and the
		// toolbar.
		HComposite cmpContainer = new HComposite(parent, 0);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout(4));
		new HLabel(cmpContainer, SWT.NONE).setText("审核报告模板：");
		String[] items = getAuditTmpNames();
		cmbAuditTmp = WidgetFactory.createCombo(cmpContainer, items, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSelectAuditTmp();
			}
		}, SWT.READ_ONLY);
		WidgetFactory.createButton(cmpContainer, "设为工程模板", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSetProjectAuditTmp();
			}
		});
		ToolBar toolBar = WidgetFactory.createToolBar(cmpContainer);

		WidgetFactory.createToolItem(toolBar, "插入变量", ShareIcons.getIcons("InsertSelect.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAddVariant();
			}
		});

		WidgetFactory.createToolItem(toolBar, "保存", ShareIcons.getIcons("保存s.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Save is skipped while no frame exists, and the success message shows only when
				// doSave returns true.
				if (cmpOleFrame != null && cmpOleFrame.doSave(saveFile)) {
					DialogAssistant.openInfomation("保存审核报告模板成功。");
				}
			}
		});

		WidgetFactory.createToolItem(toolBar, "另存", ShareIcons.getIcons("另存s.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSaveAsAuditTmp();
			}
		});

		WidgetFactory.createToolItem(toolBar, "预览", ShareIcons.getIcons("打印s.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doPreview();
			}
		});

		WidgetFactory.createToolItem(toolBar, "导出审核报告", ShareIcons.getIcons("export.gif"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doExportAudit();
			}
		});
	}

	/**
	 * 预览文档
	 * 
	 */
	protected void doPreview() {

		AuditExportConfig config = null;
		AuditRptExportSettingDialog exportRptSettingDialog = new AuditRptExportSettingDialog(ShellUtils.getActiveShell());
		int open = exportRptSettingDialog.open();
		// A dialog result of 0 applies the chosen export settings, 2 continues with a null config,
		// and any other result cancels the preview.
		if (open != 0 && open != 2) {
			return;
		}

		// 仅在确认时使用导出设置
		if (open == 0) {
			config = exportRptSettingDialog.getExportConfig();
		}

		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Project project = helper.getProject();

		project.getAuditAnalizer().setConfig(config);

		// The preview goes to a fixed name in the system temp folder; any earlier preview there is
		// deleted before exporting, and the result is opened through the OS support service.
		String systemTmpFilePath = SystemPathInfo.getSystemTmpFilePath();
		File saveAsFile = new File(systemTmpFilePath, "预览审核报告" + FileUtil.getFileExtension(auditTmpFile));
		if (FileUtil.fileExist(saveAsFile)) {
			saveAsFile.delete();
		}

		ExportReportAction exportReportAction = new ExportReportAction();
		exportReportAction.exportAuditRpt(auditTmpFile, saveAsFile.getPath());

		IOSSupportService services = ServiceFactory.createService(IOSSupportService.class);
		services.openFile(saveAsFile.getPath());

	}



	@Override
	public void insertSelection(Object element) {

		// A String is inserted as given, and a GridItem becomes a placeholder built from its first
		// column, e.g. text Amount gives ${Amount}; other element types are ignored, and so is
		// every call while no frame exists.
		if (cmpOleFrame == null) {
			return;
		}
		if (element instanceof String) {
			cmpOleFrame.insertStringVariant((String) element);
		} else if (element instanceof GridItem) {
			GridItem item = (GridItem) element;
			String value = "${" + item.getText(0) + "}";
			cmpOleFrame.insertStringVariant(value);
		}

	}

	private void doSelectAuditTmp() {
		int selIndex = cmbAuditTmp.getSelectionIndex();

		// 获取项目模板地址
		if (selIndex == 0) {
			genProjectAuditDocPath();
		} else {
			// For a system template, the file edited and the file saved are the same, so Save
			// overwrites that template in place.
			auditTmpFile = auditTmpFies[selIndex - 1];
			saveFile = auditTmpFile;
		}

		// The old frame is disposed and cleared before a new one is created in the same parent;
		// System.gc runs after the disposal.
		if (cmpOleFrame != null) {
			cmpOleFrame.dispose();
			cmpOleFrame = null;
			System.gc();
		}

		// A failed creation returns null and is tried once more; if both fail, cmpOleFrame stays
		// null, which the Save handler and insertSelection check for.
		cmpOleFrame = createOleFramePart();
		if (cmpOleFrame == null) {
			cmpOleFrame = createOleFramePart();
		}
	}

	/**
	 * On success the frame is given FILL_BOTH layout data and this composite lays itself out
	 * again; on any exception it prints the trace, disposes every OleFrameComposite child left in
	 * this composite and returns null.
	 */
	private OleFrameComposite createOleFramePart() {

		try {
			OleFrameComposite cmpOleFrame = createOLEFramPart(this, auditTmpFile);
			cmpOleFrame.setLayoutData(new GridData(GridData.FILL_BOTH));
			this.layout(true);
			return cmpOleFrame;
		} catch (Exception e1) {
			e1.printStackTrace();
			Control[] children = getChildren();
			for (Control control : children) {
				if (control instanceof OleFrameComposite) {
					OleFrameComposite oleCmp = (OleFrameComposite) control;
					if (oleCmp != null) {
						oleCmp.dispose();
					}
				}
			}
			return null;
		}

	}

	/**
	 * 设置工程审核模板
	 * 
	 */
	private void doSetProjectAuditTmp() {
		// 覆盖工程审核模板
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		File auditReportFolder = AuditTmpUtil.getAuditReportFolder(projectHelper);
		File srcFile = auditTmpFile;
		// With the project entry selected, the template is first copied to the system temp folder,
		// so the copy survives the report folder being cleared next if the template lies in it.
		if (cmbAuditTmp.getSelectionIndex() == 0) {
			srcFile = new File(SystemPathInfo.getSystemTmpFilePath(), auditTmpFile.getName());
			FileUtil.fileCopy(auditTmpFile.getPath(), srcFile.getPath());
		}
		// 清空文件夹
		FileUtil.deleteFolder(auditReportFolder);
		auditReportFolder.mkdirs();

		String fileExtension = FileUtil.getFileExtension(auditTmpFile);
		FileUtil.fileCopy(srcFile.getPath(), new File(auditReportFolder, AuditTmpUtil.getAuditTmpName()).getPath() + fileExtension);
		// Reselecting entry 0 and firing the listener reloads the editor on the newly set project
		// template.
		cmbAuditTmp.select(0);
		cmbAuditTmp.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * 另存为审核模板
	 * 
	 */
	private void doSaveAsAuditTmp() {
		// Finds the registered export-template action, reaches its delegate through the reflective
		// getDelegate call, and when that delegate is an ExportTempAction gives it this shell as
		// parent before running the action.
		WWinPluginAction exportAction = ActionInternalUtil
				.getAction("com.drametia.mole.auditmodel.exportAuditTempAction");

		Method delMethod = ClassUtil.findMethod(PluginAction.class, "getDelegate", new Class[0]);

		if (delMethod != null) {
			Object actionDel = ClassUtil.invokeMethod(exportAction, delMethod, new Object[0]);
			if (actionDel instanceof ExportTempAction) {
				((ExportTempAction) actionDel).setParentShell(getShell());
			}
		}

		exportAction.run();
	}

	/**
	 * 导出审核报告
	 * 
	 */
	private void doExportAudit() {
		// The export is given the template currently loaded in the editor, and run is called with
		// a null argument.
		ExportReportAction exportReportAction = new ExportReportAction();
		exportReportAction.setTempFile(auditTmpFile);
		exportReportAction.run(null);
	}

}
