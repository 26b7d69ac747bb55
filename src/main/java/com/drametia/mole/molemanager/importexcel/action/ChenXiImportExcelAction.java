/*
 * Imports a cost workbook into a Project in two stages. In the first stage, the sheets are matched
 * against the configured SheetTypes, and the composite unit price analysis sheet (FXB_11_NAME) is
 * paired with the listing and pricing sheet (JJB_05_NAME) by a shared key of title names with
 * numeric suffixes. That pairing builds SubProjects and UnitProjects and feeds them to
 * ImportCXFXBUtil. In the second stage, importFXB first prunes sheets from the list, and the
 * remaining "XM" sheets then go through ImportCXExcelUtil with a context carrying the maps filled
 * earlier. The maxID counter is reset before each numbering pass, and subPrjNames and
 * specListingNames must be read before processSpecListingReader uses them.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.impl.FXBIdentify;
import com.drametia.atom.shell.xls.impl.SpecListingIdentify;
import com.drametia.atom.shell.xls.impl.SubProjectIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.shell.xls.special.FXBHelper;
import com.drametia.atom.shell.xls.special.ListingReader;
import com.drametia.atom.shell.xls.special.QTYReader;
import com.drametia.atom.shell.xls.special.SpecListingReader;
import com.drametia.atom.shell.xls.special.XlsContent;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel导入
 */
public class ChenXiImportExcelAction extends AbstractImportExcelAction {
	
	/**
	 * Sheet names are matched against these constants as prefixes with startsWith. FXB_12,
	 * CS_FXB_12, FXB_10, JJB_07 and CS_JJB_07 are compared only after full-width parentheses in
	 * the sheet name are turned into ASCII ones, so they are written with ASCII parentheses.
	 */
	private static String FXB_11_NAME = "分部分项工程量清单综合单价分析计算表";
	private static String JJB_05_NAME = "分部分项工程量清单与计价表";
	private static String JJB_07_NAME = "措施项目清单与计价表(二)";
	private static String FXB_12_NAME = "措施项目清单(二)综合单价分析表";
	private static String FXB_10_NAME = "分部分项工程量清单综合单价分析表";
	private static String CS_FXB_12_NAME = "单价措施项目清单综合单价分析表";
	private static String CS_JJB_07_NAME = "单价措施项目清单与计价表";
	
	//造价分析解析出来的单位工程的Map(key:解析后的工序（即编码）名称 value：UnitProject)
	private Map<String, UnitProject> unitMap = new HashMap<String, UnitProject>();
	//已创建的单项工程(key:单项工程标识 value：SubProject)
	private Map<String, SubProject> subProjectMap = new HashMap<String, SubProject>();
	
	//生成名称唯一后缀所用的计数
	private long maxID = 0;
	//是否自动清单编号
	private boolean isAutoListingCode;
	/**
	 * Stored by each importExcelFile call. It is read by getSpecListingReader and copied into
	 * every CXExcelContext.
	 */
	private boolean isCaptionType;
	//解析出来的所有单项工程结构名
	private List<String> subPrjNames = new ArrayList<String>();
	//解析出来的所有单位工程汇总内容名
	private List<String> specListingNames = new ArrayList<String>();
	//解析出来的单项工程、单位工程结构(名称, path)
	private Tuples<String, String> projectSturcture = new Tuples<String, String>();

	public ChenXiImportExcelAction(Workbook book) {
		super(book);
	}

	@Override
	public void importExcelFile(List<String> errors, Project project,
			boolean isAutoListingCode, boolean isCaptionType, boolean isCtrl) {
	
	}


	@Override
	public void importExcelFile(List<String> errors, Project project,
			boolean isAutoListingCode, boolean isCaptionType) {
		// Both flags must be stored before genSheetObject and the import run, because the helpers
		// read the fields rather than parameters.
		this.isAutoListingCode = isAutoListingCode;
		this.isCaptionType = isCaptionType;
		// An empty list means either no readable configuration or no sheet matched any SheetType,
		// and then nothing is imported.
		List<SheetStruct> sheetObject = genSheetObject();
		if (CollectionUtil.isEmpty(sheetObject)) {
			return;
		}
		importExcelFile(errors, project, sheetObject);
	}

