/*
 * Base action for printing TB files: run checks the user may print, calls importFile(Shell), and
 * on success opens a print dialog for the imported project. Overriding classes supply importFile
 * and can build the project through doImportFile, which creates a read-only ProjectHelper,
 * registers it with ProjectHelperManager and fills it through the importFile overload. openReport
 * makes that temporary project the active one, changes the global print state for the dialog, then
 * closes and removes the project and restores the saved state. Parse and creation errors are
 * collected in the shared errors list, which run creates anew for each print.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.tb.PrintFileDialog;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.converters.ConversionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 
 * ============================================================
 * 
 * 名 称 : PrintBaseAction 描 述 : 打印TB文件的基类，用于重复一些打成TB文件时的重复实现
 * =============================================================
 */
public class PrintBaseAction implements IWorkbenchWindowActionDelegate {

	/**
	 * 当前目录
	 */
	public String pathOfDialog;
	
	public static final String FILE_NOT_FOUND = "找不到文件，请检查文件名是否正确。";
	public static final String FILE_NOT_OPEN = "选择的文件不符合打开的要求，请重新选择。";
	/**
	 * 文件路径
	 */
	public String filePath;
	/**
	 * 错误消息记录列表
	 */
	public List<String> errors;
	/**
	 * 工程管理者
	 */
	public ProjectHelper helper;
	/**
	 * TB文件版本
	 */
	public String version = "";
	/**
	 * TB文件打开的对话框窗口标题
	 */
	public String title = "打印TB文件";

	/**
	 * 直接打印TB文件
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		// 免费用户不允许打印
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
			return;
		}

		Shell shell = ShellUtils.getActiveShell();
		errors = new ArrayList<>();
		// Cleared before importing and again after the report, so that each print starts with an
		// empty map.
		PrintCons.getClzbMap().clear();
		// The base importFile(Shell) returns false, so without an override run stops here.
		if (!importFile(shell)) {
			return;
		}
		// 打开报表
		openReport(shell);
		PrintCons.getClzbMap().clear();
	}

	/**
	 * 打开报表
	 *
	 * @param shell
	 */
	private void openReport(Shell shell) {
		
		// 获取当前导入项目
		ProjectDataModel pdm = helper.getCurPrjDataModel();
		ProjectHelperManager mgr = ProjectHelperManager.getInstance();
		// The previous active project, PrintCons.costItem and the single-table setting are saved
		// first and put back at the end, so the print leaves these globals as it found them.
		int preID = mgr.getActiveProjectBrfID();
		
		Object oldPrintCons = PrintCons.costItem;
		// 临时关闭单表方式打印报表，打印完后再还原
		boolean rptSingle = GlobalParams.getParams().getBoolParam(
				"单表方式打印报表",false);
		// Forced off for the duration of the dialog; the saved value rptSingle is restored
		// afterwards.
		GlobalParams.getParams().setBoolParam("单表方式打印报表",
				false);
		// 将当前导入项目设为活动项目
		int curID = ProjectHelperManager.getInstance().getProjectHelperIndex(
				this.helper);
		mgr.setActiveProjectBrfID(curID);
		PrintCons.costItem = helper.getProject();
		// 打开报表
		PrintCons.setTBPrint(true);
		PrintFileDialog dialog = new PrintFileDialog(shell, helper.getProject(), title);
		dialog.open();
		// 关闭临时项目
		this.helper.close();
		ProjectHelperManager.getInstance().removeProjectHelper(pdm);
		
		// 还原
		mgr.setActiveProjectBrfID(preID);
		PrintCons.costItem = oldPrintCons;
		GlobalParams.getParams().setBoolParam("单表方式打印报表",
				rptSingle);
	}

	/**
	 * TB文件的导入方法
	 * 
	 * @param shell
	 */
	public boolean importFile(Shell shell) {
		// Returns false here, which stops run before any report; an override performs the import
		// and returns true to continue.
		return false;
	}
	
	/**
	 * 调用解析方法，根据打开方案解析对应的文件
	 * @param shell
	 * @param calType 计算类型
	 */
	public ProjectHelper doImportFile(Shell shell, String calType){
		// createPdm can be overridden to supply a prepared model; calType is set on it before the
		// project is built.
		ProjectDataModel pdm = createPdm();
		pdm.setCalcType(calType);
		helper = createNewProject(pdm);
		// A null project means creation failed; exceptions from creation have already been
		// recorded in errors.
		if (helper.getProject() == null) {
			return null;
		}
		// The helper is made read-only and registered with the manager before parsing, which
		// openReport relies on to find its index.
		helper.setReadOnly(true);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		Project prj = helper.getProject();
		// 解析TB文件
		try {
			// Errors returned by the parser are appended to the shared errors list.
			List<String> tbErrors = importFile(pdm, helper, prj, shell);
			if (!CollectionUtil.isEmpty(tbErrors)) {
				errors.addAll(tbErrors);
			}

			prj.setInAuditing(false);
			prj.setInControlling(false);
			prj.setCalced(true);
			// Project name and code are read from the survey items named 工程名称 and 工程编号 after
			// parsing, so both items must exist.
			SurveyItem sItemCode = prj.getSurvey().getItemByName("工程编号");
			SurveyItem sItemName = prj.getSurvey().getItemByName("工程名称");
			prj.setName(sItemName.getValue());
			pdm.setName(sItemName.getValue());
			pdm.setCode(sItemCode.getValue());
		} catch (ConversionException e) {
			e.printStackTrace();
			this.errors.add(e.getLocalizedMessage());
			return null;
		}
		return helper;
	}
	/**
	 * 导入文件，返回错误集合
	 *
	 * @param pdm
	 * @param prjHelper
	 * @param prj
	 * @param shell
	 * @return
	 */
	public List<String> importFile(ProjectDataModel pdm, ProjectHelper prjHelper,
			Project prj, Shell shell) {
		return errors;
	}
	
