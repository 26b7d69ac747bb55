/*
 * Converts a UnitProject to and from a bid XML element, following the XStream Converter contract.
 * marshal fills the typeMapping field first. It then writes child nodes in a fixed order: identity
 * and totals, the optional survey area, ENTITYLIST, MEASURECOST, OTHERPRJCOST, GFCOST unless the
 * quota is the 17 one, EQUIPMENTTABLE, COSTTABLE and LSTCONDS. Cost codes and base expressions are
 * mapped through ZBTBMapHandler on the way out. unmarshal builds a new unit project under the
 * SubProject stored in the context under "subproject". It then dispatches each child node by name
 * to the injected ZTBUtil or to the private read helpers, which translate expressions and push
 * totals up through owner value sets.
 */
package com.drametia.mole.tb.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.ContractorCostTabSum;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.DayWorkCostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.InterimCostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.ZYGCZGCostTabSum;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.FlatDataToRowDataUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ZBTBMapHandler;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 投标单位工程转换器
 */
public class TBUnitProjectConverter implements Converter {
	// 面积
	private static final String UP_SURVEY = "UPSURVEY";

	/**
	 * Survey item name whose value writeSurvey exports as the AREA value inside the UPSURVEY node.
	 */
	private static final String TOTAL_BUILD_AREA = "建筑面积";

	/**
	 * Value node name that holds the survey area.
	 */
	private static final String AREA = "AREA";

	/**
	 * Maps the output node names GFCOST, COSTTABLE, ORGMEASURECOST and OTHERPRJCOST to the code
	 * written as SUMMARYCODE. initTypeMapping rewrites all four keys at the start of every
	 * marshal, and writeQTSum and writeSumTab read them. An empty value means the table has no
	 * single summary code, and writeSumTab then totals level-1 rows instead.
	 */
	private Map<String, String> typeMapping = new HashMap<String, String>();

	/**
	 * Export and import switches. isExportJGEquip decides whether equipment flagged isJGEquip is
	 * written, and isAuditImport decides whether unmarshal fills audit data.
	 */
	private ConvertConfig config;

	/**
	 * Reading helper for listings, cost tabs, conditions, equipment, audit data and expression
	 * translation. It is set only by the two-argument constructor, so reading any of those nodes
	 * needs that form.
	 */
	private ZTBUtil util;

	/**
	 * Leaves util null, which is enough for marshal because no marshal path touches util.
	 */
	public TBUnitProjectConverter(ConvertConfig config) {
		this.config = config;
	}

	public TBUnitProjectConverter(ConvertConfig config, ZTBUtil util) {
		this(config);
		this.util = util;
	}

	/**
	 * Writes the unit project's element body. The order of the write calls below fixes the order
	 * of child nodes in the output, and unmarshal reads MEASURECOST expecting a spec listing
	 * created by an earlier ENTITYLIST.
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		UnitProject unitProject = (UnitProject) source;
		// needMap becomes true only when the root is a Project that is not on a 16 or 17 quota.
		// Any other root keeps it false.
		boolean needMap = false;
		IBaseItem root = unitProject.getRoot();
		if (root instanceof Project) {
			needMap = !((Project) root).is16Or17CostQuota();
		}

		// typeMapping must be filled before writeQTSum and writeSumTab read it. ZBTBMapHandler is
		// initialised with the same flag before any mapCode or mapBaseExpr call below.
		initTypeMapping(unitProject, needMap);
		ZBTBMapHandler.initVarMapper(needMap);

		BaseItem owner = (BaseItem) unitProject.getOwner();
		// CODE is "U" followed by the index string of the unit project's 1-based position among
		// its owner's children. For example, the third child passes 3 to getIndexStr.
		ConvertUtil.writeString(writer, "CODE",
				"U" + ConvertUtil.getIndexStr(owner.indexOf(unitProject) + 1));
		ConvertUtil.writeString(writer, "NAME", unitProject.getName());
		Double qyTotal = unitProject.getValueByName("ZJHZQY");
		// A missing ZJHZQY value is treated as zero so it can be formatted below.
		if (qyTotal == null) {
			qyTotal = 0d;
		}
		double total = unitProject.getTotal();
		// SUMMARY stays "0" when the executor reports has2017LBFTZ. Otherwise FJ-quota projects
		// export the full total and all others export the ZJHZQY value, both rounded to 6
		// decimals.
		String qyTotalVal = "0";
		if (!((Project) root).getExecutor().has2017LBFTZ()) {
			if (CostQuotaUtil.isFJCostQuota(unitProject)) {
				qyTotalVal = FormatUtil.roundDecimal(total, 6);
			} else {
				qyTotalVal = FormatUtil.roundDecimal(qyTotal, 6);
			}
		}
		ConvertUtil.writeString(writer, "SUMMARY", qyTotalVal);
		// SUMMARYJLLBF always carries the full unit total. unmarshal falls back to it when SUMMARY
		// reads as zero.
		ConvertUtil.writeString(writer, "SUMMARYJLLBF", FormatUtil.roundDecimal(total, 6));
		ConvertUtil.writeString(writer, "UNITENGTYPE", getType(unitProject));
		// The UPSURVEY area node is written only for 16 or 17 quota projects.
		if (root instanceof Project && ((Project) root).is16Or17CostQuota()) {
			writeSurvey(writer, unitProject);
		}

		writeEntityList(writer, context, unitProject);
		writeMeasureCost(writer, context, unitProject);

		// 其他项目费
		writeQTSum(writer, unitProject, ConvertUtil.getSumTabByCode(unitProject, "QT"));
		// 规费 2017不写入
		if (!CostQuotaUtil.is17CostQuota(unitProject)) {
			// The GF table is written under GFCOST with CODE GFCOST, using env "GF" for code
			// mapping.
			writeSumTab(writer, unitProject, ConvertUtil.getSumTabByCode(unitProject, "GF"), "GFCOST", "GFCOST",
					"规费", "GF");
		}
		// The equipment table node is always written, even when it stays empty.
		writeEquipments(writer, unitProject);
		// 单位工程
		writeSumTab(writer, unitProject, ConvertUtil.getSumTabByCode(unitProject, "ZJHZ"), "COSTTABLE", null,
				"单位工程费用表", "ZJHZ");

		writeLstConds(writer, unitProject);
	}

	/**
	 * 面积
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeSurvey(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// Writes one AREA value taken from the survey item named by TOTAL_BUILD_AREA. An empty or
		// null value becomes "0".
		writer.startNode(UP_SURVEY);
		Survey survey = unitProject.getSurvey();
		String value = ConvertUtil.getSurveyItemValue(survey, TOTAL_BUILD_AREA);
		ConvertUtil.writeValueNode(writer, AREA, StringUtil.isStringEmptyOrNull(value) ? "0" : value);
		writer.endNode();
	}

	/**
	 * 初始化 类型映射
	 */
	private void initTypeMapping(UnitProject unitProject, boolean needMap) {
		// names and both types arrays are parallel by index. ORGMEASURECOST maps to "" in both
		// branches, so its summary is always the sum of level-1 rows.
		String[] names = { "GFCOST", "COSTTABLE", "ORGMEASURECOST", "OTHERPRJCOST" };
		if (needMap) {

			// Used when needMap is true, for example GFCOST to GFALL and OTHERPRJCOST to OTHHJ.
			String[] types = { "GFALL", "DWGCALL", "", "OTHHJ" };
			for (int i = 0; i < names.length; i++) {
				typeMapping.put(names[i], types[i]);
			}
		} else {
			// Used when needMap is false. In this branch GFCOST and COSTTABLE map to codes ending
			// in QY, which writeSumTab may strip later.
			String[] types = { "GFQY", "ZJHZQY", "", "QTFY" };
			for (int i = 0; i < names.length; i++) {
				typeMapping.put(names[i], types[i]);
			}
		}
	}