	/**
	 * 将所有的内容导入
	 * 
	 * @param errors
	 * @param project
	 * @param sheetObject
	 */
	private void importExcelFile(List<String> errors, Project project,
			List<SheetStruct> sheetObject) {
		//清单和费率
		importFXB(project, errors, sheetObject);
		// Hold the belong value of the first imported GrpListing and StepCost sheets. sameBelong
		// returns true while these are null, so the first sheet of each position is always taken.
		// Later sheets of that position are taken only if their belong is equal.
		String fbBelong = null;
		String csBelong = null;
		// sheetObject has already been pruned by importFXB at this point. The FXB_11 sheet and the
		// listing sheets that the analysis tables cover are gone, so they are not imported a
		// second time here.
		for (SheetStruct sheetStruct : sheetObject) {
			String sheetName = sheetStruct.getSheetName();
			Sheet sheet = book.getSheet(sheetName);
			SheetType type = sheetStruct.getType();
			if (type == null) {
				continue;
			}
			String position = type.getPosition();
			String importType = type.getType();
			String belong = type.getBelong();
			// Only sheets whose SheetType type is "XM" are imported here. genStruct sets FXB_11
			// sheets to "FJ", which keeps them out of this branch.
			if (StringUtil.sameStrIgnoreCase(importType, "XM")) {
				if (StringUtil.sameStrIgnoreCase(position, "GrpListing")
						&& sameBelong(fbBelong, belong)) {
					//分部分项工程项目
					CXExcelContext context = genCXExcelContext(project, sheet, type, errors);
					ImportCXExcelUtil.doImport(context);
					fbBelong = belong;
				} else if (StringUtil.sameStrIgnoreCase(position, "StepCost")
						&& sameBelong(csBelong, belong)) {
					//措施工程项目
					CXExcelContext context = genCXExcelContext(project, sheet, type, errors);
					ImportCXExcelUtil.doImport(context);
					csBelong = belong;
				}
			}
		}
	}

	private CXExcelContext genCXExcelContext(Project project, Sheet sheet,
			SheetType type, List<String> errors) {
		// The context carries the maps and structure that importFXB and processSpecListingReader
		// filled, so the per-sheet import can attach rows to the sub and unit projects created
		// there.
		CXExcelContext context = new CXExcelContext();
		context.setProject(project);
		context.setSheet(sheet);
		context.setType(type);
		context.setErrors(errors);
		context.setSubProjectMap(subProjectMap);
		context.setUnitMap(unitMap);
		context.setAutoListingCode(isAutoListingCode);
		context.setCaptionType(isCaptionType);
		//解析出来的所有单项工程以及单位工程结构名
		context.setProjectStructure(projectSturcture);
		
		return context;
	}

	/**
	 * 是否为相同的归属
	 * 
	 * @param srcBelong
	 *            上次的归属
	 * @param belong
	 *            当次的归属
	 * @return true：如果归属相同；false：如果归属不同
	 */
	private boolean sameBelong(String srcBelong, String belong) {
		// A null previous value means no sheet of this position has been imported yet, so any
		// belong is accepted.
		if (srcBelong == null) {
			return true;
		}
		return StringUtil.sameStr(srcBelong, belong);
	}

