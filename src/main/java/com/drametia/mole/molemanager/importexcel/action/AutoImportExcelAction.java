/*
 * Drives an interactive Excel import. run first returns at once for free users, then asks for a
 * file, and readExcel loads the workbook. readExcel then runs three sheet-name checks before
 * importExcel opens the import dialog. Each failed step shows an information message and stops the
 * import. When the dialog returns 0, the project it produced is opened. isXM is recomputed from
 * the sheet names on every import and passed to the dialog.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.shell.authority.FunctionSwitcher;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.mole.molemanager.importproject.ImportExcelDialog;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.swt.widgets.Shell;

public class AutoImportExcelAction {
	
	private boolean isDrametia;
	private Shell shell;
	
	private static String FXB_11_NAME = "表11_分部分项工程量清单综合单价分析计算表";
	private static String JJB_05_NAME = "表05_分部分项工程量清单与计价表";
	
	private static String FXB_CX_NAME = "分部分项工程量清单综合单价分析计算表";
	private static String JJB_CX_NAME = "分部分项工程量清单与计价表";
	private boolean isXM = false;
	
	public AutoImportExcelAction(boolean isDrametia, Shell shell) {
		this.isDrametia = isDrametia;
		this.shell = shell;
	}
	
	private void readExcel(String fileName) {
		Workbook book = null;
		try {
			book = HSSFUtil.getWorkbook(fileName);
		} catch (IOException e) {
			DialogAssistant.openInfomation("Excel文件格式有错误!");
			return ;
		}
		if(book == null) {
			DialogAssistant.openInfomation("Excel文件无数据!");
			return ;
		}
		// checkExcel returns true for the failing case, where a table 11 sheet exists but no table
		// 05 sheet does.
		if(checkExcel(book)) {
			DialogAssistant.openInfomation("Excel文件中缺少表05，无法导入表11!");
			return ;
		}
		if(!hasNeedImportExcel(book)) {
			DialogAssistant.openInfomation("Excel文件中缺少有效报表，无法导入!");
			return;
		}
		importExcel(book, fileName);
	}
	
	private void importExcel(Workbook book, String fileName) {
		isXM = isXMExcel(book);
		ImportExcelDialog dialog = new ImportExcelDialog(shell, fileName, book, isDrametia, isXM);
		// Only a return of 0 from open() leads to opening the dialog's project. Any other value
		// ends the import without further action.
		if(dialog.open() == 0) {
			new OpenSelectProjectAction(dialog.getPdm(), true, false).run();
		}
	}
	
	private boolean isXMExcel(Workbook book) {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		if(CollectionUtil.isEmpty(sheets)) {
			return false;
		}
		for(String sheet: sheets) {
			// A single sheet whose name contains the marker is enough to switch the dialog into
			// isXM mode.
			if(sheet.contains("(厦门)")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the first table 11 sheet, whose name either starts with FXB_11_NAME or equals
	 * FXB_CX_NAME, then scans every sheet for a table 05 name by the same rule. For example, a
	 * table 11 sheet plus a table 05 sheet gives false, a table 11 sheet alone gives true, and a
	 * workbook with no table 11 sheet gives false.
	 */
	private boolean checkExcel(Workbook book) {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		boolean is11Excel = false;
		boolean is05Excel = false;
		for (String str : sheets) {
			if (StringUtil.isStringEmptyOrNull(str)) {
				continue;
			}
			if (str.startsWith(FXB_11_NAME)|| FXB_CX_NAME.equals(str)) {// 抓到表11的表
				is11Excel = true;
				// 再找表05
				for (String sheet : sheets) {
					if (StringUtil.isStringEmptyOrNull(sheet)) {
						continue;
					}
					if (sheet.startsWith(JJB_05_NAME) || JJB_CX_NAME.equals(sheet)) {
						is05Excel = true;
						break;
					}
				}
				// Only the first table 11 sheet is examined, and the outer loop stops here whether
				// or not table 05 was found.
				break;
			}
		}
		if (is11Excel && !is05Excel) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when at least one sheet name matches any configured SheetType. False when the workbook
	 * has no sheets or readType yields null or empty, as it does when importExcel.xml is absent. A
	 * sheet matching two types is added twice, which does not change the result.
	 */
	private boolean hasNeedImportExcel(Workbook book) {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		List<SheetType> readType = AutoImportExcelUtil.readType();
		if(CollectionUtil.isEmpty(sheets) || CollectionUtil.isEmpty(readType)) {
			return false;
		}
		List<String> strings = new ArrayList<String>();
		for(String sheet: sheets){
			for (SheetType sheetType : readType) {
				if(sheetType.matchName(sheet)){
					strings.add(sheet);
				}
			}
		}
		return !CollectionUtil.isEmpty(strings);
	}
	
	/**
	 * Returns the chosen path, or an empty string when the dialog yields nothing or the file does
	 * not exist. run treats the empty string as a cancel.
	 */
	private String selectExcel() {
		String fileName = FileDialogCreator.selExcelFile(shell);
		if(StringUtil.isStringEmptyOrNull(fileName)) {
			return "";
		}
		File file = new File(fileName);
		if(!file.exists()) {
			DialogAssistant.openInfomation("选取的文件不存在");
			return "";
		}
		return fileName;
	}
	
	public void run() {
		FunctionSwitcher switcher = FunctionSwitcherFactory.getFuncSwitch();
		if (switcher.isFreeUser())
			return;
		String fileName = selectExcel();
		if(StringUtil.isStringEmptyOrNull(fileName)) {
			return ;
		}
		readExcel(fileName);
	}

}