	/**
	 * 其他项目费
	 * 
	 * @param writer
	 * @param unitProject
	 * @param sum
	 */
	private void writeQTSum(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum sum) {
		// Writes the other-project-cost table: one ITEM per child row, each followed by its detail
		// list when its code names a known detail. A synthetic total row is added when no row maps
		// to the summary code.
		String qt = "OTHERPRJCOST";
		writer.startNode(qt);
		writer.addAttribute("CODE", "OTHERCOST");
		writer.addAttribute("NAME", "其他项目费");
		ConvertUtil.writeDouble(writer, "SUMMARY", sum.getTotal());
		// 汇总类型编码
		String sumCode = typeMapping.get(qt);
		ConvertUtil.writeString(writer, "SUMMARYMODE", ConvertUtil.getSumMode(sumCode));
		ConvertUtil.writeString(writer, "SUMMARYCODE", sumCode);

		// When the summary code is empty no synthetic total row is wanted, so hadSum starts out
		// true.
		boolean hadSum = "".equals(sumCode);

		if (sum.hasChildren()) {
			// Every child must be a CostTabSum because of the cast below. Rows are mapped with env
			// "QT".
			List<BaseItem> items = sum.getChildren();
			for (BaseItem item : items) {
				CostTabSum sumItem = (CostTabSum) item;
				writer.startNode("ITEM");
				writeSumItem(writer, unitProject, item, "QT");
				String code = sumItem.getCode();

				// If any row maps to the summary code, that row already carries the total, so the
				// fallback row below is skipped.
				if (sumCode.equals(ZBTBMapHandler.mapCode(code, "QT"))) {
					hadSum = true;
				}
				// Each detail list is written inside the row's own ITEM node, after the row
				// values, so readOtherCost sees VAL before COSTITEMS.
				if ("ZLJEHJ".equals(code)) {
					// 暂列金额
					writeZLJE(writer, unitProject);
				} else if ("JRGHJ".equals(code)) {
					// 计日工
					writeJRG(writer, unitProject);
				} else if ("ZCBFWFHJ".equals(code)) {
					// 总承包服务费
					writeZCBFWF(writer, unitProject);
				} else if ("ZYGCZGJHJ".equalsIgnoreCase(code)) {
					writeZYGCZGJ(writer, unitProject);
				}
				writer.endNode();
			}
		}
		// Fallback total row. BASE and VAL are both the table total and RATE is 1, so VAL equals
		// BASE. The base expression is the fixed string shown.
		if (!hadSum) {
			writer.startNode("ITEM");
			ConvertUtil.writeValueNode(writer, "COSTID", sumCode);
			ConvertUtil.writeValueNode(writer, "COSTNAME", "合计");
			ConvertUtil.writeValueNode(writer, "BASE", FormatUtil.roundDecimal(sum.getTotal(), 6));
			ConvertUtil.writeValueNode(writer, "BASEEXPR", "[OTHBHDB]+[GCDBF]+[RGDJXMJC]");
			ConvertUtil.writeValueNode(writer, "RATE", "1");
			ConvertUtil.writeValueNode(writer, "VAL", FormatUtil.roundDecimal(sum.getTotal(), 6));
			writer.endNode();
		}

		writer.endNode();
	}