	/**
	 * 导入费用表清单与费率
	 * 
	 * @param errors
	 * @param sheetObject
	 */
	private void importFXB(Project project, List<String> errors,
			List<SheetStruct> sheetObject) {
		Iterator<SheetStruct> iterator = sheetObject.iterator();
		SheetStruct fxb = null;
		SheetStruct jjb = null;
		//如果费用表里有措施项目综合单价分析计算表
		boolean hascsfxb = false;
		//如果费用表里有单价措施综合单价分析计算表
		boolean hasdjcsfxb = false;
		//如果费用表里有分部分项综合单价分析计算表
		boolean hasfbfxb = false;
		// Each FXB_11 sheet is deep-copied and removed from the list, while JJB_05 sheets are
		// copied but left in place. The other names are normalized and only set flags. If several
		// sheets match a prefix, the last one seen wins.
		while (iterator.hasNext()) {
			SheetStruct struct = iterator.next();
			String sheetName = struct.getSheetName();
			if (sheetName.startsWith(FXB_11_NAME)) {
				fxb = (SheetStruct) cloneObject(struct);
				iterator.remove();
				continue;
			}
			if (sheetName.startsWith(JJB_05_NAME)) {
				jjb = (SheetStruct) cloneObject(struct);
				continue;
			}
			String name = sheetName.replaceAll("（", "(").replaceAll("）", ")");
			if (name.startsWith(FXB_12_NAME)) {
				hascsfxb = true;
			}
			if (name.startsWith(CS_FXB_12_NAME)) {
				hasdjcsfxb = true;
			}
			if (name.startsWith(FXB_10_NAME)) {
				hasfbfxb = true;
			}
		}
		// Cleared first because the lists are fields and would otherwise keep names from an
		// earlier call. They must be filled before genFXBObject, which reaches
		// processSpecListingReader.
		subPrjNames.clear();
		specListingNames.clear();
		// 先获取单项工程、单位工程所有名称
		getSubProjectInfo(subPrjNames);
		getSpecListingInfo(specListingNames);
		
		//费用表里有综合单价分析生成表
		if (fxb != null && jjb != null) {
			removeUneedSheet(sheetObject, JJB_05_NAME);
			String fxbName = fxb.getSheetName();
			String jjbName = jjb.getSheetName();
			Tuples<String, List<SpecListingReader>> fxbObject = genFXBObject(fxbName);
			Tuples<String, QTYReader> jjbObject = genJJBObject(jjbName);
			importFXB(project, fxbObject, jjbObject, errors);
		}
		//费用表里清单都一样
		if (hascsfxb) {
			// When an analysis sheet of a given kind exists, the matching listing sheets are
			// dropped so that the second stage does not import them.
			removeUneedSheet(sheetObject, JJB_07_NAME);
		}
		if (hasdjcsfxb) {
			removeUneedSheet(sheetObject, CS_JJB_07_NAME);
		}
		if (hasfbfxb) {
			removeUneedSheet(sheetObject, JJB_05_NAME);
		}
	}

	/**
	 * 通过清单表与分析费用表中关键字(clKey)导入工程项目与清单，并自动写入工程项目和清单工作量
	 * 
	 * @param project
	 *            工程造价文档
	 * @param fxbObject
	 *            分析表中数据的集合
	 * @param jjbObject
	 *            清单表中数据集合
	 * @param errors
	 *            导入过程中出现的所有异常错误
	 */
	private void importFXB(Project project,
			Tuples<String, List<SpecListingReader>> fxbObject,
			Tuples<String, QTYReader> jjbObject, List<String> errors) {
		// Either side being empty means there is nothing to pair, so no project structure is
		// created.
		if (fxbObject.isEmpty() || jjbObject.isEmpty()) {
			return;
		}
		DocumentDirector director = new DocumentDirector();
		List<String> unitTypes = getUnitTypes(project);
		Iterator<Tuple<String, List<SpecListingReader>>> iterator = fxbObject
				.iterator();
		// Only keys present in both sheets are imported. For example, the key "A_1;B_2" creates or
		// reuses the SubProject "A" under the subkey "A_1", then adds the unit "B".
		while (iterator.hasNext()) {
			Tuple<String, List<SpecListingReader>> fxb = iterator.next();
			String key = fxb.left();
			Tuple<String, QTYReader> jjb = jjbObject.findFirstByLeft(key);
			if (jjb == null) {
				continue;
			}
			String subkey = getSubKey(key);
			String subProjectName = getSubProjectName(key);
			String unitProjectName = getUnitProjectName(key);
			
			// SubProjects are shared across keys with the same first segment. UnitProjects are
			// created anew for each key.
			SubProject subProject = subProjectMap.get(subkey);
			if(subProject == null){
				subProject = director.addSubProject(project, subProjectName, -1);
				subProjectMap.put(subkey, subProject);
			}
			String type = genUnitType(unitProjectName, unitTypes);
			type = CostQuotaUtil.convertUnitType(type, project.getCostQuota());
			UnitProject unitProject = director.addUnitProjectWithNoSpec(
					subProject, unitProjectName, type, null, null, -1);
			unitMap.put(key, unitProject);
			// Subprojects for which CostItemUtil.isUnitCost holds get a default spec listing
			// before their rows are imported.
			if (CostItemUtil.isUnitCost(subProject)) {
				director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
			}
			ImportCXFXBUtil.doImport(unitProject, fxb.right(), jjb.right(),
					errors, isAutoListingCode);
		}

	}

