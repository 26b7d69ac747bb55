/*
 * Imports a cost spreadsheet workbook into a Project by grouping sheets under the project titles
 * written in their "工程名称" cells. Each title becomes a unit project under a sub project, with the
 * sub project name taken from the summary sheet if one exists or else from the title's prefix
 * before "_". excelMain builds the title-to-sheets table with genSheetObject, then for each title
 * drops redundant sheets and hands the rest to the private importExcelFile. Analysis sheets are
 * imported first through ImportFXBUtil, and the remaining typed sheets through ImportExcelUtil.
 * The flags set by the public entry points and the has5 field are shared state that getConfig
 * reads during each import.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.xls.analysis.AnalysisTb02;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DrametiaImportExcelAction extends AbstractImportExcelAction implements Serializable {
	private static final long serialVersionUID = 8143424538295688894L;
	private static String FXB_11_NAME = "表11_分部分项工程量清单综合单价分析计算表";
	private static String JJB_05_NAME = "表05_分部分项工程量清单与计价表";
	private static String JJB_07_NAME = "表07_措施项目清单与计价表(二)";
	private static String FXB_12_NAME = "表12_措施项目清单(二)综合单价分析表";
	private static String JJB_16_05_NAME = "表5_分部分项工程量清单与计价表";
	private static String FXB_10_NAME = "表10_分部分项工程量清单综合单价分析表";

	private static String B02_NAME = "工程项目造价汇总表";
	/**
	 * Caches sub projects by name for the life of this action, so titles sharing a prefix land in
	 * one sub project and a second import call on the same instance reuses them.
	 */
	private Map<String, SubProject> subProjectMap = new HashMap<String, SubProject>();
	private boolean isAutoListingCode;
	private boolean isCaptionType;
	private boolean isCtrl = false;
	public DrametiaImportExcelAction(Workbook book) {
		super(book);
	}

	@Override
	public void importExcelFile(List<String> errors, Project project,
			boolean isAutoListingCode, boolean isCaptionType) {
		this.isAutoListingCode = isAutoListingCode;
		this.isCaptionType = isCaptionType;
		excelMain(errors, project);
	}

	@Override
	public void importExcelFile(List<String> errors, Project project,
			boolean isAutoListingCode, boolean isCaptionType, boolean isCtrl) {
		this.isAutoListingCode = isAutoListingCode;
		this.isCaptionType = isCaptionType;
		this.isCtrl  = isCtrl;
		excelMain(errors, project);
	}

	private void excelMain(List<String> errors, Project project) {
		Tuples<String, List<SheetStruct>> sheetObject = genSheetObject();
		// With no sheet matched to any configured type or carrying a title, nothing is created in
		// the project.
		if (sheetObject.isEmpty()) {
			return;
		}
		// May be null when no summary sheet exists; the name helpers then fall back to splitting
		// the title on "_".
		List<String> subProjects = getSubProjects();
		DocumentDirector director = new DocumentDirector();
		
		List<String> unitTypes = getUnitTypes(project);

		List<String> allNames = sheetObject.lefts();
		
		SheetInfoModel sheetInfoModel = new SheetInfoModel();
		
		// Iterates titles in the order they were added by genDrametiaSheetObject, which is the
		// order sheets and title cells were first met.
		for (Iterator iterator = sheetObject.iterator(); iterator.hasNext();) {
			Tuple<String, List<SheetStruct>> tuple = (Tuple<String, List<SheetStruct>>) iterator.next();
			
			String titleName = tuple.left();
			String nextTitleName = getNextTitleName(allNames, titleName);
			sheetInfoModel.setNextTitleName(nextTitleName);
			sheetInfoModel.setTitleName(titleName);
			
			// Example with no summary sheet: title "A_B_C" gives sub project "A" and unit project
			// "B_C"; a title without "_" gives "" for both.
			String subProjectName = getSubProjectName(titleName, subProjects);
			String unitProjectName = getUnitProjectName(titleName, subProjects);
			SubProject subProject = this.subProjectMap.get(subProjectName);
			if (subProject == null) {
				subProject = director.addSubProject(project, subProjectName, -1);
				subProjectMap.put(subProjectName, subProject);
			}
			// The unit project name is tried before the sub project name, so a type word in the
			// unit name wins.
			String type = genUnitType(unitTypes, unitProjectName,
					subProjectName);
			type = CostQuotaUtil.convertUnitType(type, project.getCostQuota());
			UnitProject unitProject = director.addUnitProjectWithNoSpec(
					subProject, unitProjectName,
					type, null,
					null, -1);
			
			// Unit-cost sub projects get a default section added before any sheet rows are
			// imported into the unit project.
			if (CostItemUtil.isUnitCost(subProject)) {
				director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
			}
			
			// Must run before importExcelFile because it sets has5, which getConfig later passes
			// as importFeature.
			filterUneedExcel(tuple.right());
			importExcelFile(unitProject, tuple.right(), errors, sheetInfoModel);
		}
		
	}

	/**
	 * Returns the title that follows titleName in the list, or "" when titleName is absent, last,
	 * or the list is empty; e.g. ["X","Y"] with "X" gives "Y".
	 */
	private String getNextTitleName(List<String> allNames, String titleName) {
		if (CollectionUtil.isEmpty(allNames)) {
			return "";
		}
		int index = allNames.indexOf(titleName);
		if (index == -1) {
			return "";
		}
		if (index + 1 == allNames.size()) {
			return "";
		}
		return allNames.get(index + 1);
	}

	/**
	 * Set by needRemove and filterUneedExcel for the current title's sheets and read by getConfig;
	 * has10 is only written in this class.
	 */
	boolean has5 = false;
	boolean has10 = false;
	/**
	 * Removes sheets whose name starts with JJB_16_05_NAME, but only when needRemove finds both a
	 * table-5 style sheet and a table-10 sheet in the same group.
	 */
	private void filterUneedExcel(List<SheetStruct> right) {
		if (CollectionUtil.isEmpty(right)) {
			return;
		}
		if (!needRemove(right)) {
			return;
		}
		
		for (Iterator<SheetStruct> iterator = right.iterator(); iterator.hasNext();) {
			SheetStruct sheetStruct = iterator.next();
			String sheetName = sheetStruct.getSheetName();
			if (sheetName.startsWith(JJB_16_05_NAME)) {
				has5 = false;
				iterator.remove();
			}
		}
	}

	/**
	 * Resets both flags on every call, so their values describe only the list passed in.
	 */
	private boolean needRemove(List<SheetStruct> right) {
		has5 = false;
		has10 = false;
		for (SheetStruct sheetStruct : right) {
			String sheetName = sheetStruct.getSheetName();
			if (sheetName.startsWith(JJB_16_05_NAME) || sheetName.startsWith(JJB_05_NAME)) {
				has5 = true;
			} else if (sheetName.startsWith(FXB_10_NAME)) {
				has10 = true;
			}
		}
		
		if (has5 && has10) {
			return true;
		}
		
		return false;
	}

	/**
	 * Sheets consumed by importFXB are removed from right before the loop, so they are not
	 * imported a second time as XM sheets.
	 */
	private void importExcelFile(UnitProject unitProject, List<SheetStruct> right, List<String> errors, SheetInfoModel sheetInfoModel) {
		if (CollectionUtil.isEmpty(right)) {
			return;
		}
		importFXB(unitProject, errors, right);
		
		String fbBelong = null;
		String csBelong = null;
		for (Iterator<SheetStruct> iterator = right.iterator(); iterator.hasNext();) {
			SheetStruct sheetStruct = iterator.next();
			String sheetName = sheetStruct.getSheetName();
			Sheet sheet = book.getSheet(sheetName);
			SheetType type = sheetStruct.getType();
			if (type == null) {
				continue;
			}
			
			String position = type.getPosition();
			String importType = type.getType();
			String belong = type.getBelong();
			
			// Only "XM" sheets are imported; GrpListing and StepCost sheets each lock onto the
			// belong value of the first one imported, and later sheets with another belong are
			// skipped.
			if (StringUtil.sameStrIgnoreCase(importType, "XM")) {
				if (StringUtil.sameStrIgnoreCase(position, "GrpListing") && sameBelong(fbBelong, belong)) {
					ImportExcelUtil.doImport(sheetInfoModel, unitProject, sheet, errors, getConfig(unitProject, type, isAutoListingCode, isCaptionType, isCtrl));
					fbBelong = belong;
				} else if (StringUtil.sameStrIgnoreCase(position, "StepCost") && sameBelong(csBelong, belong)) {
					ImportExcelUtil.doImport(sheetInfoModel, unitProject, sheet, errors, getConfig(unitProject, type, isAutoListingCode, isCaptionType, isCtrl));
					csBelong = belong;
				}
			}
		}
	}

	/**
	 * Builds a fresh import config per sheet; the target class is GrpListing or StepCost according
	 * to the sheet type's position, and control-price import follows isCtrl.
	 */
	private SpecialExcelImportConfig getConfig(CostItem costItem, SheetType type, boolean isAutoListingCode,
			boolean isCaptionType, boolean isCtrl) {
		return new SpecialExcelImportConfig()
		.importSpec(true)
		.fixWidth11Listing(true)
		.autoSetSubCode(isAutoListingCode)
		.importCtrlPrice(isCtrl)
		.importCtrlTotal(isCtrl)
		.changeQuotaProp(false)
		.escapeStr("T,H,S,换")
		.applyQuota(true)
		.importFeature(has5)
		.specialSpec("TJ02")
		.pricingType(getProjectPricingType(costItem))
		.importPosition(isGrpListing(type)?GrpListing.class: StepCost.class)
		.scanType(SpecialExcelImportConfig.ScanType.NUMBER)
		.autoCombineSpec(true)
		.captionType(isCaptionType)
		.costQuotaName(CostQuotaUtil.getCostQuotaName(costItem));
		
	}

	private static boolean isGrpListing(SheetType type) {
		String position = type.getPosition();
		return StringUtil.sameStrIgnoreCase(position, "GrpListing");
	}

	/**
	 * Reads the project's survey item "计价方式" through the item's root; when the root is not a
	 * Project, the item is missing or the name is unknown, it falls back to LISTING.
	 */
	private static PricingType getProjectPricingType(CostItem costItem) {
		PricingType type = null;
		if (costItem != null && costItem.getRoot() instanceof Project) {
			Project project = (Project) costItem.getRoot();
			SurveyItem item = project.getSurvey().getItemByName("计价方式");
			if (item != null) {
				type = PricingType.getTypeFromName(item.getValue());
			}
		}
		if (type == null) {
			type = PricingType.LISTING;
		}
		return type;
	}

	/**
	 * A null srcBelong means nothing of that position was imported yet, so any belong is accepted.
	 */
	private boolean sameBelong(String srcBelong, String belong) {
		if (srcBelong == null) {
			return true;
		}
		return StringUtil.sameStr(srcBelong, belong);
	}

	/**
	 * Pairs table-11 analysis sheets with table-05 pricing sheets by order of appearance, e.g. the
	 * second table-11 with the second table-05; extra sheets on the longer side are not paired.
	 */
	private void importFXB(UnitProject unitProject, List<String> errors, List<SheetStruct> right) {
		Iterator<SheetStruct> iterator = right.iterator();
		List<SheetStruct> fxbs = new ArrayList<SheetStruct>();
		List<SheetStruct> jjbs = new ArrayList<SheetStruct>();
		boolean hascsfxb = false;
		while (iterator.hasNext()) {
			SheetStruct struct = iterator.next();
			String sheetName = struct.getSheetName();
			// Table-11 entries are removed from right even when no table-05 sheet exists, so they
			// are never imported by the XM loop.
			if (sheetName.startsWith(FXB_11_NAME) || sheetName.startsWith(FXB_11_NAME.replaceAll("_", ""))) {
				fxbs.add(cloneSheetStruct(struct));
				iterator.remove();
			} else if (sheetName.startsWith(JJB_05_NAME) 
					|| sheetName.startsWith(JJB_05_NAME.replaceAll("_", ""))) {
				jjbs.add(cloneSheetStruct(struct));
			} else {
				// Full-width brackets are normalised so "表12_措施项目清单（二）…" also matches FXB_12_NAME.
				String name = sheetName.replaceAll("（", "(").replaceAll("）", ")");
				if (name.startsWith(FXB_12_NAME) || name.startsWith(FXB_12_NAME.replaceAll("_", ""))) {
					hascsfxb = true;
				}
			}
		}
		
		// Without both kinds of sheets, nothing is paired and the table-05 and table-07 sheets
		// stay in right for the normal import.
		if (CollectionUtil.isEmpty(fxbs)) {
			return;
		}
		if (CollectionUtil.isEmpty(jjbs)) {
			return;
		}
		
		// The table-05 sheets are dropped here because ImportFXBUtil already imports them together
		// with the analysis sheets.
		removeJJB(right, hascsfxb);
		
		for (int i = 0; i < jjbs.size() && i < fxbs.size(); i++) {
			SheetStruct jjb = jjbs.get(i);
			SheetStruct fxb = fxbs.get(i);
			String fxbName = fxb.getSheetName();
			String jjbName = jjb.getSheetName();
			ImportFXBUtil.doImport(unitProject, 
					book.getSheet(fxbName), 
					book.getSheet(jjbName), 
					isCaptionType, isAutoListingCode);
		}
	}

	/**
	 * Both conditions are checked on each entry; table-07 sheets are removed only when a table-12
	 * analysis sheet was seen.
	 */
	private void removeJJB(List<SheetStruct> right, boolean hascsfxb) {
		Iterator<SheetStruct> iterator = right.iterator();
		while (iterator.hasNext()) {
			SheetStruct struct = iterator.next();
			String sheetName = struct.getSheetName();
			if (sheetName.startsWith(JJB_05_NAME) || sheetName.startsWith(JJB_05_NAME.replaceAll("_", ""))) {
				iterator.remove();
			}
			// Same bracket normalisation as in importFXB so both bracket forms of table-07 names
			// match.
			String name = sheetName.replaceAll("（", "(").replaceAll("）", ")");
			if (hascsfxb && (name.startsWith(JJB_07_NAME)
					|| name.startsWith(JJB_07_NAME.replaceAll("_", "")))) {
				iterator.remove();
			}
		}
	}

	/**
	 * Deep-copies the struct through Java serialization, so SheetStruct and its SheetType must be
	 * Serializable; the copy keeps its data after the original is removed from the list.
	 */
	private SheetStruct cloneSheetStruct(SheetStruct struct) {
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(struct);
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return (SheetStruct) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(oos);
			IOUtil.close(ois);
		}
		// Reached only when serialization or class loading fails, after the stack trace is
		// printed.
		return null;
	}

	/**
	 * Collects the option names of the cost quota's "单位工程类别" condition; an empty list makes
	 * genUnitType return "土建".
	 */
	private List<String> getUnitTypes(Project project) {
		Option option = project.getCostQuota()
				.getCondOption("单位工程类别", null);
		List<String> nameList = new ArrayList<String>();
		if (option != null) {
			option.getNameList(nameList);
		}
		return nameList;
	}

	/**
	 * 根据几个名字从几个名字里拿一个接近的名字 比如['安装','土建','市政']和 $['安装工程']接近的为 <安装>
	 * 
	 * @param nameList
	 * @param ownerNames
	 */
	private String genUnitType(List<String> nameList, String... ownerNames) {
		// Example: nameList ['安装','土建','市政'] and owner '市政道路工程' returns '市政'; the list is scanned
		// from its end, so a later name wins when two are contained.
		if (CollectionUtil.isEmpty(nameList)) {
			return "土建";
		}

		for (String ownerName : ownerNames) {
			for (int i = nameList.size() - 1; i >= 0; i--) {
				String name = nameList.get(i);
				if (ownerName.contains(name)) {
					return name;
				}
			}
		}
		return "土建";
	}

	/**
	 * Uses the first sheet whose name contains B02_NAME and reads its sub project names; returns
	 * null when there is no such sheet.
	 */
	private List<String> getSubProjects() {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		for (String sheetName : sheets) {
			if (sheetName.contains(B02_NAME)) {
				Sheet sheet = book.getSheet(sheetName);
				AnalysisTb02 tb02 = new AnalysisTb02(sheet);
				return tb02.getSubProjectNames();
			}
		}
		return null;
	}

	/**
	 * With a sub project list, the first listed name followed by "_" that prefixes the title wins,
	 * e.g. ["A_B"] and "A_B_C" gives "A_B"; no match gives "".
	 */
	private String getSubProjectName(String titleName, List<String> subProjects) {
		if (CollectionUtil.isEmpty(subProjects)) {
			String[] split = titleName.split("_");
			if (split.length > 1) {
				return split[0];
			}
			return "";
		}
		for (String subProject : subProjects) {
			if (titleName.startsWith(subProject + "_")) {
				return subProject;
			}
		}
		return "";
	}

	/**
	 * Mirrors getSubProjectName, returning the text after the matched prefix and its "_", e.g.
	 * "A_B_C" with ["A_B"] gives "C".
	 */
	private String getUnitProjectName(String titleName, List<String> subProjects) {
		if (CollectionUtil.isEmpty(subProjects)) {
			String[] split = titleName.split("_");
			if (split.length > 1) {
				return titleName.substring(split[0].length() + 1);
			}
			return "";
		}

		for (String subProject : subProjects) {
			if (titleName.startsWith(subProject + "_")) {
				return titleName
						.substring(subProject.length() + 1);
			}
		}
		return "";
	}

	private Tuples<String, List<SheetStruct>> genSheetObject() {
		Tuples<String, List<SheetStruct>> tuples = Tuples.create();
		genDrametiaSheetObject(tuples);
		return tuples;
	}

	/**
	 * Each sheet is matched to the first configured SheetType whose matchName accepts it; sheets
	 * with no type or no title cell are skipped.
	 */
	private void genDrametiaSheetObject(Tuples<String, List<SheetStruct>> tuples) {
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);

		List<SheetType> readType = AutoImportExcelUtil.readType();

		if (CollectionUtil.isEmpty(readType) || CollectionUtil.isEmpty(sheets)) {
			return;
		}

		for (String sheet : sheets) {
			Sheet hssSheet = book.getSheet(sheet);
			SheetType type = null;
			for (SheetType sheetType : readType) {
				if (sheetType.matchName(sheet)) {
					type = sheetType;
					break;
				}
			}
			if (type == null) {
				continue;
			}
			// A sheet listing several titles adds one struct to each of those titles' groups.
			LinkedHashSet<String> titleNames = getTitleName(hssSheet);
			if (CollectionUtil.isEmpty(titleNames)) {
				continue;
			}
			for (Iterator<String> iterator = titleNames.iterator(); iterator
					.hasNext();) {
				String next = iterator.next();
				// Looks up an existing group for the title so each title keeps a single tuple and
				// its sheet list.
				Tuple<String, List<SheetStruct>> findSheet = tuples
						.findFirstByLeft(next);
				if (findSheet == null) {
					List<SheetStruct> structs = new ArrayList<SheetStruct>();
					findSheet = new Tuple<String, List<SheetStruct>>(next,
							structs);
					tuples.addTuple(findSheet);
				}
				List<SheetStruct> right = findSheet.right();
				if (right == null) {
					right = new ArrayList<SheetStruct>();
					findSheet.setRight(right);
				}
				genDrametiaStruct(readType, right, sheet, type);
			}
		}
	}

	/**
	 * readType is not used; each call appends one new struct linking the sheet name to its matched
	 * type.
	 */
	private void genDrametiaStruct(List<SheetType> readType,
			List<SheetStruct> structs, String sheet, SheetType sheetType) {
		SheetStruct struct = new SheetStruct();
		struct.setSheetName(sheet);
		struct.setType(sheetType);
		structs.add(struct);
	}

	/**
	 * 获取工程名称
	 * 
	 * @param sheet
	 */
	private LinkedHashSet<String> getTitleName(Sheet sheet) {
		// Scans every cell of every row; the LinkedHashSet drops repeated titles and keeps
		// first-seen order.
		LinkedHashSet<String> titleNames = new LinkedHashSet<String>();
		for (Row row : sheet) {
			for (Cell cell : row) {
				if (cell instanceof Cell) {
					String cellValue = HSSFUtil.getCellValueAsString(cell);
					// Takes the text after the first full-width colon, e.g. "工程名称：教学楼_土建" gives
					// "教学楼_土建"; the ASCII-colon form is handled the same way below.
					if (cellValue.contains("工程名称：")) {
						int indexOf = cellValue.indexOf("：");
						if (indexOf > 0) {
							titleNames.add(cellValue.substring(indexOf + 1));
						}
					}
					if (cellValue.contains("工程名称:")) {
						int indexOf = cellValue.indexOf(":");
						if (indexOf > 0) {
							titleNames.add(cellValue.substring(indexOf + 1));
						}
					}
				}
			}
		}
		return titleNames;
	}
}