	/**
	 * 专业工程暂估价明细
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeZYGCZGJ(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// Fetches and formats the ZYGCZGJ cost tab rows, then turns the CostTabSum ones into a row
		// tree with FlatDataToRowDataUtil before writing them.
		List<BaseItem> costItems =getCostTabSum(unitProject,"ZYGCZGJ");
		writer.startNode("COSTITEMS");
		List<BaseItem> datas = new FlatDataToRowDataUtil().getRowList(
				TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
		writeZYGCZGJItems(datas, writer, "");
		writer.endNode();
	}

	/**
	 * Writes only ZYGCZGCostTabSum rows and recurses into their children. SNO counts written rows
	 * only and restarts at 1 in every child list; for example, the children of row 2 are numbered
	 * 1, 2 and so on. CODE is always empty.
	 */
	private void writeZYGCZGJItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String prefix) {
		if (CollectionUtil.isEmpty(datas)) {
			return;
		}
		int index = 0;
		for (BaseItem data : datas) {
			if (data instanceof ZYGCZGCostTabSum) {
				ZYGCZGCostTabSum icts = (ZYGCZGCostTabSum) data;
				writer.startNode("ITEM");
				index++;
				ConvertUtil.writeString(writer, "SNO", String.valueOf(index));
				ConvertUtil.writeString(writer, "CODE", "");
				ConvertUtil.writeString(writer, "NAME", icts.getName());
				ConvertUtil.writeString(writer, "CONTENT", icts.getContent());
				ConvertUtil.writeString(writer, "UNIT", icts.getUnit());
				ConvertUtil.writeDouble(writer, "SUMPRICE", icts.getTotal());
				ConvertUtil.writeString(writer, "REMARK", icts.getRemark());
				if (data.hasChildren()) {
					writeZYGCZGJItems(data.getChildren(), writer, (String.valueOf(index)) + ".");
				}
				writer.endNode();
			}
		}
	}

	/**
	 * 输出清单
	 * 
	 * @param writer
	 * @param context
	 * @param unitProject
	 */
	private void writeEntityList(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		// SUMMARY comes from the FXHJ entry of the unit project's result value set, not from a sum
		// of the SPECENG totals written below.
		writer.startNode("ENTITYLIST");
		writer.addAttribute("CODE", "QD");
		writer.addAttribute("NAME", "分部分项工程量清单");
		ConvertUtil.writeDouble(writer, "SUMMARY", ValueSetUtil.getValue("FXHJ", unitProject.getResultValueSet()));
		writeListings(writer, context, unitProject);
		writer.endNode();
	}

	private void writeListings(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		List<? extends BaseItem> children = null;
		Class<?>[] target = new Class[] { GrpListing.class };
		// In unit-cost mode the sections are the Caption items under the first child. Otherwise
		// they are the GrpListing items found by getChildItemByClass.
		if (CostItemUtil.isUnitCost(unitProject)) {
			children = getCaptions(unitProject, target);
		} else {
			children = unitProject.getChildItemByClass(target, target);
		}
		writeSpecEng(writer, context, children);
	}

	/**
	 * Looks only at the unit project's first child and the first item of the requested class
	 * inside it. It flattens that item with CalcUtil.getItems at level 0 and keeps the Caption
	 * entries. The result is empty when either lookup finds nothing, and the matched item must be
	 * a CostItem.
	 */
	private List<Caption> getCaptions(UnitProject unitProject, Class<?>[] type) {
		List<Caption> result = new ArrayList<Caption>();
		List<BaseItem> children = unitProject.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return result;
		}
		BaseItem baseItem = children.get(0);
		List<BaseItem> items = baseItem.getChildItemByClass(type);
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		result = TypeCastUtil.filterAndCastToType(CalcUtil.getItems((CostItem)items.get(0),0), Caption.class);
		return result;
	}

	private void writeMeasureCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		// The measure cost node holds the CSHJ summary, the ORGMEASURECOST table (code ORGCS, env
		// "CS") and the TECHMEASURECOST sections, in that order.
		writer.startNode("MEASURECOST");
		writer.addAttribute("CODE", "CS");
		writer.addAttribute("NAME", "措施费用");
		ConvertUtil.writeDouble(writer, "SUMMARY", ValueSetUtil.getValue("CSHJ", unitProject.getResultValueSet()));
		writeSumTab(writer, unitProject, ConvertUtil.getSumTabByCode(unitProject, "CS"), "ORGMEASURECOST", "ORGCS",
				"组织措施费用", "CS");
		writeTechMeasureCost(writer, context, unitProject);
		writer.endNode();
	}

	/**
	 * Chooses the step-cost source the same way writeListings chooses the listing source: captions
	 * in unit-cost mode, StepCost items otherwise.
	 */
	private void writeTechMeasureCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		writer.startNode("TECHMEASURECOST");
		writer.addAttribute("CODE", "TECHCS");
		writer.addAttribute("NAME", "技术措施费用");
		if (CostItemUtil.isUnitCost(unitProject)) {
			writeStepCostByUnitCost(writer, context, unitProject);
		} else {
			writeStepCost(writer, context, unitProject);
		}
		writer.endNode();
	}

	/**
	 * SUMMARY is the sum of the caption totals and is written before any SPECENG node. For
	 * example, captions of 100.5 and 20 give 120.5. With no captions only a zero SUMMARY is
	 * written.
	 */
	private void writeStepCostByUnitCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		List<Caption> captions = getCaptions(unitProject, new Class[] { StepCost.class });
		double result = 0.00;
		if (CollectionUtil.isEmpty(captions)) {
			ConvertUtil.writeDouble(writer, "SUMMARY", result);
			return;
		}
		for (Caption caption : captions) {
			result += caption.getTotal();
		}
		ConvertUtil.writeDouble(writer, "SUMMARY", result);
		writeSpecEng(writer, context, captions);
	}

	/**
	 * Like writeStepCostByUnitCost, but it sums getStepCostListingTotal of each StepCost. That is
	 * the listing total, not getTotal, and getSpecEngTotal uses the same value per section.
	 */
	private void writeStepCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
		Class<?>[] target = new Class[] { StepCost.class };
		List<BaseItem> items = unitProject.getChildItemByClass(target, target);
		double result = 0.00;
		if (CollectionUtil.isEmpty(items)) {
			ConvertUtil.writeDouble(writer, "SUMMARY", result);
			return;
		}
		for (BaseItem item : items) {
			StepCost cost = (StepCost) item;

			// 获取措施清单的合计
			result += cost.getStepCostListingTotal();
		}
		ConvertUtil.writeDouble(writer, "SUMMARY", result);
		writeSpecEng(writer, context, items);
	}

	/**
	 * 输出分部工程
	 * 
	 * @param writer
	 * @param context
	 * @param items
	 */
	private void writeSpecEng(HierarchicalStreamWriter writer, MarshallingContext context, List<? extends BaseItem> items) {
		// Writes one SPECENG node per section, with CODE, NAME and SUMMARY attributes and the
		// section's listings inside. Every item must be a CostItem.
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		// 当编码为空时 计数器
		int emptyCodeCount = 1;
		for (BaseItem item : items) {
			String name = getSpecEngName(item);
			String code = ((CostItem) item).getCode();
			if (StringUtil.isStringEmptyOrNull(code)) {
				code = "L" + ConvertUtil.getIndexStr(emptyCodeCount);
				emptyCodeCount++;
			}
			String total = getSpecEngTotal(item);
			writer.startNode("SPECENG");
			writer.addAttribute("CODE", code);
			writer.addAttribute("NAME", name);
			writer.addAttribute("SUMMARY", total);
			writeListing(writer, context, getListings(item), item);
			writer.endNode();
		}
	}

	/**
	 * Captions expose their listings through getCalcChildren, while other sections use plain
	 * children. Non-Listing children are dropped.
	 */
	private List<Listing> getListings(BaseItem item) {
		List<BaseItem> children = null;
		if (item instanceof Caption) {
			children = ((Caption) item).getCalcChildren();
		} else {
			children = item.getChildren();
		}
		return TypeCastUtil.filterAndCastToType(children, Listing.class);
	}

	/**
	 * Captions and GrpListings use getTotal and StepCosts use the listing total. Any other type
	 * gives a zero total, rounded to 6 decimals like the rest.
	 */
	private String getSpecEngTotal(BaseItem item) {
		double total = 0.00;
		if (item instanceof Caption || item instanceof GrpListing) {
			total = ((CostItem) item).getTotal();
		} else if (item instanceof StepCost) {
			total = ((StepCost) item).getStepCostListingTotal();
		}
		return FormatUtil.roundDecimal(total, 6);
	}

	/**
	 * 获取分部工程名称
	 * 
	 * @param item
	 * @return
	 */
	private String getSpecEngName(BaseItem item) {
		String name = "";
		if (item instanceof Caption) {
			name = ((Caption) item).getName();
		} else if (item instanceof GrpListing || item instanceof StepCost) {
			name = ((CostItem) item.getOwner()).getName();
		}
		return name;
	}

	/**
	 * 输出汇总表
	 * 
	 * @param writer
	 * @param unitProject
	 * @param costTabSum
	 */
	private void writeSumTab(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum costTabSum,
			String nodeName, String code, String name, String env) {
		// A null tab writes nothing, not even the node. A null code omits CODE, which is how
		// COSTTABLE is written.
		if (costTabSum == null) {
			return;
		}
		writer.startNode(nodeName);
		if (code != null) {
			ConvertUtil.writeString(writer, "CODE", code);
		}
		ConvertUtil.writeString(writer, "NAME", name);
		// 汇总类型编码
		String sumCode = typeMapping.get(nodeName);
		ConvertUtil.writeString(writer, "SUMMARYMODE", ConvertUtil.getSumMode(sumCode));
		boolean is17LBF = false;
		IBaseItem root = unitProject.getRoot();
		if (root instanceof Project) {
			is17LBF = ((Project) root).getExecutor().has2017LBFTZ() || ((Project) root).is17CostQuota();
		}
		// On 2017 LBF or 17 quota projects a trailing "QY" is cut from the summary code; for
		// example, "GFQY" becomes "GF" and "ZJHZQY" becomes "ZJHZ".
		if (is17LBF && !StringUtil.isStringEmptyOrNull(sumCode) && sumCode.endsWith("QY")) {
			sumCode = sumCode.substring(0, sumCode.length() - 2);
		}

		ConvertUtil.writeString(writer, "SUMMARYCODE", sumCode);
		// 汇总值（费用）
		double value = 0.00;
		// With a summary code, the total is the sum of the rows whose mapped code equals it. With
		// an empty code (ORGMEASURECOST), it is the sum of the level-1 rows. Every child must be a
		// CostTabSum.
		if (!("".equals(sumCode))) {
			if (costTabSum.hasChildren()) {
				List<BaseItem> items = costTabSum.getChildren();
				for (BaseItem item : items) {
					CostTabSum child = (CostTabSum) item;
					if (sumCode.equals(ZBTBMapHandler.mapCode(child.getCode(), env))) {
						value += child.getTotal();
					}
				}
			}
		} else {
			if (costTabSum.hasChildren()) {
				List<BaseItem> items = costTabSum.getChildren();
				for (BaseItem item : items) {
					CostTabSum child = (CostTabSum) item;
					if (child.getLevel() == 1) {
						value += child.getTotal();
					}
				}
			}
		}
		// The summed value is passed through FuncMath.roundFloatTo before it is written as
		// SUMMARY.
		ConvertUtil.writeDouble(writer, "SUMMARY", FuncMath.roundFloatTo(value, -2));
		// 17-quota rows go through write17SumItem, which writes via writeString and adds LEVEL.
		// Other rows go through writeSumItem.
		if (CostQuotaUtil.is17CostQuota(unitProject)) {
			write17SumItems(writer, unitProject, costTabSum, env);
		} else {
			writeSumItems(writer, unitProject, costTabSum, env);
		}

		writer.endNode();
	}

	/**
	 * 输出清单
	 * 
	 * @param writer
	 * @param context
	 * @param listings
	 */
	private void writeListing(HierarchicalStreamWriter writer, MarshallingContext context, List<Listing> listings, BaseItem item) {
		// Nothing is written for an empty list. The root must be a Project, since its
		// GD_MATE_PROVIDER parameter picks LIST or ITEM as the wrapper node.
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		String nodeName = "ITEM";
		Project project = (Project) item.getRoot();
		IProjectParam param = project.getProjectParam();
		boolean gdProvider = param.getBoolParam("GD_MATE_PROVIDER");
		if (gdProvider) {
			nodeName = "LIST";
		}
		for (Listing listing : listings) {
			writer.startNode(nodeName);
			// Each listing's body is written by whichever converter the marshalling context has
			// for its class.
			context.convertAnother(listing);
			writer.endNode();
		}
	}

	/**
	 * 获取 单位工程类型
	 * 
	 * @param unitProject
	 * @return
	 */
	private String getType(UnitProject unitProject) {
		// A missing type is written as an empty UNITENGTYPE instead of being left out.
		String type = unitProject.getUnitProjectType();
		return type == null ? "" : type;
	}

	/**
	 * 输出设备一览表
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeEquipments(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// Always opens EQUIPMENTTABLE. It stays empty when the root is not a Project or the
		// project has no equipment list.
		writer.startNode("EQUIPMENTTABLE");
		IBaseItem root = unitProject.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			EquipmentList equipmentList = project.getEquipmentList();
			if (equipmentList != null) {
				List<Equipment> equipments = null;
				// 16 or 17 quota projects take equipment by quota order and then pass it to
				// ConvertUtil.addEquipMates. Other projects take every equipment item for this
				// unit project.
				if (CostQuotaUtil.is16Or17CostQuota(project.getCostQuotaName())) {
					equipments = equipmentList.getEquipsByQuotaOrders(unitProject);
					ConvertUtil.addEquipMates(equipments);
				} else {
					equipments = equipmentList.getAllEquipments(unitProject);
				}
				writeEquipments(writer, unitProject, equipments);
			}
		}
		writer.endNode();

	}

	/**
	 * 开标条件
	 * 
	 * @param writer
	 * @param item
	 */
	private void writeLstConds(HierarchicalStreamWriter writer, UnitProject item) {
		// Writes one CONDSITEM for each opening condition except the one whose name equals the
		// literal below. An empty or null list gives an empty LSTCONDS.
		writer.startNode("LSTCONDS");
		List<Cond> conds = item.getLstConds();
		if (!CollectionUtil.isEmpty(conds)) {
			for (Cond cond : conds) {
				if(("发包面积").equals(cond.getName())) {
					continue;
				}
				writer.startNode("CONDSITEM");
				ConvertUtil.writeString(writer, "NAME", cond.getName());
				ConvertUtil.writeString(writer, "VALUE", cond.getValue());
				writer.endNode();
			}
		}

		writer.endNode();
	}

	/**
	 * Writes one ITEM per equipment. Quantity is read per unit project id. Quantity and unit price
	 * are written to 6 decimals.
	 */
	private void writeEquipments(HierarchicalStreamWriter writer, UnitProject unitProject, List<Equipment> equipments) {
		long id = unitProject.getId();
		for (Equipment equipment : equipments) {
			// Items flagged isJGEquip are skipped unless the config allows exporting them.
			if (!config.isExportJGEquip() && equipment.isJGEquip()) {
				continue;
			}
			writer.startNode("ITEM");
			ConvertUtil.writeValueNode(writer, "EQUIPMENTID", equipment.getDeviceCode());
			ConvertUtil.writeValueNode(writer, "EQUIPMENTNAME", equipment.getName());
			ConvertUtil.writeValueNode(writer, "SPEC", equipment.getSpec());
			ConvertUtil.writeValueNode(writer, "UNIT", equipment.getUnit());
			double qty = equipment.getQty(id);
			ConvertUtil.writeValueNode(writer, "QUANTITY", FormatUtil.roundDecimal(qty, 6));

			double price = equipment.getPrice();
			ConvertUtil.writeValueNode(writer, "UNITPRICE", FormatUtil.roundDecimal(price, 6));
			// The line total is quantity times price, rounded through roundFloatTo2 and then
			// formatted to 2 decimals. For example, 3 × 12.5 gives 37.5.
			double total = qty * price;
			total = FuncMath.roundFloatTo2(total, -2);
			ConvertUtil.writeValueNode(writer, "SUMPRICE", FormatUtil.roundDecimal(total, 2));
			ConvertUtil.writeValueNode(writer, "EQUIPPRV", getProvider(unitProject, equipment));
			writer.endNode();
		}
	}

	/**
	 * Turns the equipment's MateProvider into the short provider name, using the project
	 * parameters. The root must be a Project.
	 */
	private String getProvider(UnitProject unitProject, Equipment equipment) {
		Project project = (Project) unitProject.getRoot();
		MateProvider provider = equipment.getProvider();
		return MateProviderUtil.getMateSimpleProviderName(project.getProjectParam(), provider);
	}

	/**
	 * 输出 全部的汇总行
	 * 
	 * @param writer
	 * @param unitProject
	 * @param cItem
	 */
	private void writeSumItems(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum cItem, String env) {
		// Writes each child row of the tab inside its own ITEM node. Every child must be a
		// CostTabSum for writeSumItem.
		if (cItem.hasChildren()) {
			List<BaseItem> items = cItem.getChildren();
			for (BaseItem item : items) {
				writer.startNode("ITEM");
				writeSumItem(writer, unitProject, item, env);
				writer.endNode();
			}
		}
	}

	/**
	 * Same as writeSumItems but writes rows in the 17-quota layout, which adds LEVEL.
	 */
	private void write17SumItems(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum cItem, String env) {
		if (cItem.hasChildren()) {
			List<BaseItem> items = cItem.getChildren();
			for (BaseItem item : items) {
				writer.startNode("ITEM");
				write17SumItem(writer, unitProject, item, env);
				writer.endNode();
			}
		}
	}

	/**
	 * 输出汇总行
	 * 
	 * @param writer
	 * @param item
	 */
	private void writeSumItem(HierarchicalStreamWriter writer, UnitProject unitProject, BaseItem item, String env) {
		// Writes one summary row: COSTID, COSTNAME, BASE, BASEEXPR, RATE and VAL. COSTID comes
		// from ZBTBMapHandler.mapCode for this env, and a null result becomes "".
		CostTabSum cci = (CostTabSum) item;
		String mapCode = StringUtil.getStringWetherNull(ZBTBMapHandler.mapCode(cci.getCode(), env));
		// 福建定额
		if (CostQuotaUtil.isFJCostQuota(unitProject)) {
			// On FJ quota a trailing "JL" is removed from the mapped code; for example, "ABCJL"
			// becomes "ABC".
			if (mapCode.endsWith("JL")) {
				mapCode = mapCode.replaceAll("JL$", "");
			}
		}
		String expression = StringUtil.getStringWetherNull(cci.getBaseExpression());

		// An SBFHJ row with an empty expression, or one that mentions FJGSBF, is exported with
		// COSTID FJGSBF. Its stored expression is changed in place: each bare FJGSBF gets the
		// prefix shown. The lookbehind skips already-prefixed references, so repeated exports do
		// not prefix twice.
		if (StringUtil.sameStr("SBFHJ", cci.getCode()) && (StringUtil.isStringEmptyOrNull(expression) || expression.contains("FJGSBF"))) {
			mapCode = "FJGSBF";
			cci.setBaseExpression(expression.replaceAll("(?<!设备购置费\\.)FJGSBF", "设备购置费.FJGSBF"));
		}
		ConvertUtil.writeValueNode(writer, "COSTID", mapCode);
		ConvertUtil.writeValueNode(writer, "COSTNAME", cci.getName());

		// The tuple's left side is the rate text, parsed as a Double below so it must be numeric.
		// Its right side is the mapped base expression.
		Tuple<String, String> result = ZBTBMapHandler.mapBaseExpr(cci, env);
		// 福建定额
		String rightres = result.right();
		if (!StringUtil.isStringEmptyOrNull(rightres)) {
			if (CostQuotaUtil.isFJCostQuota(unitProject)) {
				// On FJ quota, "JL]" becomes "]" inside bracketed references; for example,
				// "[ABCJL]" becomes "[ABC]".
				result.setRight(result.right().replaceAll("JL\\]", "]"));
			}
		}

		// Only rows of the ZJHZ table other than SBFHJ get the equipment-fee rewrite in
		// handleExpr.
		if (StringUtil.sameStr("ZJHZ", env)) {
			if (!StringUtil.sameStr("SBFHJ", cci.getCode())) {
				handleExpr(unitProject, cci, result);
			}
		}

		ConvertUtil.writeValueNode(writer, "BASE", FormatUtil.roundDecimal(cci.getBaseExpressionValue(), 6));
		String baseExpression = result.right();
		// On 08 quota the YZGCZJF row has [CS.CSQDHJ] replaced by [ALL] and [CS.JGCLF] replaced by
		// [JGCLF].
		if (CostQuotaUtil.is08CostQuota(unitProject)) {
			if (StringUtil.sameStr(mapCode, "YZGCZJF")) {
				baseExpression = baseExpression.replaceAll("\\[CS.CSQDHJ\\]", "\\[ALL\\]").replaceAll("\\[CS.JGCLF\\]",
						"\\[JGCLF\\]");
			}
		}

		ConvertUtil.writeValueNode(writer, "BASEEXPR", baseExpression);
		ConvertUtil.writeValueNode(writer, "RATE", FormatUtil.roundDecimal(Double.valueOf(result.left()), 6));
		ConvertUtil.writeValueNode(writer, "VAL", FormatUtil.roundDecimal(cci.getTotal(), 6));

	}

	/**
	 * Same steps as writeSumItem, with three differences: values are written through writeString,
	 * the YZGCZJF replacement applies without the 08-quota check, and a LEVEL value carries the
	 * row's level.
	 */
	private void write17SumItem(HierarchicalStreamWriter writer, UnitProject unitProject, BaseItem item, String env) {
		CostTabSum cci = (CostTabSum) item;
		String mapCode = StringUtil.getStringWetherNull(ZBTBMapHandler.mapCode(cci.getCode(), env));
		// 福建定额
		if (CostQuotaUtil.isFJCostQuota(unitProject)) {
			if (mapCode.endsWith("JL")) {
				mapCode = mapCode.replaceAll("JL$", "");
			}
		}
		String expression = StringUtil.getStringWetherNull(cci.getBaseExpression());
		if (StringUtil.sameStr("SBFHJ", cci.getCode()) && (StringUtil.isStringEmptyOrNull(expression) || expression.contains("FJGSBF"))
		) {
			mapCode = "FJGSBF";
			cci.setBaseExpression(expression.replaceAll("(?<!设备购置费\\.)FJGSBF", "设备购置费.FJGSBF"));
		}
		ConvertUtil.writeString(writer, "COSTID", mapCode);
		ConvertUtil.writeString(writer, "COSTNAME", cci.getName());

		Tuple<String, String> result = ZBTBMapHandler.mapBaseExpr(cci, env);
		// 福建定额
		String rightres = result.right();
		if (!StringUtil.isStringEmptyOrNull(rightres)) {
			if (CostQuotaUtil.isFJCostQuota(unitProject)) {
				result.setRight(result.right().replaceAll("JL\\]", "]"));
			}
		}

		if (StringUtil.sameStr("ZJHZ", env)) {
			if (!StringUtil.sameStr("SBFHJ", cci.getCode())) {
				handleExpr(unitProject, cci, result);
			}
		}

		ConvertUtil.writeString(writer, "BASE", FormatUtil.roundDecimal(cci.getBaseExpressionValue(), 6));
		String baseExpression = result.right();
		if (StringUtil.sameStr(mapCode, "YZGCZJF")) {
			baseExpression = baseExpression.replaceAll("\\[CS.CSQDHJ\\]", "\\[ALL\\]").replaceAll("\\[CS.JGCLF\\]",
					"\\[JGCLF\\]");
		}

		ConvertUtil.writeString(writer, "BASEEXPR", baseExpression);
		ConvertUtil.writeString(writer, "RATE", FormatUtil.roundDecimal(Double.valueOf(result.left()), 6));
		ConvertUtil.writeString(writer, "VAL", FormatUtil.roundDecimal(cci.getTotal(), 6));
		// 将层级数写入到xml层
		ConvertUtil.writeString(writer, "LEVEL", String.valueOf(cci.getLevel()));

	}

	/**
	 * 表达式引用设备费合计且其基数为非甲供设备费时，替换表达式中的设备购置费编码
	 */
	private void handleExpr(UnitProject unitProject, CostTabSum cci, Tuple<String, String> result) {
		// Acts only on non-SBFHJ rows whose raw expression mentions SBFHJ. It looks for the first
		// SBFHJ row of the ZJHZ table. If that row's expression contains FJGSBF, or if no SBFHJ
		// row is found so fjgsbf stays true, every SBGZFALL in the mapped expression becomes
		// FJGSBF. A missing or childless ZJHZ table leaves the expression unchanged.
		if (StringUtil.sameStr("SBFHJ", cci.getCode())) {
			return;
		}
		String expr = StringUtil.getStringWhetherNull(cci.getBaseExpression());
		if (!expr.contains("SBFHJ")) {
			return;
		}
		CostTabSum sum = ConvertUtil.getSumTabByCode(unitProject, "ZJHZ");
		if (sum == null) {
			return;
		}

		if (sum.hasChildren()) {
			List<BaseItem> children = sum.getChildren();
			boolean fjgsbf = true;
			for (BaseItem child : children) {
				if (!(child instanceof CostTabSum)) {
					continue;
				}
				CostTabSum cts = (CostTabSum) child;
				if (!StringUtil.sameStr(cts.getCode(), "SBFHJ")) {
					continue;
				}
				String sbExp = StringUtil.getStringWetherNull(cts.getBaseExpression());

				// The SBFHJ row may already have been rewritten by writeSumItem earlier in the
				// same table, so its expression is read as it stands now.
				if (!sbExp.contains("FJGSBF")) {
					fjgsbf = false;
				} else {
					fjgsbf = true;
				}
				break;
			}
			if (fjgsbf) {
				result.setRight(result.right().replaceAll("SBGZFALL", "FJGSBF"));
			}
			return;
		}
	}

	/**
	 * 暂列金额明细
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeZLJE(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// Provisional-sum details: the ZLJE rows are fetched, formatted, turned into a row tree
		// and written as COSTITEMS.
		List<BaseItem> costItems =getCostTabSum(unitProject,"ZLJE");
		writer.startNode("COSTITEMS");
		List<BaseItem> datas = new FlatDataToRowDataUtil().getRowList(
				TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
		writeZLJEItems(datas, writer, "");
		writer.endNode();
	}

	/**
	 * Writes only InterimCostTabSum rows, recursing into children. SNO restarts at 1 in each child
	 * list and CODE is always empty.
	 */
	private void writeZLJEItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String prefix) {
		if (CollectionUtil.isEmpty(datas)) {
			return;
		}
		int index = 0;
		for (BaseItem data : datas) {
			if (data instanceof InterimCostTabSum) {
				InterimCostTabSum icts = (InterimCostTabSum) data;
				writer.startNode("ITEM");
				index++;
				ConvertUtil.writeString(writer, "SNO", String.valueOf(index));
				ConvertUtil.writeString(writer, "CODE", "");
				ConvertUtil.writeString(writer, "NAME", icts.getName());
				ConvertUtil.writeString(writer, "UNIT", icts.getUnit());
				ConvertUtil.writeDouble(writer, "SUMPRICE", icts.getTotal());
				ConvertUtil.writeString(writer, "REMARK", icts.getRemark());
				if (data.hasChildren()) {
					writeZLJEItems(data.getChildren(), writer, (String.valueOf(index)) + ".");
				}
				writer.endNode();
			}
		}
	}

	/**
	 * 计日工
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeJRG(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// Day-work details go two levels deep. Top rows keep their own SNO and their children are
		// numbered 1 to n. Every row and child must be a DayWorkCostTabSum. A null list gives an
		// empty COSTITEMS.
		List<BaseItem> costItems =getCostTabSum(unitProject,"JRG");
		writer.startNode("COSTITEMS");
		if (costItems != null) {
			for (BaseItem item : costItems) {
				DayWorkCostTabSum sum = (DayWorkCostTabSum) item;
				writer.startNode("ITEM");
				writeJRGItem(writer, sum, sum.getSno());

				if (sum.hasChildren()) {
					List<BaseItem> children = sum.getChildren();
					int index = 0;
					for (BaseItem child : children) {
						writer.startNode("ITEM");
						DayWorkCostTabSum childSum = (DayWorkCostTabSum) child;
						writeJRGItem(writer, childSum, String.valueOf(++index));
						writer.endNode();
					}
				}
				writer.endNode();
			}
		}
		writer.endNode();
	}

	/**
	 * Every detail writer fetches its rows here by cost tab code, passing false as the second
	 * argument. The list goes through ConvertUtil.formatCostTabSums before it is returned.
	 */
	private List<BaseItem> getCostTabSum(UnitProject unitProject, String costTabCode) {
        List<BaseItem> items = unitProject.getUnitCostTabSumTabbyCode(costTabCode, false);
        ConvertUtil.formatCostTabSums(items);
        return items;
    }

	/**
	 * CODE is always written empty. SNO is supplied by the caller so top rows and child rows can
	 * be numbered differently.
	 */
	private void writeJRGItem(HierarchicalStreamWriter writer, DayWorkCostTabSum sum, String sno) {
		ConvertUtil.writeString(writer, "SNO", sno);
		ConvertUtil.writeString(writer, "CODE", "");
		ConvertUtil.writeString(writer, "NAME", sum.getName());
		ConvertUtil.writeString(writer, "UNIT", sum.getUnit());
		ConvertUtil.writeDouble(writer, "QUANTITY", sum.getQty());
		ConvertUtil.writeDouble(writer, "UNITPRICE", sum.getPrice());
		ConvertUtil.writeDouble(writer, "SUMPRICE", sum.getTotal());
	}

	/**
	 * 总承包服务费
	 * 
	 * @param writer
	 * @param unitProject
	 */
	private void writeZCBFWF(HierarchicalStreamWriter writer, UnitProject unitProject) {
		// clear() runs on every fetched item before the row tree is built, so the rows come from
		// the cleared items.
		List<BaseItem> costItems =getCostTabSum(unitProject,"ZCBFWF");
		clearSubChildren(costItems);
		writer.startNode("COSTITEMS");
		List<BaseItem> datas = new FlatDataToRowDataUtil().getRowList(
				TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
		writeZCBFWFItems(datas, writer, "");
		writer.endNode();
	}

	private void clearSubChildren(List<BaseItem> costItems) {
		if (CollectionUtil.isEmpty(costItems)) {
			return;
		}
		for (BaseItem baseItem : costItems) {
			baseItem.clear();
		}
	}

	/**
	 * Writes only ContractorCostTabSum rows, recursing into children. RATE is divided by 100, so a
	 * stored 3 is written as 0.03, and readZCBFWF multiplies it back. UNITPRICE carries the base
	 * value.
	 */
	private void writeZCBFWFItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String prefix) {
		if (CollectionUtil.isEmpty(datas)) {
			return;
		}
		int index = 0;
		for (BaseItem data : datas) {
			if (data instanceof ContractorCostTabSum) {
				ContractorCostTabSum sum = (ContractorCostTabSum) data;
				writer.startNode("ITEM");
				index++;
				ConvertUtil.writeString(writer, "SNO", String.valueOf(index));
				ConvertUtil.writeString(writer, "CODE", "");
				ConvertUtil.writeString(writer, "NAME", sum.getName());
				ConvertUtil.writeDouble(writer, "RATE", sum.getRate() / 100);
				ConvertUtil.writeString(writer, "SERVICES", sum.getServiceInfo());
				ConvertUtil.writeDouble(writer, "UNITPRICE", sum.getBaseValue());
				ConvertUtil.writeDouble(writer, "SUMPRICE", sum.getTotal());
				if (data.hasChildren()) {
					writeZCBFWFItems(data.getChildren(), writer, (String.valueOf(index)) + ".");
				}
				writer.endNode();
			}
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The caller that converts the enclosing element must have put the SubProject into the
		// context under "subproject".
		SubProject subProject = (SubProject) context.get("subproject");
		String name = ConvertUtil.readString(reader, "NAME");
		String unitType = ConvertUtil.readString(reader, "UNITENGTYPE");

		Double lbfTotal = TbUtil.readDouble(reader, "SUMMARYJLLBF");
		Double total = TbUtil.readDouble(reader, "SUMMARY");
		// A zero SUMMARY falls back to SUMMARYJLLBF. For example, SUMMARY 0 with SUMMARYJLLBF 1500
		// stores 1500 as ZJHZQY, while ALL and the unit total always take SUMMARYJLLBF.
		if (NumberUtil.doubleIsZero(total)) {
			total = lbfTotal;
		}
		DocumentDirector director = new DocumentDirector();
		UnitProject unitProject = director.addUnitProjectWithNoSpec(subProject, name, unitType, null, null, -1);
		unitProject.getResultValueSet().setValue("ZJHZQY", total);
		unitProject.getResultValueSet().setValue("ALL", lbfTotal);
		unitProject.setTotal(lbfTotal);
		SpecListing specListing = null;
		// In unit-cost mode a spec listing named after the unit project is created up front.
		// Otherwise specListing stays null until an ENTITYLIST group returns one.
		if (CostItemUtil.isUnitCost(subProject)) {
			specListing = director.addSpecListingWithNoCaption(unitProject, name, -1);
		}

		// Dispatches each child node by name and ignores unknown names. The moveUp at the end
		// balances the moveDown for every branch, so each helper must return at the same depth it
		// was called at.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			if ("ENTITYLIST".equals(nodeName)) {
				// The group SUMMARY is read before the group is parsed. It is placed on the FX
				// item when a spec listing exists, or on the unit project otherwise.
				double grptotal = TbUtil.readDouble(reader, "SUMMARY");
				specListing = util.readPartOfGroup(reader, context, unitProject, director, "FX", specListing);
				if (specListing != null) {
					CostItem cItem = (CostItem) specListing.getObjectByName("FX");
					if (cItem != null) {
						cItem.setTotal(grptotal);
					}
				} else {
					unitProject.setTotal(grptotal);
				}
			} else if (StringUtil.sameStr("TECHMEASURECOST", nodeName)) {
				// 技术措施
				util.readPartOfGroup(reader, context, unitProject, director, "CS", specListing);
			} else if (StringUtil.sameStr("LSTCONDS", nodeName)) {
				// 开标条件
				util.readConds(reader, context, unitProject);
			} else if (StringUtil.sameStr("EQUIPMENTTABLE", nodeName)) {
				util.readEquipments(reader, context, unitProject);
			} else if (StringUtil.sameStr("OTHERPRJCOST", nodeName)) {
				// 其他项目费
				readOtherCosts(reader, context, unitProject);
			} else if (StringUtil.sameStr("COSTTABLE", nodeName)) {
				// The ZJHZ tab is read, its expressions are translated, and the AQWMSGFHJ total is
				// pushed up the owner chain.
				CostTab ct = util.readCostTab(reader, unitProject, "ZJHZ");
				transTabExpression(ct);
				readCostAndAddToOwner(ct, "AQWMSGFHJ");

			} else if (StringUtil.sameStr("MEASURECOST", nodeName)) {
				// specListing must already be non-null here, either from unit-cost setup or from
				// an earlier ENTITYLIST node. marshal writes ENTITYLIST before MEASURECOST.
				double steptotal = TbUtil.readDouble(reader, "SUMMARY");
				readCSTab(reader, context, unitProject);
				CostItem cItem = (CostItem) specListing.getObjectByName("CS");
				if (cItem != null) {
					cItem.setTotal(steptotal);
				}
			} else if (StringUtil.sameStr("GFCOST", nodeName)) {
				// The GF tab's totals for both the GF and GFQY codes are pushed up the owner
				// chain, so either code can be found higher up.
				CostTab ct = util.readCostTab(reader, unitProject, "GF");
				transTabExpression(ct);
				readCostAndAddToOwner(ct, "GF");
				readCostAndAddToOwner(ct, "GFQY");
			}
			reader.moveUp();
		}
		// Audit import fills the spec listing's audit data first, then the unit project's, and
		// then adds the unit project's audit values to the sub project's.
		if (config.isAuditImport()) {
			setTbAuditData(unitProject);
			util.setTbAuditData(unitProject,false);
			unitProject.getAudit().getValueSet().addTo(subProject.getAudit().getValueSet());
		}
		return unitProject;
	}

	/**
	 * Finds the row with the given code. When it is a CalcCostItem, its total is added under that
	 * code to the tab and every CostItem ancestor. A null tab or missing code does nothing.
	 */
	private void readCostAndAddToOwner(CostTab ct, String flag) {
		if (ct == null) return;
		int itemIdx = ct.getItemIndexByCode(flag);
		if (itemIdx >= 0) {
			BaseItem item = ct.getItem(itemIdx);
			if (item instanceof CalcCostItem) {
				addToValuseSet(ct, flag, ((CalcCostItem) item).getTotal());
			}
		}

	}

	/**
	 * Replaces each non-empty base expression of the tab's CalcCostItem rows with
	 * util.transExpression's result. Empty expressions are left as they are.
	 */
	private void transTabExpression(CostTab costTab) {
		if (costTab == null) return;
		List<CalcCostItem> calcItems = costTab.getChildrenByClass(CalcCostItem.class);
		if (CollectionUtil.isEmpty(calcItems)) {
			return;
		}

		for (CalcCostItem calcCostItem : calcItems) {
			String baseExpression = calcCostItem.getBaseExpression();
			if (StringUtil.isStringEmptyOrNull(baseExpression)) {
				continue;
			}
			calcCostItem.setBaseExpression(util.transExpression(baseExpression));
		}
	}

	/**
	 * 设置审核数据
	 * 
	 * @param unitProject
	 */
	private void setTbAuditData(UnitProject unitProject) {
		
		// The first spec listing must hold a StepCost named "CS". Its cost tab is done first, then
		// each cost tab with its CostItem children's audit values added to the tab, and finally
		// the spec listing's audit values are added to the unit project.
		SpecListing specListing = util.getFirstSpecListing(unitProject);

		StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
		CostTab costTab = stepCost.getCostTab();
		util.setTbAuditData(costTab, true);
		List<CostTab> costTabList = specListing.getCostTabList();
		if (CollectionUtil.isEmpty(costTabList)) {
			return;
		}
		for (CostTab ct : costTabList) {
			util.setTbAuditData(ct, true);
			if (!ct.hasChildren()) {
				continue;
			}
			for (IBaseItem bItem : ct.getChildren()) {
				if (bItem instanceof CostItem) {
					CostItem costItem = (CostItem) bItem;
					costItem.getAudit().getValueSet().addTo(ct.getAudit().getValueSet());
				}
			}
		}
		util.setTbAuditData(specListing, false);
		specListing.getAudit().getValueSet().addTo(unitProject.getAudit().getValueSet());
	}

	/**
	 * Walks from the item up through its owners while they are CostItems, calling add(flag, value)
	 * on each result value set. For example, a tab under a spec listing gets the value in both.
	 */
	private void addToValuseSet(CostItem item, String flag, double value) {
		while (item != null) {
			item.getResultValueSet().add(flag, value);
			IBaseItem owner = item.getOwner();
			if (owner instanceof CostItem) {
				item = (CostItem) owner;
			} else
				item = null;
		}
	}

	/**
	 * Reads the children of MEASURECOST. ORGMEASURECOST becomes the CS tab with translated
	 * expressions. TECHMEASURECOST is parsed into the unit project's first child, which must be a
	 * SpecListing.
	 */
	private void readCSTab(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String node = TbUtil.getCurrentNodeName(reader);
			if (StringUtil.sameStr(node, "ORGMEASURECOST")) {
				CostTab tab = util.readCostTab(reader, unitProject, "CS");
				transTabExpression(tab);
			} else if (StringUtil.sameStr(node, "TECHMEASURECOST")) {
				util.readPartOfCaption(reader, context, (SpecListing) unitProject.getItem(0), "CS");
			}

			reader.moveUp();
		}

	}

	private void readOtherCosts(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {

		// The QT tab of the first spec listing is cleared and rebuilt from the ITEM nodes in
		// document order. Without a QT tab the method returns and none of the child nodes are
		// read.
		SpecListing specListing = util.getFirstSpecListing(unitProject);
		FlatCostTab tab = (FlatCostTab) specListing.getObjectByName("QT");
		if (tab == null) return;
		tab.clear();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			if (StringUtil.sameStr("ITEM", nodeName)) {
				readOtherCost(reader, context, specListing, tab);
			}
			reader.moveUp();
		}

	}

	/**
	 * 读取 其他项目费
	 * 
	 * @param reader
	 * @param context
	 * @param specListing
	 * @param tab
	 */
	private void readOtherCost(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing,
			FlatCostTab tab) {
		// Builds one FlatCalcCostItem from one ITEM node. COSTID must come first: it adds the item
		// to the tab and sets its SNO to the new tab size, so the third ITEM gets "3".
		String cost = "";
		String value;
		// 其他项目费行
		FlatCalcCostItem calItem = new FlatCalcCostItem();
		String node;

		// A fresh ZTBUtil, not the util field, reads the ZLJE, ZCBFWF and ZYGCZGJ details below.
		ZTBUtil ztbUtil = new ZTBUtil();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			node = TbUtil.getCurrentNodeName(reader);
			value = StringUtil.getStringWhetherNull(reader.getValue());
			if (StringUtil.sameStr(node, "COSTID")) {
				cost = value;
				calItem.setCode(value);
				tab.add(calItem);
				calItem.setSno(tab.getChildren().size()+"");
			} else if (StringUtil.sameStr(node, ("COSTNAME"))) {
				calItem.setName(value);
			} else if (StringUtil.sameStr(node, ("BASE"))) {
				calItem.getBase().setValue(Double.valueOf(StringUtil.null2String0(value)));
			} else if (StringUtil.sameStr(node, ("BASEEXPR"))) {
				calItem.getBase().setExpr(util.transExpression(value));
			} else if (StringUtil.sameStr(node, ("RATE"))) {
				// The file holds rates as fractions, while the row stores them ×100; for example,
				// 1 is stored as 100.
				calItem.setRate(Double.valueOf(StringUtil.null2String0(value)) * 100);
			} else if (StringUtil.sameStr(node, ("VAL"))) {
				calItem.setTotal(Double.valueOf(StringUtil.null2String0(value)));
				// VAL must come before COSTITEMS, because cost is reset once the details are read.
				// VAL adds the total to the spec listing under the row code, and for the four
				// detail codes it also sets the detail total and pushes it up under ZLJE, JRG,
				// ZCBFWF or ZYGCZGJ.
				specListing.getResultValueSet().add(calItem.getCode(), calItem.getTotal());
				if (StringUtil.sameStr(cost, ("ZLJEHJ"))) {
					// 暂列金额
					specListing.getInterimCost().setTotal(calItem.getTotal());
					addToValuseSet(specListing, "ZLJE", calItem.getTotal());
				} else if (StringUtil.sameStr(cost, ("JRGHJ"))) {
					// 计日工
					specListing.getDayWorkCost().setTotal(calItem.getTotal());
					addToValuseSet(specListing, "JRG", calItem.getTotal());
				} else if (StringUtil.sameStr(cost, ("ZCBFWFHJ"))) {
					// 总承包服务费
					specListing.getContractorCost().setTotal(calItem.getTotal());
					addToValuseSet(specListing, "ZCBFWF", calItem.getTotal());
				} else if (StringUtil.sameStr(cost, ("ZYGCZGJHJ"))) {
					// 专业工程暂估价
					specListing.getZYGCZGCost().setTotal(calItem.getTotal());

					addToValuseSet(specListing, "ZYGCZGJ", calItem.getTotal());

				}
			} else if (StringUtil.sameStr(("COSTITEMS"), node)) {
				// 其他项目费明细读取
				if (StringUtil.sameStr(cost, ("ZLJEHJ"))) {
					ztbUtil.readZLJE(reader, specListing.getInterimCost(), true);
				} else if (StringUtil.sameStr(cost, ("JRGHJ"))) {
					readJRG(reader, specListing.getDayWorkCost());
				} else if (StringUtil.sameStr(cost, ("ZCBFWFHJ"))) {
					ztbUtil.readZCBFWF(reader, specListing.getContractorCost(), true);
				} else if (StringUtil.sameStr(cost, ("ZYGCZGJHJ"))) {
					ztbUtil.readZYGCZGJ(reader, specListing.getZYGCZGCost(), true);
				}
				// cost is reset so a second COSTITEMS node inside the same ITEM reads no details.
				cost = ("");
			}
			reader.moveUp();
		}
	}

	/**
	 * 暂列金额明细
	 * 
	 * @param reader
	 * @param costItem
	 */
	private void readZLJE(HierarchicalStreamReader reader, CostTab costItem) {
		// Rebuilds the tab from its child nodes. Items get codes ZLJE1, ZLJE2 and so on. SUMPRICE
		// becomes both the base expression and the base value, the total equals the base, and the
		// rate is 100.
		if (costItem == null) {
			return;
		}
		costItem.clear();
		int i = 1;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			FlatCalcCostItem iCostItem = new FlatCalcCostItem();
			costItem.add(iCostItem);
			String sno = ConvertUtil.readString(reader, "SNO");
			iCostItem.setSno(sno);
			iCostItem.setCode(new StringBuilder("ZLJE").append(i++).toString());
			iCostItem.setName(ConvertUtil.readString(reader, "NAME"));
			iCostItem.setUnits(ConvertUtil.readString(reader, "UNIT"));
			iCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			String total = StringUtil.null2String0(ConvertUtil.readString(reader, "SUMPRICE"));
			iCostItem.setBaseExpression(total);
			double val = TbUtil.readDouble(reader, "SUMPRICE");
			iCostItem.getBase().setValue(val);
			iCostItem.setTotal(iCostItem.getBaseValue());
			iCostItem.setRate(100.0);
			reader.moveUp();
		}
	}

	/**
	 * 专业工程暂估价明细
	 * 
	 * @param reader
	 * @param costItem
	 */
	private void readZYGCZGJ(HierarchicalStreamReader reader, CostTab costItem) {
		// Same as readZLJE, except that codes run ZYGCZGJ1, ZYGCZGJ2 and so on, and CONTENT is
		// kept as the work content.
		if (costItem == null) {
			return;
		}
		costItem.clear();
		int i = 1;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			FlatCalcCostItem iCostItem = new FlatCalcCostItem();
			costItem.add(iCostItem);
			String sno = ConvertUtil.readString(reader, "SNO");
			iCostItem.setSno(sno);
			iCostItem.setCode(new StringBuilder("ZYGCZGJ").append(i++).toString());
			iCostItem.setName(ConvertUtil.readString(reader, "NAME"));
			iCostItem.setUnits(ConvertUtil.readString(reader, "UNIT"));
			iCostItem.setWorkContent(ConvertUtil.readString(reader, "CONTENT"));
			iCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			String total = StringUtil.null2String0(ConvertUtil.readString(reader, "SUMPRICE"));
			iCostItem.setBaseExpression(total);
			double val = TbUtil.readDouble(reader, "SUMPRICE");
			iCostItem.getBase().setValue(val);
			iCostItem.setTotal(iCostItem.getBase().getValue());
			iCostItem.setRate(100.0);
			reader.moveUp();
		}
	}

	/**
	 * 获取子计日工选项
	 * 
	 * @param dayCost
	 * @param name
	 * @return
	 */
	private DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name) {
		// Returns the first DayWorkCostItem child with the given name. Otherwise it appends a new
		// one with that name and returns it. name must be non-null.
		if (dayCost.hasChildren()) {
			for (BaseItem baseItem : dayCost.getChildren()) {
				if (!(baseItem instanceof DayWorkCostItem)) {
					continue;
				}
				if (name.equals(((DayWorkCostItem) baseItem).getName())) {
					return (DayWorkCostItem) baseItem;
				}
			}
		}

		DayWorkCostItem dCostItem = new DayWorkCostItem();
		dayCost.add(dCostItem);
		dCostItem.setName(name);
		return dCostItem;
	}

	/**
	 * 计日工
	 * 
	 * @param reader
	 * @param dayWorkCost
	 */
	private void readJRG(HierarchicalStreamReader reader, DayWorkCost dayWorkCost) {
		// Nodes without a NAME are skipped. Each named node updates or creates the day-work item
		// of that name with its quantity, price and total. Then every nested node is appended as a
		// new sub item, using SNO as its code.
		if (dayWorkCost == null) {
			return;
		}
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = ConvertUtil.readString(reader, "NAME");
			if (StringUtil.isStringEmptyOrNull(name)) {
				reader.moveUp();
				continue;
			}
			DayWorkCostItem dayCostItem = getDayWorkSubItem(dayWorkCost, name);
			if (dayCostItem == null) {
				reader.moveUp();
				continue;
			}
			dayCostItem.setQty(TbUtil.readDouble(reader, "QUANTITY"));
			dayCostItem.setPrice(TbUtil.readDouble(reader, "UNITPRICE"));
			dayCostItem.setTotal(TbUtil.readDouble(reader, "SUMPRICE"));
			// 读取下级
			DayWorkCostItem daySubCostItem;
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				daySubCostItem = new DayWorkCostItem();
				daySubCostItem.setCode(ConvertUtil.readString(reader, "SNO"));
				daySubCostItem.setName(ConvertUtil.readString(reader, "NAME"));
				daySubCostItem.setUnit(ConvertUtil.readString(reader, "UNIT"));
				daySubCostItem.setQty(TbUtil.readDouble(reader, "QUANTITY"));
				daySubCostItem.setPrice(TbUtil.readDouble(reader, "UNITPRICE"));
				daySubCostItem.setTotal(TbUtil.readDouble(reader, "SUMPRICE"));
				dayCostItem.add(daySubCostItem);
				reader.moveUp();
			}
			reader.moveUp();
		}

	}

	/**
	 * 总承包服务费
	 * 
	 * @param reader
	 * @param cCost
	 */
	private void readZCBFWF(HierarchicalStreamReader reader, CostTab cCost) {
		// Rebuilds the tab with codes ZCBFWF1, ZCBFWF2 and so on. Values are parsed with
		// BigDecimal, so the rate ×100 is exact: "0.03" becomes 3.0. Non-numeric text throws
		// NumberFormatException.
		if (cCost == null) {
			return;
		}
		cCost.clear();
		int i = 1;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			FlatCalcCostItem cCostItem = new FlatCalcCostItem();
			cCost.add(cCostItem);
			cCostItem.setName(ConvertUtil.readString(reader, "NAME"));
			cCostItem.setWorkContent(ConvertUtil.readString(reader, "SERVICES"));
			cCostItem.setSno(ConvertUtil.readString(reader, "SNO"));
			cCostItem.setCode(new StringBuilder("ZCBFWF").append(i++).toString());
			String price = StringUtil.null2String0(ConvertUtil.readString(reader, "UNITPRICE"));
			cCostItem.setBaseExpression(price);
			cCostItem.getBase().setValue(new BigDecimal(price).doubleValue());
			String rate = StringUtil.null2String0(ConvertUtil.readString(reader, "RATE"));
			cCostItem.setRate(new BigDecimal(rate).multiply(new BigDecimal("100")).doubleValue());
			String total = StringUtil.null2String0(ConvertUtil.readString(reader, "SUMPRICE"));
			cCostItem.setTotal(new BigDecimal(total).doubleValue());
			cCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			reader.moveUp();
		}

	}

	@Override
	public boolean canConvert(Class type) {
		if (UnitProject.class == type) {
			return true;
		}
		return false;
	}

}