	private String getSubKey(String key) {
		// For example, "A_1;B_2" gives "A_1". A key without ';', and also ";" (which split turns
		// into an empty array), gives "". The key ";B_2" gives "", because split keeps the leading
		// empty segment.
		String[] split = key.split(";");
		if (split.length > 1) {
			return split[0];
		}
		return "";
	}

	private List<String> getUnitTypes(Project project) {
		// Reads the list of unit project type names from the cost quota option. When the option is
		// absent, the list is empty and genUnitType falls back to its default.
		Option option = project.getCostQuota().getCondOption("单位工程类别", null);
		List<String> nameList = new ArrayList<String>();
		if (option != null) {
			option.getNameList(nameList);
		}
		return nameList;
	}

	private String genUnitType(String unitProjectName, List<String> nameList) {
		if (CollectionUtil.isEmpty(nameList)) {
			return "土建";
		}
		// The first listed type name contained in the unit project name is chosen, so list order
		// decides between overlapping names.
		for (String name : nameList) {
			if (unitProjectName.contains(name)) {
				return name;
			}
		}
		return "土建";
	}

	private String getUnitProjectName(String key) {
		// Drops the numeric suffix added by genUniqueID at the last '_', so underscores inside a
		// name survive. For example, "a_b_3" becomes "a_b". A segment without '_', such as an
		// empty one, falls back to the default name.
		String[] split = key.split(";");
		if (split.length > 1) {
			String name = split[1];
			int lastIndexOf = name.lastIndexOf("_");
			if (lastIndexOf > -1) {
				return name.substring(0, lastIndexOf);
			} else {
				return "单位工程";
			}
		} else {
			return "单位工程";
		}
	}

	private String getSubProjectName(String key) {
		// Applies the same suffix stripping to the first segment. For example, ";B_2" has an empty
		// first segment, so the default name is returned.
		String[] split = key.split(";");
		if (split.length > 1) {
			String name = split[0];
			int lastIndexOf = name.lastIndexOf("_");
			if (lastIndexOf > -1) {
				return name.substring(0, lastIndexOf);
			} else {
				return "单项工程";
			}
		} else {
			return "单项工程";
		}
	}

	/**
	 * 生成清单表数据集合
	 * 
	 * @param jjbName
	 *            清单表名称
	 * @return
	 */
	private Tuples<String, QTYReader> genJJBObject(String jjbName) {
		Tuples<String, QTYReader> tuples = Tuples.create();
		// JJBIdentify decides which rows count as "导入" rows. Empty headers or rows return an empty
		// result, which makes the paired import skip.
		Sheet sheet = book.getSheet(jjbName);
		XlsContent content = XLSContentUtil.createXlsContent(new JJBIdentify(),
				sheet, true);
		List<XlsHeader> headers = content.getHeaders();
		List<XlsRow> currentRows = content.getRows();
		if (CollectionUtil.isEmpty(headers)
				|| CollectionUtil.isEmpty(currentRows)) {
			return tuples;
		}
		XlsProc proc = new XlsProc(headers);
		genJJBObject(proc, currentRows, tuples);
		return tuples;
	}

	/**
	 * 通过清单表的数据框生成clKey(即单项工程+单位工程+子单位工程/清单项目)与clKey相同的所有工料机工程量信息集合
	 * qtyReader对象中保存工料机编号和工程量信息
	 * 
	 * @param proc
	 * @param currentRows
	 *            清单表数据行集合
	 * @param tuples
	 */
	private void genJJBObject(XlsProc proc, List<XlsRow> currentRows,
			Tuples<String, QTYReader> tuples) {
		String titleName = "";
		// 单项工程名称
		String dx = "";
		// 单位工程名称
		String dw = "";
		// 对象key
		String key = "";
		int count = 0;
		// Restarts suffix numbering at 1, so the titles here get the same numbers as the titles
		// genFXBObject numbers in its own pass.
		initUniqueID();
		for (XlsRow row : currentRows) {
			String name = proc.getTrimString(row, "序号");
			String code = proc.getTrimString(row, "清单编号");
			XlsCell xlsCell = proc.getXlsCell(row, "序号");
			// Only rows identified as importable are processed. Title rows and data rows both pass
			// this test.
			if (!"导入".equals(row.getIdentityType())) {
				continue;
			}
			// A merged cell with no listing code is a title row. Its name gets a fresh suffix and
			// is appended to titleName, and count tracks how many titles came in a row before the
			// next data row.
			if (xlsCell.isColspanCell() && StringUtil.isStringEmptyOrNull(code)) {
				String newName = name + "_" + genUniqueID();
				titleName += newName + ";";
				count++;
				continue;
			}
			if (!StringUtil.isStringEmptyOrNull(titleName)) {
				// getTitleName drops the last title of the run and steps the counter back. For
				// example, the run "A_1;B_2;C_3;" becomes "A_1;B_2" with maxID back at 2.
				titleName = getTitleName(titleName);
			}
			// Three titles set both dx and dw. Two titles replace only dw and keep the last dx.
			// One title or none reuses the current dx and dw. These branches mirror genFXBObject's
			// count==2, 1 and 0 branches, where each run is one title shorter.
			if (count == 3) {
				key = titleName;
				dx = titleName.split(";")[0];
				dw = titleName.split(";")[1];
			} else if (count == 2) {
				key = dx + ";" + titleName;
				dw = titleName;
			} else if (count == 1 || count == 0) {
				key = dx + ";" + dw;
			}
			// Reset for each data row, so only titles directly above a row affect its key.
			count = 0;
			titleName = "";
			addQTYReader(key, row, proc, tuples);
			key = "";
		}
	}

