/*
 * Exports the audit analysis to an .xls workbook. After a free-user check and a save dialog, it
 * walks the unit projects accepted by util.hasHZHJ and writes up to two sheets for each one, a
 * listing sheet and a cost-table sheet. All sheets go through one ColumnGenExcelExporter, which
 * has its column generator switched before each sheet. Sheet names are made unique through
 * sheetNamesMap, which is cleared at the start of each export.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class AuditAnalyExportAction extends Action
{
	private AuditAnalysisUtil util;

	private ColumnGenerator colListingGenerator;
	private ColumnGenerator colCostTabGenerator;

	/**
	 * This is the only constructor that sets util and the column generators, and doExportExcel
	 * reads all three.
	 */
	public AuditAnalyExportAction(AuditAnalysisUtil util, ColumnGenerator colListingGenerator, ColumnGenerator colCostTabGenerator)
	{
		super("");
		this.util = util;
		this.colListingGenerator = colListingGenerator;
		this.colCostTabGenerator = colCostTabGenerator;
	}

	public AuditAnalyExportAction(String text, ImageDescriptor image)
	{
		super(text, image);
	}

	public AuditAnalyExportAction(String text, int style)
	{
		super(text, style);
	}

	/**
	 * Maps each base sheet name to the last index used for it.
	 */
	private Map<String,Integer> sheetNamesMap=new HashMap<String, Integer>();
	/**
	 * The first use of a name returns it unchanged, and later uses add " 2", " 3" and so on. Names
	 * over Excel's 31-character limit are cut to leave room for the index. For example, a
	 * 40-character base name gives its first 31 characters on first use, and its first 30
	 * characters plus "2" on second use.
	 */
	private String getSheetName(String sheetName) {
		int crtIndex = Integer.valueOf(1);
		String txtIndex="";
		if(sheetNamesMap.containsKey(sheetName)) {
			crtIndex = sheetNamesMap.get(sheetName)+1;
			txtIndex=String.valueOf(crtIndex);
		}
		sheetNamesMap.put(sheetName,crtIndex);

		String name = sheetName;
		if(txtIndex.length()>0) {
			name +=" "+txtIndex;
		}
		//长度不能超过31
		if(name.length()>31) {
			name=new StringBuilder(sheetName).append(" ").toString().substring(0,31-txtIndex.length())+txtIndex;
		}
		return name;
	}

	public void run()
	{
		doExportExcel();
	}

	private void doExportExcel() {
		// Free users get no export and no message.
		if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) return;

		String defName = "审核分析结果";
		Project project = util.getProject();
		if(project!=null) {
			defName = project.getName()+defName;
		}
		//选择保存的文件目录
		String filePath = getExportFilePath(ShellUtils.getActiveShell(),defName);
		// The path is null or empty when the user cancels or declines to overwrite.
		if(StringUtil.isStringEmptyOrNull(filePath)) {
			return;
		}

		List<UnitProject> items = getUnitPrjs();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		sheetNamesMap.clear();

		ColumnGenExcelExporter exporter=new ColumnGenExcelExporter(colListingGenerator);
		for (CostItem item : items) {
			AuditAnalysisData analysisData=util.getDataByCostItem(item);
			//清单
			List<AuditAnalysisModel> listingModels=analysisData.getListingModels();
			if(!CollectionUtil.isEmpty(listingModels)) {
				//检查有没有汇总表，没有就不输出清单了。
				boolean hasListing=false;
				for (AuditAnalysisModel auditAnalysisModel : listingModels) {
					List<AuditAnalysisModel> childrenByClass = auditAnalysisModel.getChildrenByClass(AuditAnalysisModel.class);
					hasListing=hasListing||!CollectionUtil.isEmpty(childrenByClass);
					if(hasListing) {
						break;
					}
				}
				if(hasListing) {
					exporter.setColumnGen(colListingGenerator);
					exporter.iniColumnGenInfo(colListingGenerator);
					exporter.writeBookSheet(getSheetName(item.getDispName()+"-分部、措施"));
					exporter.writeDataInfo(listingModels,"分部/措施清单核增核减分析");
				}
			}
			//费用表
			List<AuditAnalysisModel> costTabModels=analysisData.getCostTabModels();
			if(!CollectionUtil.isEmpty(costTabModels)) {
				//检查下值是否全部为0；
				boolean isEmpty=true;
				for (AuditAnalysisModel auditAnalysisModel : costTabModels) {
					ValueSet valueSet = auditAnalysisModel.getValueSet();
					if(valueSet==null) {
						continue;
					}
					Double value = valueSet.getValue("核增核减");
					if(value!=null&&!NumberUtil.doubleIsZero(value)) {
						isEmpty=false;
						break;
					}
				}
				if(!isEmpty) {
					exporter.setColumnGen(colCostTabGenerator);
					exporter.iniColumnGenInfo(colCostTabGenerator);
					exporter.writeBookSheet(getSheetName(item.getDispName()+"-费用表"));
					exporter.writeDataInfo(costTabModels,"费用表核增核减分析");
				}
			}
		}
		// The file is saved once, after all unit projects are handled. This happens even if no
		// sheet was written.
		exporter.saveExcleFile(filePath);
		exporter.finalExport();
	}


	/**
	 * Keeps only the direct UnitProject children of the project that util.hasHZHJ accepts, in
	 * their original order.
	 */
	private List<UnitProject> getUnitPrjs() {
		List<UnitProject> unitPrjs = util.getProject().getChildrenByClass(UnitProject.class);
		List<UnitProject> results = new ArrayList<UnitProject>();
		for (UnitProject unitPrj : unitPrjs) {
			if(util.hasHZHJ(unitPrj)) {
				results.add(unitPrj);
			}
		}
		return results;
	}

	/**
	 * Returns the chosen path as the dialog gives it. The result is null or empty when the dialog
	 * is cancelled, and null when the user declines to overwrite an existing file.
	 */
	private static String getExportFilePath(Shell shell,String defName) {
		FileDialog desFileDialog = new FileDialog(shell,SWT.SAVE);
		desFileDialog.setText("选择保存的目录.");
		desFileDialog.setFilterExtensions(new String[]{"*.xls"});
		desFileDialog.setFilterNames(new String[]{"Excel文件(*.xls)"});
		desFileDialog.setFileName(defName);
		String filePath = desFileDialog.open();
		if(StringUtil.isStringEmptyOrNull(filePath)) {
			return filePath;
		}
		File file = new File(filePath);
		//如果文件已存在
		if(file.exists()){
			int result = DialogAssistant.openQuestion("覆盖原有文件", "取消", "文件名已存在，是否覆盖");
			if(result!=Dialog.OK){
				return null;
			}
		}
		return filePath;
	}

}
