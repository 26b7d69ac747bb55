/*
 * Exports the active project's main-control listings, step-cost listings, safety-fee rates and
 * main materials into an .xls workbook built from a template. run asks for a save path, and
 * exportXLSFile copies the template there and loads it into the shared exptWB field. Four export
 * methods then each collect their data through a gen/build method and append rows to an output
 * sheet by copying styled rows from a matching template sheet. Only after all four have run are
 * the template sheets removed and the workbook saved, and the user is then offered the chance to
 * open the file.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 导出主要项目Excel
 */

public class ExportZZZYExcelAction implements IWorkbenchWindowActionDelegate {
	
	/**
	 * Workbook loaded from the copied template file; every export and write method reads it, so
	 * they only work after exportXLSFile has set it.
	 */
	private Workbook exptWB;

	public void run(IAction action) {
		Project activePrjItem = ProjectViewUtils.getActiveProject();
		
		// The active project's name gives the default file name, so run assumes a project is
		// active.
		FileDialog dialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(), activePrjItem.getName()+".xls", "");
		dialog.setText("选择主要项目保存路径");
		dialog.setFilterNames(new String[] { "Excel文档" });
		dialog.setFilterExtensions(new String[] { "*.xls" });
		String path = dialog.open();
		
		// A cancelled dialog yields no path, and then nothing is copied or written.
		if (StringUtil.isStringEmptyOrNull(path)) {
			return;
		}
		