	/**
	 * 向工料机数据集合QTYReader添加工料机编号与工程量
	 * 
	 * @param key
	 *            工料机对象key
	 * @param row
	 *            数据行
	 * @param proc
	 * @param tuples
	 */
	private void addQTYReader(String key, XlsRow row, XlsProc proc,
			Tuples<String, QTYReader> tuples) {
		// Rows with the same key share one QTYReader, so all codes and quantities under one unit
		// collect in a single reader.
		Tuple<String, QTYReader> obj = tuples.findFirstByLeft(key);
		if (obj == null) {
			QTYReader qtyReader = new QTYReader();
			obj = new Tuple<String, QTYReader>(key, qtyReader);
			tuples.addTuple(obj);
		}
		QTYReader right = obj.right();
		String code = proc.getTrimString(row, "清单编号");
		// Line breaks inside the code cell are removed, so wrapped codes are stored as one string.
		code = code.replaceAll("\n|\r", "");
		double qty = proc.getDouble(row, "清单工程量");
		right.addItem(code, qty);
	}

	/**
	 * 清理忽略项导入的名称
	 * 
	 * @param titleName
	 *            名称
	 * @return
	 */
	private String getTitleName(String titleName) {
		// Removes the trailing ';' and returns one ID to the counter, because the dropped last
		// title's number is not used. With one title, that title is kept. With two, only the first
		// is kept. With three or more, the first two are kept.
		titleName = titleName.substring(0, titleName.length() - 1);
		deductionUniqueID();
		String[] split = titleName.split(";");
		if (split.length > 0) {
			if (split.length == 1) {
				return titleName;
			} else if (split.length == 2) {
				return split[0];
			} else {
				return split[0] + ";" + split[1];
			}
		}
		return "";
	}

