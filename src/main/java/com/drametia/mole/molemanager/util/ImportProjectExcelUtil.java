/*
 * Imports a cost-estimate project from an Excel workbook. One of the read methods first opens the
 * workbook and checks its sheet names, and the interactive one reports each rejection in a dialog.
 * importExcelToPdm then creates and registers a ProjectHelper for the ProjectDataModel and
 * prepares the project. Parsing and saving run inside a progress dialog. Errors are gathered in
 * one shared list, and that list decides whether saveFile recalculates and saves or only closes
 * the helper.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.importexcel.action.AbstractImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.AutoImportExcelUtil;
import com.drametia.mole.molemanager.importexcel.action.ChenXiImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.DrametiaImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.SheetType;
import com.drametia.mole.molemanager.importproject.ImportParmModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ImportProjectExcelUtil {
	/**
	 * Table 11 and table 05 sheets are matched by name prefix, while the ChenXi variants (the two
	 * names without the "表NN_" prefix) must match the whole sheet name.
	 */
	private static String FXB_11_NAME = "表11_分部分项工程量清单综合单价分析计算表";
	private static String JJB_05_NAME = "表05_分部分项工程量清单与计价表";
	private static String FXB_CX_NAME = "分部分项工程量清单综合单价分析计算表";
	private static String JJB_CX_NAME = "分部分项工程量清单与计价表";

	/**
	 * 读取excel文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static Workbook readExcelWithInfo(String fileName) {
		// Each check that fails shows its own message and returns null. The checks run in a fixed
		// order, so a workbook with a table 11 sheet but no table 05 sheet gets the
		// missing-table-05 message, not the no-valid-sheet one.
		Workbook book;
		try {
			book = HSSFUtil.getWorkbook(fileName);
		} catch (IOException e) {
			DialogAssistant.openInfomation("Excel文件格式有错误!");
			return null;
		}
		if (book == null) {
			DialogAssistant.openInfomation("Excel文件无数据!");
			return null;
		}
		// 有表11但缺少表05时无法导入
		if (checkExcel(book)) {
			DialogAssistant.openInfomation("Excel文件中缺少表05，无法导入表11!");
			return null;
		}
		if (hasNeedImportExcel(book) == false) {
			// 没有需要解析的报表
			DialogAssistant.openInfomation("Excel文件中缺少有效报表，无法导入!");
			return null;
		}

		return book;
	}

	/**
	 * 静默读取excel文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static Workbook readExcel(String fileName) {
		// This runs the same checks as readExcelWithInfo but shows no dialogs, so a null result
		// does not tell the caller which check failed.
		Workbook book;
		try {
			book = HSSFUtil.getWorkbook(fileName);
		} catch (IOException e) {
			return null;
		}
		if (book == null) {
			return null;
		}
		// 有表11但缺少表05时无法导入
		if (checkExcel(book)) {
			return null;
		}
		if (hasNeedImportExcel(book) == false) {
			// 没有需要解析的报表
			return null;
		}
		return book;
	}

	/**
	 * Returns true only when a table 11 sheet exists and no table 05 sheet does. A workbook with
	 * neither, or with no sheets, returns false, so hasNeedImportExcel must still catch it.
	 */
	public static boolean checkExcel(Workbook book) {
		// For example, sheets {"表11_分部分项工程量清单综合单价分析计算表(1)"} give is11Excel true by prefix and
		// is05Excel false, so the result is true and the workbook is rejected.
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		boolean is11Excel = check11Excel(sheets);
		boolean is05Excel = check05Excel(sheets);
		if (is11Excel && !is05Excel) {
			return true;
		}
		return false;
	}

	private static boolean check05Excel(String[] sheets) {
		if (CollectionUtil.isEmpty(sheets)) {
			return false;
		}
		for (String sheet : sheets) {
			// Null or empty sheet names are skipped rather than stopping the scan.
			if (StringUtil.isStringEmptyOrNull(sheet)) {
				continue;
			}
			// "表05_分部分项工程量清单与计价表(2)" matches by prefix. "分部分项工程量清单与计价表(2)" matches neither test,
			// because the ChenXi name must be equal to the whole sheet name.
			if (sheet.startsWith(JJB_05_NAME)) {
				return true;
			}
			if (JJB_CX_NAME.equals(sheet)) {
				return true;
			}
		}
		return false;
	}

	private static boolean check11Excel(String[] sheets) {
		if (CollectionUtil.isEmpty(sheets)) {
			return false;
		}
		for (String str : sheets) {
			// As in check05Excel, null or empty names are skipped and the scan goes on.
			if (StringUtil.isStringEmptyOrNull(str)) {
				continue;
			}
			if (str.startsWith(FXB_11_NAME)) {
				return true;
			}
			if (FXB_CX_NAME.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 判断有需要解析的报表
	 */
	public static boolean hasNeedImportExcel(Workbook book) {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		// The result is false when the workbook has no sheet names or when AutoImportExcelUtil
		// supplies no sheet types.
		List<SheetType> readType = AutoImportExcelUtil.readType();
		if (CollectionUtil.isEmpty(sheets) || CollectionUtil.isEmpty(readType)) {
			return false;
		}
		List<String> strings = new ArrayList<String>();
		// A sheet is added once for every type whose matchName accepts it, so the list can hold
		// duplicates. Only its emptiness is used, so the result is true when any sheet matches any
		// type.
		for (String sheet : sheets) {
			for (SheetType sheetType : readType) {
				if (sheetType.matchName(sheet)) {
					strings.add(sheet);
				}
			}
		}
		if (CollectionUtil.isEmpty(strings)) {
			return false;
		}
		return true;
	}

	/**
	 * 导入excel
	 * 
	 * @param pdm
	 * @param isDrametia
	 * @param book
	 * @param importParmModel
	 * @return
	 */
	public static boolean importExcelToPdm(final ProjectDataModel pdm, boolean isDrametia, Workbook book, final ImportParmModel importParmModel) {
		boolean result = false;
		// The helper is registered before the project is created. saveFile later unregisters it by
		// pdm and closes it, whether or not the import succeeded.
		final ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		Project project;
		try {
			project = helper.initProject(false);
			// 设置工程结构类型
			project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE", pdm.isUnitCost() ? "UNIT_COST_STRUCT_TYPE" : null);
			// 设置调差 计价方式
			setSurveyValue(project, "计价方式", "清单计价");
			// importExcelFile returns only after the progress dialog has finished. At that point
			// the project is either saved or closed.
			List<String> errors = importExcelFile(pdm, helper, project, isDrametia, book, importParmModel);
			if (errors.isEmpty() == true) {
				result = true;
			} else {
				// Only the first collected error is shown to the user.
				DialogAssistant.openInfomation(errors.get(0));
			}
		} catch (IOException e1) {
			// These handlers cover failures from initProject. The import path itself reports its
			// problems through the error list instead of by throwing.
			DialogAssistant.openInfomation(e1.getLocalizedMessage());
		} catch (BusinessException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return result;
	}

	@SuppressWarnings("restriction")
	public static List<String> importExcelFile(final ProjectDataModel pdm, final ProjectHelper helper, final Project project, final boolean isDrametia, final Workbook book,
			ImportParmModel importParmModel) {
		// The flags are copied into finals so the anonymous runnable below can read them.
		final boolean isCaptionType = importParmModel.isCaptionType();
		final boolean isCtrl = importParmModel.isImportCtrl();
		final boolean autoListingCode = importParmModel.isAutoListingCode();
		// The runnable fills this list, so it carries parse and save failures back out of the
		// progress dialog. An empty list means success.
		final List<String> errors = new ArrayList<String>(1);
		// 弹出进度条
		ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "全自动导入excel");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("全自动导入excel中…", IProgressMonitor.UNKNOWN);
					IGjService createService = ServiceFactory.createService(IGjService.class);
					// The first-GJ mode is switched on only for this import run and switched off
					// after saving.
					createService.setUseFirstGJ(true);
					/* 解析文件 */
					try {
						// Any RuntimeException from parsing is printed and turned into the generic
						// "文件导入失败" message, so saveFile then takes its no-save branch.
						dealExcelFile(errors, project, autoListingCode, isCaptionType, isCtrl, isDrametia, book);
					} catch (RuntimeException e) {
						e.printStackTrace();
						errors.add("文件导入失败");
					}
					if (errors.isEmpty()) {
						monitor.subTask("保存文件");
					}
					// This runs even when parsing failed. With errors present, saveFile closes the
					// helper without saving.
					saveFile(pdm, helper, errors);
					createService.setUseFirstGJ(false);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// If the runnable throws, the generic failure message is added. An interruption adds
			// no message, so the list stays as the runnable left it.
			errors.add("文件导入失败");
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return errors;
	}

	/*
	 * 解析excel 文件
	 */
	private static void dealExcelFile(List<String> errors, Project project, boolean autoListingCode, boolean isCaptionType, boolean isCtrl, boolean isDrametia, Workbook book) {
		// Only the Drametia action receives isCtrl. The ChenXi action is called without it, so the
		// import-control flag has no effect on that path.
		AbstractImportExcelAction action = null;
		if (isDrametia) {
			action = new DrametiaImportExcelAction(book);
			action.importExcelFile(errors, project, autoListingCode, isCaptionType, isCtrl);
		} else {
			action = new ChenXiImportExcelAction(book);
			action.importExcelFile(errors, project, autoListingCode, isCaptionType);
		}
	}

	/**
	 * 保存文件
	 * 
	 * @param pdm
	 * @param helper
	 * @param errors
	 */
	public static void saveFile(ProjectDataModel pdm, ProjectHelper helper, List<String> errors) {
		// Quantities are recalculated before calc runs, so the totals are computed from current
		// quantities. A save failure is appended to errors, so the caller can still report a
		// failure after parsing succeeded.
		if (errors.isEmpty() == true) {
			if (helper.getProject() != null) {
				helper.getProject().reCalcAllQty();
				helper.getProject().calc();
			}
			try {
				helper.save(false);
				helper.close();
			} catch (IOException e) {
				errors.add("文件保存失败");
				e.printStackTrace();
			} catch (BusinessException e) {
				errors.add("文件保存失败");
				e.printStackTrace();
			}
		} else {
			helper.close();
		}
		// The helper is unregistered by pdm on both branches, which undoes the registration made
		// in importExcelToPdm.
		ProjectHelperManager.getInstance().removeProjectHelper(pdm);
	}

	/*
	 * 设置工程概况项的值
	 */
	private static void setSurveyValue(Project project, String name, String value) {
		// If the project's survey has no item with this name, nothing is set. Conversion errors
		// from setValue are only printed, and the import goes on.
		SurveyItem surveyItem = project.getSurvey().getItemByName(name);
		if (surveyItem != null) {
			try {
				surveyItem.setValue(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