		exportXLSFile(activePrjItem, path);
	}
	
	/**
	 * 导出Excel
	 * 
	 * @param project
	 * @param exptFilePath
	 */
	private void exportXLSFile(Project project, String exptFilePath) {
		// The template lives under the system data path in two fixed subfolders. Copying it over
		// the chosen file is how the export starts, so a failed copy is reported as the target
		// file still being open.
		File excelFile = new File(FileUtil.build(SystemPathInfo.getSystemDataFilePath(), new String[] { "招投标", "漳州" }), "主要项目模板.xls");
		boolean result = FileUtil.copyFile(excelFile, new File(exptFilePath));
		if(!result){
			String msg = "导出主要项目失败，请关闭"+exptFilePath+"文件后重新导出。";
			DialogAssistant.openInfomation(msg);
			return;
		}
		// An IOException is only printed; the null check below then stops the export without
		// saving.
		try {
			this.exptWB = HSSFUtil.getWorkbook(exptFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(exptWB==null)
			return;
		
		// These four exports must run before the template sheets are removed below, because each
		// copies its rows from one of them.
		exptZYListing(project);
		
		exptZYStepCostListing(project);
		
		exptAQWMSGF(project);
		
		exptZYMaterial(project);
		
		// Each index is looked up again by name right before removal, so the shift in indexes
		// after a removal does not matter.
		exptWB.removeSheetAt(exptWB.getSheetIndex("listing"));
		exptWB.removeSheetAt(exptWB.getSheetIndex("stepcost"));
		exptWB.removeSheetAt(exptWB.getSheetIndex("aqwmsgf"));
		exptWB.removeSheetAt(exptWB.getSheetIndex("material"));
		// With the templates gone, sheet 0 is the first output sheet, and the file opens on it.
		exptWB.setActiveSheet(0);
		exptWB.setSelectedTab(0);
		
		HSSFUtil.saveExcleFile(exptWB, exptFilePath);
		HSSFUtil.clearStyleCache();
		
		String msg = "导出主要项目成功，导出路径" + exptFilePath + "。\n"+"是否打开导出的文件？";
		// A reply of 0 to the question is treated as yes.
		if(DialogAssistant.openQuestion(msg)==0){
			IOSSupportService osService = ServiceFactory.createService(IOSSupportService.class);
			osService.openFile(exptFilePath);
		}
	}
	
	/**
	 * Sub projects paired with their unit projects are needed for the per-unit safety-fee rate
	 * table; with no sub projects the sheets stay untouched.
	 */
	public void exptAQWMSGF(Project project) {
		Tuples<SubProject, List<UnitProject>> unitPrjs = genExptUnitProjects(project);
		if (CollectionUtil.isTuplesEmpty(unitPrjs)) {
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("aqwmsgf"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("附件C安全文明施工费"));
		
		writeAQWMSGF(unitPrjs, tmpSheet, exptSheet);
	}
	
	/**
	 * Main materials grouped by unit project; units without any are already dropped by
	 * genExptZYMaterial.
	 */
	public void exptZYMaterial(Project project) {
		Tuples<UnitProject,List<Material>> genExptZYMaterials=genExptZYMaterial(project);
		if (CollectionUtil.isTuplesEmpty(genExptZYMaterials)) {
			return;
		}
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("material"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("附件D影响工程质量的主要材料及设备表"));
		
		writeZYMaterial(genExptZYMaterials,tmpSheet, exptSheet);
	}
	
	/**
	 * Step-cost listings share the listing writer and the same four-row template layout, only with
	 * the "stepcost" template sheet.
	 */
	public void exptZYStepCostListing(Project project) {
		Tuples<UnitProject, Tuples<CostItem, List<Listing>>> unitListings = genExptZYStepListing(project);
		if (CollectionUtil.isTuplesEmpty(unitListings)) {
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("stepcost"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("附件B影响工程质量的措施项目控制单价"));
		
		writeZYListing(unitListings, tmpSheet, exptSheet);
	}
	
	/**
	 * When unit-cost mode applies, the units come from the owners of groups, otherwise from the
	 * project's unit projects directly.
	 */
	public void exptZYListing(Project project) {
		Tuples<UnitProject, Tuples<CostItem, List<Listing>>> unitListings = genExptZYListing(project);
		if (CollectionUtil.isTuplesEmpty(unitListings)) {
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("listing"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("附件A主要分部分项工程控制单价"));
		
		writeZYListing(unitListings, tmpSheet, exptSheet);
	}
	
	/**
	 * Appends one block per unit by walking every template row in order. Template row 0 gets the
	 * project and unit name, and template row 2 is repeated once per material, with other rows
	 * copied as they are. Example: four template rows and three materials give title, row 1, three
	 * material rows and row 3, six rows in all.
	 */
	private void writeZYMaterial(Tuples<UnitProject,List<Material>> genExptZYMaterials, Sheet tmpSheet, Sheet exptSheet) {
		
		for (Iterator iterator = genExptZYMaterials.iterator(); iterator.hasNext();) {
			Tuple<UnitProject,List<Material>> stepListing = (Tuple<UnitProject,List<Material>>) iterator.next();
			// Each block starts just after the rows the sheet holds so far, so blocks stack under
			// the sheet's existing content.
			int startIndex = exptSheet.getPhysicalNumberOfRows();
			int creRowIndex = 0;
			
			int dataRowIndex = 0;
			Iterator<Row> rowIterator =tmpSheet.rowIterator();
			List<Material> materials=stepListing.right();
			while(rowIterator.hasNext()){//遍历模板
				Row tmpUnitRow = rowIterator.next();
				Row newRow=exptSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
				if(dataRowIndex==0){
					Cell cell = newRow.getCell(0);
					UnitProject unit = stepListing.left();
					cell.setCellValue("工程名称："+((CostItem)unit.getOwner()).getName()+"_"+unit.getName());
				}else if(dataRowIndex==2){
					for(int i=0;i<materials.size();i++){
						Material material = materials.get(i);
						fillMaterial(newRow, material, i+1);
						// Stopping before the copy for the next row keeps an unfilled template row
						// from being left after the last material.
						if(i==materials.size()-1){
							break;
						}
						newRow = exptSheet.createRow(startIndex + creRowIndex++);
						HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
					}
				}
				dataRowIndex++;
			}
			
		}
	}
	
	/**
	 * For each unit, writes a title row (template row 0), a header (row 1), then for each group a
	 * heading row (row 2) followed by one row per listing (row 3). Group numbers restart per unit,
	 * and listing numbers restart per group. Example: one unit with groups of 3 and 1 listings
	 * yields 2 + 1 + 3 + 1 + 1 = 8 rows.
	 */
	public void writeZYListing(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> unitListings,
			Sheet listingTmpSheet, Sheet listingSheet) {
		for (Iterator iterator = unitListings.iterator(); iterator.hasNext();) {
			Tuple<UnitProject, Tuples<CostItem, List<Listing>>> unitListing = (Tuple<UnitProject, Tuples<CostItem, List<Listing>>>) iterator.next();
			int startIndex = listingSheet.getPhysicalNumberOfRows();
			int creRowIndex = 0;
			int fbIndex = 1;
			
			Row tmpUnitRow = listingTmpSheet.getRow(0);
			Row newRow = listingSheet.createRow(startIndex + creRowIndex++);
			HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
			Cell cell = newRow.getCell(0);
			UnitProject unit = unitListing.left();
			// The title joins the name of the unit's owner and the unit's name with an underscore.
			cell.setCellValue("工程名称："+((CostItem)unit.getOwner()).getName()+"_"+unit.getName());
			
			Row tmpHeadRow = listingTmpSheet.getRow(1);
			newRow = listingSheet.createRow(startIndex + creRowIndex++);
			HSSFUtil.copyRow(exptWB, tmpHeadRow, newRow, true);
			
			Tuples<CostItem, List<Listing>> spcListings = unitListing.right();
			
			for (Iterator iterator1 = spcListings.iterator(); iterator1.hasNext();) {
				Tuple<CostItem, List<Listing>> specListing = (Tuple<CostItem, List<Listing>>) iterator1.next();
				Row tmpFBRow = listingTmpSheet.getRow(2);
				newRow = listingSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpFBRow, newRow, true);
				
				cell = newRow.getCell(0);
				cell.setCellValue(NumberUtil.transToGB(String.valueOf(fbIndex)));	//分部工程序号
				cell = newRow.getCell(1);
				cell.setCellValue(specListing.left().getName());					//分部工程名称
				fbIndex++;
				
				List<Listing> listings = specListing.right();
				int listingIndex = 1;
				for (Listing listing : listings) {
					Row tmpListingRow = listingTmpSheet.getRow(3);
					newRow = listingSheet.createRow(startIndex + creRowIndex++);
					HSSFUtil.copyRow(exptWB, tmpListingRow, newRow, true);
					fillGrpListing(newRow, listing, listingIndex++);
				}
			}
		}
	}
	
	/**
	 * Writes a single title row for the whole project, taken from the owner of the first sub
	 * project, then a header. After that come one heading row per sub project, numbered in
	 * parentheses, and one row per unit with its safety-fee rate.
	 */
	public void writeAQWMSGF(
			Tuples<SubProject, List<UnitProject>> unitProjects,
			Sheet tmpSheet, Sheet exptSheet) {
		
		if (CollectionUtil.isTuplesEmpty(unitProjects)) {
			return;
		}
		
		int startIndex = exptSheet.getPhysicalNumberOfRows();
		int subIndex=1;
		int creRowIndex = 0;
		
		Row tmpUnitRow = tmpSheet.getRow(0);
		Row newRow = exptSheet.createRow(startIndex + creRowIndex++);
		HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
		Cell cell = newRow.getCell(0);
		cell.setCellValue("工程名称："+((CostItem)unitProjects.get(0).left().getOwner()).getName());
		
		Row tmpHeadRow = tmpSheet.getRow(1);
		newRow = exptSheet.createRow(startIndex + creRowIndex++);
		HSSFUtil.copyRow(exptWB, tmpHeadRow, newRow, true);
		

		for (Iterator iterator = unitProjects.iterator(); iterator.hasNext();) {
			Tuple<SubProject, List<UnitProject>> unitinfo = (Tuple<SubProject, List<UnitProject>>) iterator.next();
			//子项目信息
			Row tmpFBRow = tmpSheet.getRow(2);
			newRow = exptSheet.createRow(startIndex + creRowIndex++);
			HSSFUtil.copyRow(exptWB, tmpFBRow, newRow, true);	
			
			cell = newRow.getCell(0);
			// subIndex advances even for a sub project with no units, whose heading row stays in
			// the sheet without unit rows.
			cell.setCellValue("("+NumberUtil.transToGB(String.valueOf(subIndex++))+")");
			cell = newRow.getCell(1);
			cell.setCellValue(unitinfo.left().getName());
			
			//单位工程信息
			List<UnitProject> units = unitinfo.right();
			if(CollectionUtil.isEmpty(units))
				continue;
			
			int unitIndex= 1;
			for (UnitProject unit : units) {
				
				Row tmpListingRow = tmpSheet.getRow(3);
				newRow = exptSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpListingRow, newRow, true);		
				
				newRow.getCell(0).setCellValue(String.valueOf(unitIndex++));
				newRow.getCell(1).setCellValue(unit.getName());
				// The rate is looked up in the cost table of the "CS" step cost under the unit's
				// first item, which is cast to SpecListing.
				SpecListing spec = (SpecListing) unit.getItem(0);
				StepCost stepCost = (StepCost) spec.getObjectByName("CS");
				CostTab ct=stepCost.getCostTab();
				CalcCostItem findItem = ct.getItemByCode("AQWMSGF");
				
				// A missing "AQWMSGF" item leaves the cell blank. Otherwise the rate is rounded to
				// two places and printed with a trailing percent sign.
				String value=findItem==null?"":
				StringUtil.formatDoubleValue(FuncMath.roundFloatTo(findItem.getRate(), 2))+"%";
				
				newRow.getCell(2).setCellValue(value);
			}
			
		}
	}

	/**
	 * Fills columns 0–6 of a copied template row and rewrites the price formula in column 7 so it
	 * points at column G of this row. POI rows are 0-based and Excel references 1-based, hence the
	 * +1. Example: row number 9 with no template formula gives "ROUND(G10*0.85,2)". A template
	 * formula keeps its form, and only its first G reference is moved.
	 */
	private void fillGrpListing(Row row, Listing listing, int rowIndex) {
		row.getCell(0).setCellValue(String.valueOf(rowIndex));
		row.getCell(1).setCellValue(listing.getDispCode());
		row.getCell(2).setCellValue(listing.getName());
		row.getCell(3).setCellValue(listing.getFeature());
		row.getCell(4).setCellValue(listing.getCalcUnit());
		
		row.getCell(5).setCellValue(listing.getQty());
		row.getCell(6).setCellValue(listing.getPrice());
		String cellFormula = row.getCell(7).getCellFormula();
		if(StringUtil.isStringEmptyOrNull(cellFormula)){
			cellFormula = "ROUND(G"+(row.getRowNum()+1)+"*0.85,2)";
		}else{
			// Only the first "G" followed by digits is replaced, so any other references in the
			// template formula stay as written.
			cellFormula = cellFormula.replaceFirst("G\\d+", "G"+(row.getRowNum()+1));
		}
		row.getCell(7).setCellFormula (cellFormula);
	}
	/**
	 * 填充主要材料
	 * @param row
	 * @param material
	 * @param rowIndex
	 */
	private void fillMaterial(Row row, Material material, int rowIndex) {
		row.getCell(0).setCellValue(String.valueOf(rowIndex));
		row.getCell(1).setCellValue(material.getDispCode());
		row.getCell(2).setCellValue(material.getName());
		row.getCell(3).setCellValue(material.getMspec());
		row.getCell(4).setCellValue(material.getCalcUnit());
		
		row.getCell(5).setCellValue(material.getMarketPrice());
		String cellFormula = row.getCell(6).getCellFormula();
		if(StringUtil.isStringEmptyOrNull(cellFormula)){
			cellFormula = "ROUND(F"+(row.getRowNum()+1)+"*0.85,2)";
		}else{
			cellFormula = cellFormula.replaceFirst("F\\d+", "F"+(row.getRowNum()+1));
		}
		row.getCell(6).setCellFormula (cellFormula);
	}
	
	/**
	 * 生成主要材料
	 * @param project
	 * @return
	 */
	private Tuples<UnitProject, List<Material>> genExptZYMaterial(Project project) {
		Tuples<UnitProject, List<Material>> result = new Tuples<UnitProject, List<Material>>();
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(units)) 
			return result;
		
		MaterialList materialList = project.getMaterialList();
		// Without materials there is nothing to match, so an empty result goes back and the
		// material export is skipped.
		if(!materialList.hasChildren())
			return result;
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		
		for (UnitProject unitproject : units) {
			long uid = unitproject.getId();
			List<Material> mainMaterials = new ArrayList<Material>();

			for (BaseItem bitem : matelist) {
				Material mate=(Material) bitem;
				// Zero or negative quantity means the material is not used in this unit.
				if(getMateQty(mate, uid)<=0) 
					continue;
				if(!mate.isMainMate())
					continue;
				mainMaterials.add(mate);
			}
			if(!CollectionUtil.isEmpty(mainMaterials)){
				result.add(unitproject, mainMaterials);
			}
		}
		return result;
	}
	
	/**
	 * 生成单位工程对象
	 * @param project
	 * @return
	 */
	private Tuples<SubProject, List<UnitProject>> genExptUnitProjects(
			Project project) {
		Tuples<SubProject, List<UnitProject>> result = new Tuples<SubProject, List<UnitProject>>();
		List<SubProject> subs = project.getChildrenByClass(SubProject.class);
		for (SubProject subProject : subs) {
			result.add(subProject, subProject.getChildrenByClass(UnitProject.class));
		}
		return result;
	}
	
	/**
	 * Protected and overridable quantity lookup, passing the unit id to getAllQty. Only a result
	 * above zero counts as use.
	 */
	protected double getMateQty(Material mate,long id){
		return mate.getAllQty(id);
	}
	/**
	 * 生成主要清单项目
	 * @param project
	 * @return
	 */
	private Tuples<UnitProject,Tuples<CostItem,List<Listing>>> genExptZYListing(Project project) {
		Tuples<UnitProject,Tuples<CostItem,List<Listing>>> result = new Tuples<UnitProject,Tuples<CostItem,List<Listing>>>();
		
		boolean unitCost = project.isUnitCost();
		
		if(unitCost){
			List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
			if(CollectionUtil.isEmpty(grps)) 
				return null;
			for (GrpListing grp : grps) {
				if(!grp.hasChildren()) continue;
				buildUnitCostMainListings(result, grp);
			}
		}else{
			List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
			if(CollectionUtil.isEmpty(units)) 
				return null;
			for (UnitProject unit : units) {
				if(!unit.hasChildren()) continue;
				buildFBCostMainListings(result, unit);
			}
		}
		return result;
	}
	
	/**
	 * Mirrors genExptZYListing but walks StepCost nodes, so it fills the step-cost sheet instead
	 * of the listing sheet.
	 */
	private Tuples<UnitProject,Tuples<CostItem,List<Listing>>> genExptZYStepListing(Project project) {
		Tuples<UnitProject,Tuples<CostItem,List<Listing>>> result = new Tuples<UnitProject,Tuples<CostItem,List<Listing>>>();
		
		boolean unitCost = project.isUnitCost();
		
		if(unitCost){
			List<StepCost> grps = project.getChildrenByClass(StepCost.class);
			if(CollectionUtil.isEmpty(grps)) 
				return null;
			for (StepCost grp : grps) {
				if(!grp.hasChildren()) continue;
				buildUnitCostMainListings(result, grp);
			}
		}else{
			List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
			if(CollectionUtil.isEmpty(units)) 
				return null;
			for (UnitProject unit : units) {
				if(!unit.hasChildren()) continue;
				buildStepCostMainListings(result, unit);
			}
		}
		return result;
	}

	/**
	 * Collects main listings per GrpListing, keyed by the group's owner cast to SpecListing. The
	 * unit is added only if at least one group produced main listings.
	 */
	public void buildFBCostMainListings(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> result,
			UnitProject unit) {
		List<GrpListing> grps = unit.getChildrenByClass(GrpListing.class);
		if(CollectionUtil.isEmpty(grps)) 
			return;
		Tuples<CostItem, List<Listing>> tItems = new Tuples<CostItem, List<Listing>>();
		for(GrpListing grp:grps){
			List<Listing> listings = grp.getChildrenByClass(Listing.class);
			List<Listing> mainListings = getMainListings(listings);
			if(CollectionUtil.isEmpty(mainListings))
				continue;
			tItems.add((SpecListing)grp.getOwner(), mainListings);
		}
		if(!CollectionUtil.isTuplesEmpty(tItems))
			result.add(unit, tItems);
	}
	
	/**
	 * Same as buildFBCostMainListings, but reads listings from the unit's StepCost children.
	 */
	public void buildStepCostMainListings(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> result,
			UnitProject unit) {
		List<StepCost> grps = unit.getChildrenByClass(StepCost.class);
		if(CollectionUtil.isEmpty(grps)) 
			return;
		Tuples<CostItem, List<Listing>> tItems = new Tuples<CostItem, List<Listing>>();
		for(StepCost grp:grps){
			List<Listing> listings = grp.getChildrenByClass(Listing.class);
			List<Listing> mainListings = getMainListings(listings);
			if(CollectionUtil.isEmpty(mainListings))
				continue;
			tItems.add((SpecListing)grp.getOwner(), mainListings);
		}
		if(!CollectionUtil.isTuplesEmpty(tItems))
			result.add(unit, tItems);
	}

	/**
	 * Keeps only Caption items and takes their related listings instead of direct children. The
	 * result is keyed by the group's owner's owner, so grp must sit two levels under a
	 * UnitProject.
	 */
	public void buildUnitCostMainListings(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> result,
			CostItem grp) {
		List<CostItem> cCItems = CalcUtil.getItems(grp, 0);	//获取分组内的所有项目
		if(CollectionUtil.isEmpty(cCItems)) 
			return;
		Tuples<CostItem, List<Listing>> tItems = new Tuples<CostItem, List<Listing>>();
		for(CostItem costItem:cCItems){
			if(!(costItem instanceof Caption))
				continue;
			Caption caption = (Caption) costItem;
			List<Listing> listings = caption.getRelatedListing();
			List<Listing> mainListings = getMainListings(listings);
			if(CollectionUtil.isEmpty(mainListings))
				continue;
			tItems.add(costItem, mainListings);
		}
		if(!CollectionUtil.isTuplesEmpty(tItems)){
			// The cast assumes the group's grand-owner is a UnitProject.
			result.add((UnitProject)grp.getOwner().getOwner(), tItems);
		}
	}

	/**
	 * 过滤出主要控制清单项目
	 * 
	 * @param listings
	 * @return
	 */
	private List<Listing> getMainListings(List<Listing> listings) {
		List<Listing> mainListings = new ArrayList<Listing>();
		if(CollectionUtil.isEmpty(listings))
			return mainListings;
		for (Listing listing : listings) {
			if(!listing.isMainCtrlItem())
				continue;
			mainListings.add(listing);
		}
		return mainListings;
	}

	/**
	 * Required by IWorkbenchWindowActionDelegate. run reads the active project itself, so
	 * selection changes are not tracked.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

	/**
	 * No resources are held between runs apart from exptWB, so there is nothing to release here.
	 */
	public void dispose() {
		
	}

	/**
	 * The window is not needed, since run finds its shell and project on its own.
	 */
	public void init(IWorkbenchWindow window) {
		
	}

}