	/**
	 * 从分部分项综合单价分析计算表中获取cLKey（即单项工程+单位工程+子单位工程/清单项目）与cLKey相同的所有清单描述信息和工料机基价信息集合
	 * SpecReader自动清单时只解释了清单和工料机是否存在导入项，手动清单时只解释了清单描述和分部工程信息
	 * 
	 * @param fxbName
	 *            费率表名称
	 * @return
	 */
	private Tuples<String, List<SpecListingReader>> genFXBObject(String fxbName) {
		Tuples<String, List<SpecListingReader>> tuples = Tuples.create();
		// The readers come from FXBHelper. Their paths may be overwritten by
		// processSpecListingReader before keys are built.
		List<SpecListingReader> readers = getSpecListingReader(fxbName);
		if (CollectionUtil.isEmpty(readers)) {
			return tuples;
		}
		String titleName = "";
		String dx = "";
		String dw = "";
		String key = "";
		int count = 0;
		processSpecListingReader(readers);
		// Reset again after processSpecListingReader has used the counter for its own path
		// suffixes, so title numbering here starts at 1.
		initUniqueID();
		for (SpecListingReader specListingReader : readers) {
			String name = specListingReader.getName();
			if (StringUtil.isStringEmptyOrNull(name)) {
				continue;
			}
			String path = specListingReader.getPath();
			// A reader with a path is only added when it has listings and the path contains ';'. A
			// path written by processSpecListingReader, such as "A_1;B_2", becomes the key
			// directly. The "s" and "u" markers are skipped.
			if (!StringUtil.isEmpty(path)) {
				// 清单或子目信息（path中含有‘;’）
				List<ListingReader> listings = specListingReader.getListings();
				if(CollectionUtil.isEmpty(listings)){
					continue;
				}
				if (path.indexOf(";") > 0) {
					addSpecListingReader(path, tuples, specListingReader);
				}
				continue;
			}
			List<ListingReader> listings = specListingReader.getListings();
			// A reader with no path and no listings acts as a title and is numbered like the
			// titles in genJJBObject.
			if (CollectionUtil.isEmpty(listings)) {
				String newName = name + "_" + genUniqueID();
				titleName += newName + ";";
				count++;
				continue;
			}
			if (!StringUtil.isStringEmptyOrNull(titleName)) {
				titleName = titleName.substring(0, titleName.length() - 1);
			}
			// Two titles set both dx and dw, one title replaces only dw, and none reuses the
			// current pair. For example, titles A and B followed by a listing give the key
			// "A_1;B_2".
			if (count == 2) {
				key = titleName;
				dx = titleName.split(";")[0];
				dw = titleName.split(";")[1];
			} else if (count == 1) {
				key = dx + ";" + titleName;
				dw = titleName;
			} else if (count == 0) {
				key = dx + ";" + dw;
			}
			count = 0;
			titleName = "";
			addSpecListingReader(key, tuples, specListingReader);
			key = "";
		}
		return tuples;
	}

	/**
	 * 获取分部分项综合单价分析计算表的清单列表
	 * 
	 * @param fxbName
	 *            表名
	 * @return
	 */
	private List<SpecListingReader> getSpecListingReader(String fxbName) {
		Sheet sheet = book.getSheet(fxbName);
		//解析Sheet表格
		XlsContent content_11 = XLSContentUtil.createXlsContent(new FXBIdentify(), sheet, true);
		//解析Sheet表内容，封装到SpecListingReader中，采用自动清单时只解释了清单和工料机是否存在导入项，手动清单时只解释了清单描述和分部工程信息
		List<SpecListingReader> readers = FXBHelper.getFXB11Data(content_11, isCaptionType);
		return readers;
	}

	/**
	 * 向费率表数据集合对象SpecLsitingReader中添加cLKey相同的清单信息(包括清单描述信息、工料机基价信息等)
	 * 
	 * @param key
	 *            分部分项综合单价分析计算表中cLKey
	 * @param tuples
	 *            清单表数据集合
	 * @param specListingReader
	 *            清单单元格内容
	 */
	private void addSpecListingReader(String key,
			Tuples<String, List<SpecListingReader>> tuples,
			SpecListingReader specListingReader) {
		// Readers with the same key are collected in order in one list. Tuples is searched
		// linearly by its left value.
		Tuple<String, List<SpecListingReader>> obj = tuples
				.findFirstByLeft(key);
		if (obj == null) {
			List<SpecListingReader> right = new ArrayList<SpecListingReader>();
			obj = new Tuple<String, List<SpecListingReader>>(key, right);
			tuples.addTuple(obj);
		}
		List<SpecListingReader> right = obj.right();
		right.add(specListingReader);
	}

