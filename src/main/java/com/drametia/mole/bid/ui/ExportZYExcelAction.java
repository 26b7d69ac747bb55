/*
 * Exports a project's key listing items, step-cost items and main materials to an .xls file built
 * from a template. run asks for a save path, and exportXLSFile copies the template there and loads
 * it into exptWB. For each of the three kinds, a gen method first collects data per unit project,
 * then a write method copies rows from a template sheet ("listing", "stepcost" or "material") into
 * the matching output sheet and fills them. The template sheets are removed only after all three
 * writes, then the workbook is saved and the user may open it. Every write step uses exptWB, so it
 * works only after exportXLSFile has loaded it.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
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
 * Eclipse workbench action in which only run does work, and the other delegate methods are empty.
 * exptWB holds the workbook of the current export and is reassigned on each export.
 */
public class ExportZYExcelAction implements IWorkbenchWindowActionDelegate {
	//导出的工作簿
	private Workbook exptWB;
	//主要项目、主要材料、措施项目技术标的导出
	public ExportZYExcelAction() {
	}
	
	/** 
	 * @see IActionDelegate
	 */
	public void run(IAction action) {		
		// active workingProject 
		Project activeProject = ProjectViewUtils.getActiveProject();
		// The suggested file name is the project name plus ".xls", and the dialog filters to .xls
		// files.
		FileDialog dialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(),activeProject.getName()+".xls", "");		
		dialog.setText("选择主要项目保存路径");
		dialog.setFilterNames(new String[] { "Excel文档" });
		dialog.setFilterExtensions(new String[] { "*.xls" });
		String saveFile = dialog.open();
		// A cancelled dialog gives an empty or null path, and nothing is written then.
		if(StringUtil.isStringEmptyOrNull(saveFile)){
			return;
		}
		exportXLSFile(activeProject,saveFile);
	}
	
	private void exportXLSFile(Project project,String filePath){
		// The template from the system data folder is copied over the chosen path first, so the
		// output keeps the template's sheets, styles and formulas. If the copy fails, the message
		// asks the user to close the file and export again.
		if(!FileUtil.copyFile(new File(SystemPathInfo.getSystemDataFilePath(), "招投标/龙岩/主要项目模板.xls"),
				new File(filePath))){
			DialogAssistant.openInfomation(new StringBuilder("导出主要项目失败，请关闭")
			.append(filePath).append("文件后重新导出。").toString());
			return;
		}
		try {
			exptWB = HSSFUtil.getWorkbook(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stops without a message when HSSFUtil returns no workbook.
		if(exptWB == null){
			return;
		}
		// All three writes must run before the template sheets are deleted below, because each one
		// copies rows from its template sheet.
		exptZYListing(project);
		exptZYStepCostListing(project);
		exptZYMaterial(project);
		
		//删除临时页数据
		exptWB.removeSheetAt(exptWB.getSheetIndex("listing"));
		// Each index is looked up by name again, because removing a sheet shifts the indices of
		// the sheets after it.
		exptWB.removeSheetAt(exptWB.getSheetIndex("stepcost"));
		exptWB.removeSheetAt(exptWB.getSheetIndex("material"));
		
		//使选中页为第一页
		exptWB.setActiveSheet(0);
		// Makes the first remaining sheet both active and selected, so the file opens on it.
		exptWB.setSelectedTab(0);
		
		HSSFUtil.saveExcleFile(exptWB, filePath);
		HSSFUtil.clearStyleCache();
		
		// A return value of 0 from the question dialog opens the saved file through
		// IOSSupportService.
		if (DialogAssistant
				.openQuestion(new StringBuilder("导出主要项目成功，导出路径")
						.append(filePath).append("。\n是否打开导出的文件？").toString()) == 0) {
			ServiceFactory
					.createService(IOSSupportService.class).openFile(filePath);
		}
		
	}
	
	/**
	 * 导出主要项目主要材料
	 * @param project
	 */
	public void exptZYMaterial(Project project){
		Tuples<UnitProject,List<Material>> genExptZYMaterials = genExptZYMaterial(project);
		// Nothing is written when no unit has a main material, but exportXLSFile still deletes the
		// "material" template sheet afterwards.
		if (CollectionUtil.isTuplesEmpty(genExptZYMaterials)){
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("material"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("影响工程质量主要材料"));
		
		writeZYMaterial(genExptZYMaterials,tmpSheet,exptSheet);
	}
	
	/**
	 * 导出主要项目措施项目
	 * @param project
	 */
	public void exptZYStepCostListing(Project project){
		Tuples<UnitProject, List<Listing>> stepCostListings = genExptZYStepCostListing(project);
		// Nothing is written when no unit has a main step-cost listing.
		if (CollectionUtil.isTuplesEmpty(stepCostListings)){
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("stepcost"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("影响工程质量措施项目"));
		
		writeZYCSListing(stepCostListings,tmpSheet,exptSheet);
	}
	
	/**
	 * 导出主要项目落单
	 * @param project
	 */
	public void exptZYListing(Project project){
		Tuples<UnitProject,Tuples<CostItem,List<Listing>>> unitListings = genExptZYListing(project);
		// genExptZYListing may return null as well as an empty result, and nothing is written in
		// either case.
		if (CollectionUtil.isTuplesEmpty(unitListings)){
			return;
		}
		
		Sheet tmpSheet = exptWB.getSheetAt(exptWB.getSheetIndex("listing"));
		Sheet exptSheet = exptWB.getSheetAt(exptWB.getSheetIndex("主要分部分项工程"));
		
		writeZYListing(unitListings,tmpSheet,exptSheet);
	}
	
	private void writeZYMaterial(Tuples<UnitProject,List<Material>> genExptZYMaterials,Sheet tmpSheet,
			Sheet exptSheet) {
		// For each unit, the whole template sheet is copied as one block under the rows already in
		// the output sheet. Template row 0 becomes the title "工程名称：" + owner name + "_" + unit
		// name, template row 2 is repeated once per material, and every other template row is
		// copied once unchanged.
		for(Iterator iterator = genExptZYMaterials.iterator();iterator.hasNext();){
			//字段的左边为单位工程，右边为对应的主要材料
			Tuple<UnitProject,List<Material>> stepListing = (Tuple<UnitProject,List<Material>>) iterator.next();
			// Counting physical rows puts each unit's block directly under the previous one.
			int startIndex = exptSheet.getPhysicalNumberOfRows();
			int creRowIndex = 0;
			int dataRowIndex = 0;
			
			//复制单位工程行
			Iterator<Row> rowIterator = tmpSheet.rowIterator();	
			List<Material> materials = stepListing.right();
			while (rowIterator.hasNext()) {
				Row tmpUnitRow = rowIterator.next();
				// creRowIndex counts the rows written in this block, while dataRowIndex counts the
				// template rows read.
				Row newRow = exptSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
				if(dataRowIndex == 0){
					Cell cell = newRow.getCell(0);
					UnitProject unit = stepListing.left();
					cell.setCellValue(new StringBuilder("工程名称：").append(
							((CostItem)unit.getOwner()).getName()).append("_").append(
							unit.getName()).toString());
				}else if(dataRowIndex == 2){
					// Example with three materials: the copied row at block offset 2 is filled as
					// No. 1, then offsets 3 and 4 are created from the same template row as No. 2
					// and No. 3. The break avoids an extra empty row after the last item, so any
					// later template rows start at offset 5.
					for(int i=0;i<materials.size();i++){
						Material material = materials.get(i);
						fillMaterial(newRow, material, i+1);
						
						if(i == materials.size() - 1){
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
	 * Uses the same block layout as writeZYMaterial, filling each step-cost listing through
	 * fillStepCostListing. The lists are never empty, because genExptZYStepCostListing drops units
	 * that have none.
	 */
	private void writeZYCSListing(Tuples<UnitProject,List<Listing>> stepCostListings,Sheet tmpSheet,
			Sheet exptSheet) {
		for(Iterator iterator = stepCostListings.iterator();iterator.hasNext();){
			//字段的左边为单位工程，右边为对应的主要落单
			Tuple<UnitProject,List<Listing>> stepListing = (Tuple<UnitProject,List<Listing>>) iterator.next();
			int startIndex = exptSheet.getPhysicalNumberOfRows();
			int creRowIndex = 0;
			int dataRowIndex = 0;
			
			//复制单位工程行
			Iterator<Row> rowIterator = tmpSheet.rowIterator();	
			List<Listing> listings = stepListing.right();
			while (rowIterator.hasNext()) {
				//行处理
				Row tmpUnitRow = rowIterator.next();
				Row newRow = exptSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
				
				if(dataRowIndex == 0){
					Cell cell = newRow.getCell(0);
					UnitProject unit = stepListing.left();
					cell.setCellValue(new StringBuilder("工程名称：").append(
							((CostItem)unit.getOwner()).getName()).append("_").append(
							unit.getName()).toString());
				}else if(dataRowIndex == 2){
					for(int i=0;i<listings.size();i++){
						Listing listing = listings.get(i);
						fillStepCostListing(newRow, listing, i+1);
						
						if(i == listings.size() - 1){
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
	 * Reads fixed template rows: 0 is the unit title, 1 the header, 2 a part heading and 3 a
	 * listing row. Example: a unit with two parts of 2 and 1 listings gives title, header, part 1,
	 * listings 1 and 2, part 2, listing 1, which is 7 rows.
	 */
	public void writeZYListing(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> unitListings,
			Sheet listingTmpSheet, Sheet listingSheet) {
		for (Iterator iterator = unitListings.iterator();iterator.hasNext();) {
			Tuple<UnitProject, Tuples<CostItem, List<Listing>>> unitListing = (Tuple<UnitProject, Tuples<CostItem, List<Listing>>>) iterator.next();
			
			int startIndex = listingSheet.getPhysicalNumberOfRows();
			int creRowIndex = 0;
			//分部索引
			int fbIndex = 1;
			
			Row tmpUnitRow = listingTmpSheet.getRow(0);
			Row newRow = listingSheet.createRow(startIndex + creRowIndex++);
			HSSFUtil.copyRow(exptWB, tmpUnitRow, newRow, true);
			Cell cell = newRow.getCell(0);
			UnitProject unit = unitListing.left();
			cell.setCellValue(new StringBuilder("工程名称：").append(
					((CostItem)unit.getOwner()).getName()).append("_").append(
					unit.getName()).toString());
			//复制标题行
			Row tmpHeadRow = listingTmpSheet.getRow(1);
			newRow = listingSheet.createRow(startIndex + creRowIndex++);
			HSSFUtil.copyRow(exptWB, tmpHeadRow, newRow, true);
			
			Tuples<CostItem, List<Listing>> spcListings = unitListing.right();
			for (Iterator iterator1 = spcListings.iterator();iterator1.hasNext();) {
				Tuple<CostItem, List<Listing>> specListing = (Tuple<CostItem, List<Listing>>) iterator1.next();
				Row tmpFBRow = listingTmpSheet.getRow(2);
				newRow = listingSheet.createRow(startIndex + creRowIndex++);
				HSSFUtil.copyRow(exptWB, tmpFBRow, newRow, true);
				cell = newRow.getCell(0);
				// The part number is passed through NumberUtil.transToGB, and fbIndex restarts at
				// 1 for each unit.
				cell.setCellValue(NumberUtil.transToGB(String.valueOf(fbIndex)));
				cell = newRow.getCell(1);
				cell.setCellValue(specListing.left().getName());
				fbIndex++;
				
				List<Listing> listings = specListing.right();
				// Listing numbers restart at 1 for each part.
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
	 * Fills columns 0 to 6 from the listing, then points the formula in column 7 at this row's
	 * column G, which holds the price.
	 */
	private void fillGrpListing(Row row,Listing listing,int rowIndex){
		row.getCell(0).setCellValue(String.valueOf(rowIndex));
		row.getCell(1).setCellValue(listing.getDispCode());
		row.getCell(2).setCellValue(listing.getName());
		row.getCell(3).setCellValue(listing.getFeature());
		row.getCell(4).setCellValue(listing.getCalcUnit());
		row.getCell(5).setCellValue(listing.getQty());
		row.getCell(6).setCellValue(listing.getPrice());
		
		//处理公式的行
		String cellFormula = row.getCell(7).getCellFormula();
		// Copying a row keeps the template's formula references, so they are rewritten here.
		// Example: row index 9 is Excel row 10, so an empty formula becomes ROUND(G10*0.85,2), and
		// a copied ROUND(G4*0.85,2) becomes ROUND(G10*0.85,2). Only the first G reference is
		// replaced.
		if(StringUtil.isStringEmptyOrNull(cellFormula)){
			cellFormula = new StringBuilder("ROUND(G").append(
					row.getRowNum()+1).append("*0.85,2)").toString();
		}else{
			cellFormula = cellFormula.replaceFirst("G\\d+", new StringBuilder("G")
			.append(row.getRowNum()+1).toString());
		}
		
		row.getCell(7).setCellFormula(cellFormula);
	}
	
	/**
	 * Works like fillGrpListing without the feature column, so price lands in column 5 (F) and the
	 * formula sits in column 6.
	 */
	private void fillStepCostListing(Row row,Listing listing,int rowIndex){
		row.getCell(0).setCellValue(String.valueOf(rowIndex));
		row.getCell(1).setCellValue(listing.getDispCode());
		row.getCell(2).setCellValue(listing.getName());
		row.getCell(3).setCellValue(listing.getCalcUnit());
		row.getCell(4).setCellValue(listing.getQty());
		row.getCell(5).setCellValue(listing.getPrice());
		
		//处理公式的行
		String cellFormula = row.getCell(6).getCellFormula();
		if(StringUtil.isStringEmptyOrNull(cellFormula)){
			cellFormula = new StringBuilder("ROUND(F").append(
					row.getRowNum()+1).append("*0.85,2)").toString();
		}else{
			// Only the first F reference is moved to this row's number.
			cellFormula = cellFormula.replaceFirst("F\\d+", new StringBuilder("F")
			.append(row.getRowNum()+1).toString());
		}
		
		row.getCell(6).setCellFormula(cellFormula);
	}
	
	/**
	 * Writes the market price into column 5 (F), and the formula in column 6 is re-pointed at this
	 * row the same way as for listings.
	 */
	private void fillMaterial(Row row,Material material,int rowIndex){
		row.getCell(0).setCellValue(String.valueOf(rowIndex));
		row.getCell(1).setCellValue(material.getDispCode());
		row.getCell(2).setCellValue(material.getName());
		row.getCell(3).setCellValue(material.getMspec());
		row.getCell(4).setCellValue(material.getCalcUnit());
		row.getCell(5).setCellValue(material.getMarketPrice());
		
		//处理公式的行
		String cellFormula = row.getCell(6).getCellFormula();
		if(StringUtil.isStringEmptyOrNull(cellFormula)){
			cellFormula = new StringBuilder("ROUND(F").append(
					row.getRowNum()+1).append("*0.85,2)").toString();
		}else{
			cellFormula = cellFormula.replaceFirst("F\\d+", new StringBuilder("F")
			.append(row.getRowNum()+1).toString());
		}
		
		row.getCell(6).setCellFormula(cellFormula);	
	}
	
	//生成导出主要项目的材料
	private Tuples<UnitProject,List<Material>> genExptZYMaterial(Project project){
		Tuples<UnitProject,List<Material>> result = new Tuples<>();
		
		// An empty result is returned when there are no units or the material list has no
		// children.
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(units)){
			return result;
		}
		MaterialList materialList = project.getMaterialList();
		if(!materialList.hasChildren()){
			return result;
		}
		
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		// The same project-wide material list is scanned for each unit. A material is kept when it
		// is flagged as main and its quantity in that unit is above zero, and units with no such
		// material are left out.
		for (UnitProject unitproject: units){
			long uid = unitproject.getId();
			List<Material> mainMaterials = new ArrayList<>();
			for (BaseItem bitem: matelist){
				Material mate = (Material)bitem;
				if(getMateQty(mate,uid)<=0 || !mate.isMainMate()){
					continue;
				}
				mainMaterials.add(mate);
			}
			//有主要材料
			if(!CollectionUtil.isEmpty(mainMaterials)){
				result.add(unitproject,mainMaterials);
			}
		}
		return result;
	}
	
	/**
	 * Returns the material's quantity within the unit whose id is given. Being protected, it can
	 * be overridden.
	 */
	protected double getMateQty(Material mate,long id){
		return mate.getAllQty(id);	
	}
	
	//生成导出主要项目的措施项目行
	private Tuples<UnitProject,List<Listing>> genExptZYStepCostListing(Project project){
		Tuples<UnitProject,List<Listing>> result = new Tuples<>();
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		
		if (CollectionUtil.isEmpty(units)){
			return result;
		}
		
		// Main listings from every StepCost of a unit are joined into one flat list in child
		// order.
		for (UnitProject unitProject :units) {
			//获取所有的措施费
			List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
			
			if(CollectionUtil.isEmpty(stepCosts)){
				continue;
			}
			
			List<Listing> mainListings = new ArrayList<>();
			for (StepCost stepCost : stepCosts) {
				List<Listing> listings = stepCost.getChildrenByClass(Listing.class);
				mainListings.addAll(getMainListings(listings));
			}
			
			if (!CollectionUtil.isEmpty(mainListings)){
				result.add(unitProject,mainListings);
			}
		}
		return result;
	}
	
	//生成导出主要项目的分部分项项目行
	private Tuples<UnitProject,Tuples<CostItem,List<Listing>>> genExptZYListing(Project project){
		Tuples<UnitProject,Tuples<CostItem,List<Listing>>> result = new Tuples<>();
		
		// Unit-cost projects take the GrpListings directly under the project and group listings by
		// Caption. Other projects go unit by unit and group listings by the SpecListing that owns
		// each GrpListing. Either branch returns null instead of an empty result when the project
		// has no groups or no units.
		boolean unitCost = project.isUnitCost();
		if(unitCost){
			List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
			if(CollectionUtil.isEmpty(grps)){
				return null;
			}
			
			for (GrpListing grp : grps) {
				if (!grp.hasChildren()){
					continue;
				}
				buildUnitCostMainListings(result, grp);
			}
			
			return result;
		}else{
			List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
			if (CollectionUtil.isEmpty(units)){
				return null;
			}
			
			for (UnitProject unit : units) {
				if (!unit.hasChildren()){
					continue;
				}
				buildFBCostMainListings(result, unit);
			}
			
			return result;
		}
	}
	
	/**
	 * 按专业分组收集单位工程下的主要落单
	 * @param result
	 * @param unit
	 */
	public void buildFBCostMainListings(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> result,
			UnitProject unit) {
		// A unit with no GrpListing adds nothing.
		List<GrpListing> grps = unit.getChildrenByClass(GrpListing.class);
		if (CollectionUtil.isEmpty(grps)){
			return;
		}
		
		Tuples<CostItem,List<Listing>> tItems = new Tuples<>();
		for (GrpListing grp : grps) {
			List<Listing> listings = grp.getChildrenByClass(Listing.class);
			List<Listing> mainListings = getMainListings(listings);
			
			if (CollectionUtil.isEmpty(mainListings)){
				continue;
			}
			// The group's owner is cast to SpecListing and becomes the part heading, and groups
			// without main listings are skipped.
			tItems.add((SpecListing)grp.getOwner(),mainListings);
		}
		
		// The unit is added only when at least one group yielded main listings.
		if (!CollectionUtil.isTuplesEmpty(tItems)){
			result.add(unit, tItems);
		}
	}

	/**
	 * 按标题分组收集落单组下的主要落单
	 * @param result
	 * @param grp
	 */
	public void buildUnitCostMainListings(
			Tuples<UnitProject, Tuples<CostItem, List<Listing>>> result,
			GrpListing grp) {
		// The items come from CalcUtil.getItems, and only Caption items are used, each with its
		// related listings.
		List<CostItem> cCItems = CalcUtil.getItems(grp, 0);
		if (CollectionUtil.isEmpty(cCItems)){
			return;
		}
		
		Tuples<CostItem,List<Listing>> tItems = new Tuples<>();
		for (CostItem costItem : cCItems) {
			if (!(costItem instanceof Caption)){
				continue;
			}
			
			Caption caption = (Caption)costItem;
			List<Listing> listings = caption.getRelatedListing();
			List<Listing> mainListings = getMainListings(listings);
			
			if (CollectionUtil.isEmpty(mainListings)){
				continue;
			}
			tItems.add(costItem,mainListings);
		}
		
		if (!CollectionUtil.isTuplesEmpty(tItems)){
			// The group's owner's owner is cast to UnitProject, and that unit keys the entry.
			result.add((UnitProject)grp.getOwner().getOwner(), tItems);
		}
	}
	
	/**
	 * Keeps only listings for which isMainCtrlItem is true, in their original order. Empty input
	 * gives a new empty list.
	 */
	private List<Listing> getMainListings(List<Listing> listings){
		List<Listing> mainListings = new ArrayList<>();
		
		if (CollectionUtil.isEmpty(listings)){
			return mainListings;
		}
		
		for (Listing listing : listings) {
			if (!listing.isMainCtrlItem()){
				continue;
			}
			mainListings.add(listing);
		}
		
		return mainListings;
	}
	
	/** 
	 * @see IActionDelegate 
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
	   
	/**
	 * Nothing is released here, and exptWB stays referenced until the next export replaces it.
	 */
	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}
}