	/**
	 * 获取转换参数配置
	 *
	 * @return
	 */
	public ConvertConfig getConfig() {
		// Returns a new config on each call, with automatic sub-codes off, automatic saving on and
		// audit import off.
		ConvertConfig convertConfig = new ConvertConfig();
		convertConfig.setAutoSetSubCode(false);
		convertConfig.setAuotoSave(true);
		convertConfig.setAuditImport(false);
		return convertConfig;
	}
	
	/**
	 * 根据pdm，创建导入项目的文件管理器
	 *
	 * @param pdm
	 * @return
	 */
	public ProjectHelper createNewProject(ProjectDataModel pdm) {
		// On IOException or BusinessException the message is recorded and the helper gets a null
		// project, which doImportFile checks; errors must already exist, as run creates it.
		ProjectHelper prjHelper = new ProjectHelper(pdm);
		Project p = null;
		try {
			p = createProject(prjHelper);
		} catch (IOException e1) {
			this.errors.add(e1.getMessage());
		} catch (BusinessException e1) {
			this.errors.add(e1.getMessage());
		}
		prjHelper.setProject(p);
		return prjHelper;
	}

	/**
	 * 创建项目
	 *
	 * @param prjHelper
	 * @return
	 * @throws IOException
	 * @throws BusinessException
	 */
	private Project createProject(ProjectHelper prjHelper) throws IOException, BusinessException {
		DocumentDirector doc = new DocumentDirector();
		ProjectDataModel pdm = prjHelper.getCurPrjDataModel();
		// The cost quota is read from the rule file named in pdm, and DocumentDirector builds the
		// project from pdm and that quota.
		CostQuota costQuota = prjHelper.getRuleFromFile(pdm.getRuleFileName());
		return doc.createNewProject(pdm, costQuota);
	}

	/**
	 * 检查导入TB文件的路径是否存在文件
	 * 
	 * @return boolean
	 */
	public boolean checkFilePath() {
		// filePath must be set, because a null path makes the File constructor throw
		// NullPointerException.
		File f = new File(filePath);
		if (f.exists() && f.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * ============================================================
	 * @desc 
	 * openSelectionDialog:打开选择对话框
	 * @param namesArray：筛选名
	 * @param extArray：筛选格式
	 * @param shell：当前窗口
	 * @return String
	 * ============================================================
	 */
	public String openSelectionDialog(String[] namesArray,
			String[] extArray, Shell shell) {
		// 创建打开文件的对话框
		FileDialog openDialog = new FileDialog(shell, SWT.OPEN | SWT.SINGLE);
		// 设置对话框的标题
		openDialog.setText("导入工程");
		// 设置对话框中的文件过滤器
		openDialog.setFilterExtensions(new String[] { "*"
				+ FileExtension.FILE_EXTENSION });
		// 文件过滤器的名称
		openDialog.setFilterNames(namesArray);
		// 文件过滤器的表达式
		openDialog.setFilterExtensions(extArray);
		// 显示当前路径
		openDialog.setFilterPath(pathOfDialog);
		// 获取用户选择的文件
		String fileName = openDialog.open();
		String folder = null;
		if (fileName == null) {
			return null;
		} else {
			// 选择的文件位置
			// 文件路径
			folder = openDialog.getFilterPath();
			// 获取用户选择的文件名
			String[] files = openDialog.getFileNames();
			if (folder == null || CollectionUtil.isEmpty(files)) {
				return null;
			}
			// The chosen folder is remembered so the next dialog opens there.
			pathOfDialog = folder;
			// Only the first selected name is used, joined to the folder, e.g. folder "data" and
			// file "a.tb" give "data" + separator + "a.tb".
			return folder + File.separator + files[0];
		}
	}
	
	/**
	 * 先执行的一些内容初始化
	 */
	public void preInitInfo() {
	}
	
	/**
	 * 获取当前的XML标签中的属性
	 * return Map<String,String>
	 *
	 */
	public Map<String,String> getNodeAttributes(XMLStreamReader reader){
		// Keys are local names without a prefix, so two attributes with the same local name keep
		// only the later value; the reader must be on a start element, as the XMLStreamReader
		// attribute methods require.
		Map<String,String> attributes = new HashMap<String,String>();
		
		int count = reader.getAttributeCount();
		for(int index=0 ; index<count; ++index){
			String key = reader.getAttributeLocalName(index);
			String value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		
		return attributes;
	}
	/**
	 * ==================================================================
	 * @desc       ：创建pdm
	 * @return ProjectDataModel
	 * ==================================================================
	 */
	public ProjectDataModel createPdm() {
		// Overridable hook for doImportFile; the base returns an empty model.
		return new ProjectDataModel();
	}		

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
	}

}