	/**
	 * 删除没有用的jjb
	 * 
	 * @param right
	 * @param hascsfxb
	 * @param hasfbfxb
	 */
	private void removeJJB(List<SheetStruct> right, boolean hascsfxb,
			boolean hasfbfxb) {
		Iterator<SheetStruct> iterator = right.iterator();
		while (iterator.hasNext()) {
			SheetStruct struct = iterator.next();
			String sheetName = struct.getSheetName();
			if (sheetName.startsWith(JJB_05_NAME)) {
				iterator.remove();
			}
			String name = sheetName.replaceAll("（", "(").replaceAll("）", ")");
			if (hascsfxb) {
				if (name.startsWith(JJB_07_NAME)) {
					iterator.remove();
				}
			}
			if (hasfbfxb) {
				if (sheetName.startsWith(JJB_05_NAME)) {
					iterator.remove();
				}
			}
		}
	}
	/**
	 * 删除不合要求的sheet
	 * 
	 * @param right
	 *            所有的sheet
	 * @param sheetName
	 *            需要删除Sheet的名称
	 */
	private void removeUneedSheet(List<SheetStruct> right ,String sheetName) {
		// Full-width parentheses are normalized before the prefix test. Every sheet starting with
		// the given name is removed, not just the first.
		Iterator<SheetStruct> iterator = right.iterator();
		while (iterator.hasNext()) {
			SheetStruct struct = iterator.next();
			String name = struct.getSheetName();
			name = name.replaceAll("（", "(").replaceAll("）", ")");
			if (name.startsWith(sheetName)) {
				iterator.remove();
			}
		}
	}
	/**
	 * 克隆对象
	 * 
	 * @param object
	 *            被克隆的对象
	 * @return
	 */
	private Object cloneObject(Object object) {
		// Makes a deep copy through Java serialization, so the object graph must be Serializable.
		// Any I/O or class error is printed and the method returns null.
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(oos);
			IOUtil.close(ois);
		}
		return null;
	}

	/**
	 * 生成需要导入的Sheet以及相应的所有对象
	 * 
	 * @return
	 */
	private List<SheetStruct> genSheetObject() {
		// The result follows workbook sheet order, which is the order importExcelFile later
		// imports in.
		List<SheetStruct> structs = new ArrayList<SheetStruct>();
		//获取Excel中所有sheet名称
		String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
		//取得可导入的Sheet名称和范围等配置
		List<SheetType> readType = AutoImportExcelUtil.readType();
		// Without configuration or sheets, an empty list is returned and the whole import stops.
		if (CollectionUtil.isEmpty(readType) || CollectionUtil.isEmpty(sheets)) {
			return structs;
		}
		for (String sheet : sheets) {
			//判断这个sheet页有没有在配置规则内，有的话则将sheet保存放入到结构命名集合中
			genStruct(readType, structs, sheet);
		}
		return structs;
	}
	/**
	 * 判断这个sheet页有没有在配置规则内，有的话则将sheet保存放入到结构命名集合中
	 * @param readType  可导入的Sheet以及相应的所有对象
	 * @param structs   将有效的sheet保存放 到结构命名集合中
	 * @param sheet     Excel中所有sheet名称的其中一个
	 */
	private void genStruct(List<SheetType> readType, List<SheetStruct> structs,
			String sheet) {
		for (SheetType sheetType : readType) {
			// Only the first SheetType whose matchName accepts the sheet is used, and non-matching
			// sheets are left out.
			if (!sheetType.matchName(sheet)) {
				continue;
			}
			SheetStruct struct = new SheetStruct();
			struct.setSheetName(sheet);
			// Changes the type on the matched SheetType object itself to "FJ", so the "XM" branch
			// of importExcelFile ignores this sheet.
			if (sheet.startsWith(FXB_11_NAME)) {
				sheetType.setType("FJ");
			}
			struct.setType(sheetType);
			structs.add(struct);
			break;
		}
		
	}
	/**
	 * 注意在同一个Excel中是唯一的 假设名称获取后是XXX, 自动生成的为XXX_1,DDD_1...
	 */
	private synchronized long genUniqueID() {
		// Pre-increments, so the first ID after initUniqueID is 1.
		return ++maxID;
	}

	private synchronized long deductionUniqueID() {
		// Used only by getTitleName to give back the ID of a dropped title.
		return --maxID;
	}

	private void initUniqueID() {
		// Must be called before each pass that numbers titles or paths. Otherwise suffixes
		// continue from the previous pass and keys from the two sheets stop matching.
		maxID = 0;
	}
	/**
	 * 先在“工程项目造价汇总表”中获取单项工程名称
	 * @param subNames
	 */
	private void getSubProjectInfo(List<String> subNames) {
		// If the summary sheet is missing, subPrjNames stays empty and processSpecListingReader
		// leaves reader paths unchanged.
		Sheet sheet = book.getSheet("工程项目造价汇总表");
		if (sheet == null) {
			return;
		}
		//解析Sheet表格
		XlsContent subContent = XLSContentUtil.createXlsContent(new SubProjectIdentify(),
				sheet, true);
		if (subContent == null) {
			return;
		}
		List<XlsRow> rows = subContent.getRows();
		if (CollectionUtil.isEmpty(rows)) {
			return;
		}
		XlsProc proc = new XlsProc(subContent.getHeaders());
		for (XlsRow xlsRow : rows) {
			// Rows marked "无效行" are skipped, and blank names are not added, so the list holds only
			// the names in sheet order.
			if ("无效行".equals(xlsRow.getIdentityType())) {
				continue;
			}
			String name = proc.getTrimString(xlsRow, "单项工程名称");
			if (!StringUtil.isStringEmptyOrNull(name)) {
				subNames.add(name);
			}
		}
	}
	/**
	 * 再在"单位工程造价汇总表"中获取所有单位工程名称
	 * @param spes
	 */
	private void getSpecListingInfo(List<String> spes) {
		// Fills specListingNames in sheet order. processSpecListingReader matches readers against
		// this list one name after another.
		Sheet sheet = book.getSheet("单位工程造价汇总表");
		if(sheet == null){
			return;
		}
		XlsContent subContent = XLSContentUtil.createXlsContent(new SpecListingIdentify(),
				sheet, true);
		if (subContent == null) {
			return;
		}
		List<XlsRow> rows = subContent.getRows();
		if (CollectionUtil.isEmpty(rows)) {
			return;
		}
		XlsProc proc = new XlsProc(subContent.getHeaders());
		for (XlsRow xlsRow : rows) {
			if("无效行".equals(xlsRow.getIdentityType())){
				continue;
			}
			String name = proc.getTrimString(xlsRow, "汇总内容");
			if (!StringUtil.isStringEmptyOrNull(name)) {
				spes.add(name);
			}
		}
	}
	/**
	 * 处理单项工程,跟“工程项目造价汇总表”中的单项工程相关联
	 * path 解释为 s:单项工程1  u：单位工程1  DX_85504; Dw_85500:单项工程1;单位工程1
	 * 只要有单项工程归属的就是单位工程
	 * @param readers
	 */
	private void processSpecListingReader(List<SpecListingReader> readers) {
		// Resets the counter before returning too. Both name lists must be non-empty before any
		// paths are set.
		initUniqueID();
		if(CollectionUtil.isEmpty(subPrjNames) || CollectionUtil.isEmpty(specListingNames)) {
			return;
		}
		// Cleared only when the lists are usable, so an early return keeps the structure from a
		// previous call.
		projectSturcture.clear();
		int subStartIndex = 0;
		// Walks the readers once, marking a reader "s" when its path is empty and its name equals
		// the next expected subproject name, ignoring case. The walk stops once every listed name
		// has been matched.
		for(SpecListingReader specListingReader : readers) {
			if(subStartIndex == subPrjNames.size()) {
				break;
			}
			if(StringUtil.isStringEmptyOrNull(specListingReader.getPath())
					&& subPrjNames.get(subStartIndex).equalsIgnoreCase(specListingReader.getName())) {
				specListingReader.setPath("s");
				subStartIndex += 1;
			}
		}
		//按顺序给单项工程、单位工程及其下的汇总项设置path
		int specStartIndex = 0;
		String curUnitName = "";
		String curSubName = "";
		long subUniqueID = 0;
		long unitUniqueID = 0;
		// In the second walk, "s" readers start a new subproject with a fresh ID. A reader whose
		// name equals the next expected summary name gets the path "sub_ID;unit_ID". Every other
		// reader becomes a unit with the path "u" and a fresh ID.
		for(SpecListingReader specListingReader : readers) {
			//单项工程
			if("s".equalsIgnoreCase(specListingReader.getPath())) {
				curSubName = specListingReader.getName();
				subUniqueID = genUniqueID();
				projectSturcture.add(curSubName, null);
			} else if(specStartIndex < specListingNames.size()
					&& specListingNames.get(specStartIndex).equals(specListingReader.getName())){
				specStartIndex += 1;
				// For example, subproject "A" numbered 1, then unit "B" numbered 2, then summary
				// name "C" give "C" the path "A_1;B_2". genFXBObject then uses this path as the
				// key.
				String path = curSubName + "_" + subUniqueID + ";" + curUnitName + "_" + unitUniqueID;
				specListingReader.setPath(path);
				projectSturcture.add(specListingReader.getName(), path);
			} else {
				curUnitName = specListingReader.getName();
				specListingReader.setPath("u");
				unitUniqueID = genUniqueID();
				projectSturcture.add(curUnitName, null);
			}
		} 
	}
}
