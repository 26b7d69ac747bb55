/*
 * Converts a unit project to and from the XStream node stream for this exchange format.
 * Marshalling writes the unit's code, name, type and survey, then its listings, measure costs,
 * other costs, equipment and conditions, with the cost summary tables added only when the config
 * asks for control prices. ZBTBMapHandler is prepared at the start of each marshal call, and every
 * later mapCode call in that pass depends on it. Unmarshalling builds a new unit project under the
 * subproject found in the context. It then dispatches each child node by name, and applies the
 * measure-cost control totals only after all nodes are read.
 */
package com.drametia.mole.zb.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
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
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.XMMatePriceDiffPolicyHandler;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.FlatDataToRowDataUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ZBTBMapHandler;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单位工程数据转换类
 *
 */
public class ZBUnitProjectConverter implements Converter {

    private static final String VALUE = "VALUE";

    private static final String CONDS_ITEM = "CONDSITEM";

    private static final String TOTAL_BUILD_AREA = "建筑面积";

    private static final String AREA = "AREA";

    private static final String SPEC_ENG = "SPECENG";

    private static final String EQUIPMENT_TABLE = "EQUIPMENTTABLE";

    private static final String ZCBFWF = "ZCBFWF";

    private static final String TOTAL = "TOTAL";

    private static final String QUANTITY = "QUANTITY";

    private static final String UNIT = "UNIT";

    private static final String CONTENT = "CONTENT";

    private static final String CODE = "CODE";

    private static final String ITEM = "ITEM";

    private static final String LST_CONDS = "LSTCONDS";

    private static final String TECH_MEASURE_COST = "TECHMEASURECOST";

    private static final String ENTITY_LIST = "ENTITYLIST";

    private static final String UP_SURVEY = "UPSURVEY";

    private static final String NAME = "NAME";

    private static final String UNIT_ENG_TYPE = "UNITENGTYPE";

    private static final String OTHER_COST_TAB = "OTHERCOSTTAB";

    /**
     * Threshold for writeCost: a summary row whose absolute total is at or below this value is
     * left out, unless the node is OTHERCOSTTAB. For example, a total of 0.00005 is skipped.
     */
    private static final double LIMIT = 0.0001;

    /**
     * Used with String.matches, so the whole code must be an upper-case L followed by digits:
     * "L12" matches, while "l12" and "L12A" do not.
     */
    private static final String CODE_REGEX = "L(\\d+)";

    /**
     * Export switches read throughout marshalling: control prices, GD provider remarks, undesigned
     * fees and JG equipment each turn optional nodes on or off.
     */
    private ConvertConfig config;

    public ZBUnitProjectConverter(ConvertConfig config) {
        this.config = config;
    }

    /**
     * Writes the nodes in a fixed order, and unmarshal later depends on LSTCONDS coming after the
     * listing groups. The UPCOST, TECHMEASURECOSTTAB and STATCOSTTAB summaries appear only when
     * control-price export is on, and STATCOSTTAB is also skipped for the 17 quota.
     */
    @SuppressWarnings("rawtypes")
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        UnitProject unitProject = (UnitProject) source;

        // needMap stays false when the root is not a Project. It is true only for a Project whose
        // quota is neither 16 nor 17.
        boolean needMap = false;
        IBaseItem root = unitProject.getRoot();
        if (root instanceof Project) {
            needMap = !((Project) root).is16Or17CostQuota();
        }
        // Must run before any ZBTBMapHandler.mapCode call below, because those calls translate
        // codes according to this setting.
        ZBTBMapHandler.initVarMapper(needMap);
        BaseItem owner = (BaseItem) unitProject.getOwner();
        // indexOf gives a zero-based position, so the third unit under its owner gets index 3 and
        // a code of "U" followed by getIndexStr(3).
        int index = owner.indexOf(unitProject) + 1;
        ConvertUtil.writeString(writer, CODE, new StringBuilder("U").append(ConvertUtil.getIndexStr(index)).toString());
        ConvertUtil.writeString(writer, NAME, unitProject.getName());
        ConvertUtil.writeString(writer, UNIT_ENG_TYPE, getType(unitProject));
        writeSurvey(writer, unitProject);
        if (config.isExportCtrlPrice()) {
            writeCost(writer, unitProject, "ZJHZ", "UPCOST", "ZJHZ");
        }
        writeEntityList(writer, context, unitProject);
        writeTechMeasureCost(writer, context, unitProject);
        if (config.isExportCtrlPrice()) {
            writeCost(writer, unitProject, "CS", "TECHMEASURECOSTTAB", "CS");
        }
        writeOtherCostTab(writer, unitProject);
        // The GF statistics table is written only when control prices are exported and the unit is
        // not on the 17 quota.
        if (config.isExportCtrlPrice() && !CostQuotaUtil.is17CostQuota(unitProject)) {
            writeCost(writer, unitProject, "GF", "STATCOSTTAB", "GF");
        }
        writeEquipments(writer, unitProject);
        writeLstConds(writer, unitProject);
    }

    /**
     * Null project types are written as an empty string, so the UNITENGTYPE node is always
     * present.
     */
    private String getType(UnitProject unitProject) {
        String type = unitProject.getUnitProjectType();
        return type == null ? "" : type;
    }

    /**
     * 导出单位工程调查信息
     * 
     * @param writer
     * @param unitProject
     */
    private void writeSurvey(HierarchicalStreamWriter writer, UnitProject unitProject) {
        // A missing or empty building-area survey value is written as "0", never as an empty node.
        writer.startNode(UP_SURVEY);
        Survey survey = unitProject.getSurvey();
        String value = ConvertUtil.getSurveyItemValue(survey, TOTAL_BUILD_AREA);
        ConvertUtil.writeValueNode(writer, AREA, StringUtil.isStringEmptyOrNull(value) ? "0" : value);
        writer.endNode();
    }

    /**
     * Writes one ITEM per summary row of the cost tab named by costTabCode, mapping its code
     * through ZBTBMapHandler under env and rounding its total to six decimals. If the lookup
     * returns null, the wrapper node is still opened and closed, so an empty node is written.
     */
    private void writeCost(HierarchicalStreamWriter writer, UnitProject unitProject, String costTabCode, String nodeName,
        String env) {
        writer.startNode(nodeName);
        List<BaseItem> costItems = getCostTabSum(unitProject, costTabCode);
        boolean flag = OTHER_COST_TAB.equals(nodeName);
        if (costItems != null) {
            for (BaseItem item : costItems) {
                CostTabSum sum = (CostTabSum) item;
                // A row with total -0.00002 is skipped here because its absolute value is below
                // LIMIT. A row with total 12.5 is written.
                if (flag || (Math.abs(sum.getTotal()) > LIMIT)) {
                    writer.startNode(ITEM);

                    ConvertUtil.writeString(writer, "CD", ZBTBMapHandler.mapCode(sum.getCode(), env));
                    ConvertUtil.writeString(writer, NAME, sum.getName());
                    ConvertUtil.writeString(writer, TOTAL, FormatUtil.roundDecimal(sum.getTotal(), 6));
                    ConvertUtil.writeString(writer, "LEVEL", String.valueOf(sum.getLevel()));

                    writer.endNode();
                }
            }
        }
        writer.endNode();
    }

    /**
     * The false flag is passed through to the unit project lookup. The list is then run through
     * ConvertUtil.formatCostTabSums before it is returned, so every caller sees the formatted
     * rows.
     */
    private List<BaseItem> getCostTabSum(UnitProject unitProject, String costTabCode) {
        List<BaseItem> items = unitProject.getUnitCostTabSumTabbyCode(costTabCode, false);
        ConvertUtil.formatCostTabSums(items);
        return items;
    }

    /**
     * Every other-cost entry sits inside one OTHERCOSTTAB node. writeOtherCostTabItem adds nothing
     * when the QT tab has no rows.
     */
    private void writeOtherCostTab(HierarchicalStreamWriter writer, UnitProject unitProject) {
        writer.startNode(OTHER_COST_TAB);
        writeOtherCostTabItem(writer, unitProject, "QT");
        writer.endNode();
    }

    /**
     * Writes the provisional-sum ITEM. COST always holds the ZLJEHJ result value, and TOTAL
     * repeats it only when control prices are exported. Its detail rows come from the ZLJE tab,
     * converted into a row tree and nested inside this same ITEM.
     */
    private void writeZLJE(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum sum) {
        writer.startNode(ITEM);
        ConvertUtil.writeString(writer, "CD", "ZLJE");
        ConvertUtil.writeString(writer, "NM", "暂列金额");
        ConvertUtil.writeDouble(writer, "COST", ValueSetUtil.getValue("ZLJEHJ", unitProject.getResultValueSet()));
        if (config.isExportCtrlPrice()) {
            ConvertUtil.writeDouble(writer, "TOTAL", ValueSetUtil.getValue("ZLJEHJ", unitProject.getResultValueSet()));
        }
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sum));
        }
        List<BaseItem> costItems = getCostTabSum(unitProject, "ZLJE");
        // filterAndCastToType keeps only CostTabSum entries. getRowList then arranges them as rows
        // whose children are walked recursively by writeZLJEItems.
        List<BaseItem> datas =
            new FlatDataToRowDataUtil().getRowList(TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
        writeZLJEItems(datas, writer, "");
        writer.endNode();
    }

    /**
     * Rows that are not InterimCostTabSum are skipped and do not advance the counter. The serial
     * number is the prefix plus the running count: with prefix "", the second written row gets SNO
     * "2", and its first child gets "2.1".
     */
    private void writeZLJEItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String fex) {
        if (CollectionUtil.isEmpty(datas)) {
            return;
        }

        int index = 0;
        for (BaseItem data : datas) {
            if (data instanceof InterimCostTabSum) {
                InterimCostTabSum icts = (InterimCostTabSum) data;
                writer.startNode(ITEM);
                ConvertUtil.writeString(writer, "SNO", new StringBuilder(String.valueOf(fex)).append(String.valueOf(++index)).toString());
                ConvertUtil.writeString(writer, CODE, "");
                ConvertUtil.writeString(writer, NAME, icts.getName());
                ConvertUtil.writeString(writer, UNIT, icts.getUnit());
                ConvertUtil.writeDouble(writer, TOTAL, icts.getTotal());
                ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(icts));
                if (data.hasChildren()) {
                    // The child level is written inside the parent ITEM before it is closed, so
                    // nesting in the output follows the row tree.
                    writeZLJEItems(data.getChildren(), writer, new StringBuilder(String.valueOf(index)).append(".").toString());
                }
                writer.endNode();
            }
        }

    }

    /**
     * Mirrors writeZLJE for the professional engineering estimate. COST and the optional TOTAL
     * both come from ZYGCZGJHJ, and the rows come from the ZYGCZGJ tab.
     */
    private void writeZYGCZGJ(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum sum) {
        writer.startNode(ITEM);
        ConvertUtil.writeString(writer, "CD", "ZYGCZGJ");
        ConvertUtil.writeString(writer, "NM", "专业工程暂估价");
        ConvertUtil.writeDouble(writer, "COST", ValueSetUtil.getValue("ZYGCZGJHJ", unitProject.getResultValueSet()));
        if (config.isExportCtrlPrice()) {
            ConvertUtil.writeDouble(writer, "TOTAL", ValueSetUtil.getValue("ZYGCZGJHJ", unitProject.getResultValueSet()));
        }
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sum));
        }
        List<BaseItem> costItems = getCostTabSum(unitProject, "ZYGCZGJ");
        List<BaseItem> datas =
            new FlatDataToRowDataUtil().getRowList(TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
        writeZYGCZGJItems(datas, writer, "");
        writer.endNode();
    }

    /**
     * Only ZYGCZGCostTabSum rows are written, and each one carries CONTENT in addition to the
     * provisional-sum fields. SNO is the plain per-level counter, so the children of any row start
     * again at "1".
     */
    private void writeZYGCZGJItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String prefix) {
        if (CollectionUtil.isEmpty(datas)) {
            return;
        }

        int index = 0;
        for (BaseItem data : datas) {
            if (data instanceof ZYGCZGCostTabSum) {
                ZYGCZGCostTabSum icts = (ZYGCZGCostTabSum) data;
                writer.startNode(ITEM);
                ConvertUtil.writeString(writer, "SNO", String.valueOf(++index));
                ConvertUtil.writeString(writer, CODE, "");
                ConvertUtil.writeString(writer, NAME, icts.getName());
                ConvertUtil.writeString(writer, CONTENT, icts.getContent());
                ConvertUtil.writeString(writer, UNIT, icts.getUnit());
                ConvertUtil.writeDouble(writer, TOTAL, icts.getTotal());
                ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(icts));
                if (data.hasChildren()) {
                    writeZYGCZGJItems(data.getChildren(), writer, new StringBuilder(String.valueOf(index)).append(".").toString());
                }
                writer.endNode();
            }
        }
    }

    /**
     * Writes the day-work ITEM with an optional TOTAL from JRGHJ but no COST. It then writes two
     * levels from the JRG tab: each top row keeps its own getSno value, and its children are
     * numbered 1, 2, … per parent.
     */
    private void writeJRG(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum tabSum) {
        writer.startNode(ITEM);
        ConvertUtil.writeString(writer, "CD", "JRG");
        ConvertUtil.writeString(writer, "NM", "计日工");
        if (config.isExportCtrlPrice()) {
            ConvertUtil.writeDouble(writer, "TOTAL", ValueSetUtil.getValue("JRGHJ", unitProject.getResultValueSet()));
        }
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(tabSum));
        }

        List<BaseItem> costItems = getCostTabSum(unitProject, "JRG");
        if (costItems != null) {
            for (BaseItem item : costItems) {
                // Every entry of the JRG tab is cast to DayWorkCostTabSum, so any other type in
                // that tab throws ClassCastException.
                DayWorkCostTabSum sum = (DayWorkCostTabSum) item;

                writer.startNode(ITEM);
                writeJRGItem(writer, sum, sum.getSno());
                if (sum.hasChildren()) {
                    List<BaseItem> children = sum.getChildren();
                    int index = 0;
                    for (BaseItem child : children) {
                        writer.startNode(ITEM);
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
     * Fills fields into an ITEM that the caller has already opened and will close. QUANTITY comes
     * from getQty, and REMARK is written only in GD provider mode.
     */
    private void writeJRGItem(HierarchicalStreamWriter writer, DayWorkCostTabSum sum, String sno) {
        ConvertUtil.writeString(writer, "SNO", sno);
        ConvertUtil.writeString(writer, CODE, "");
        ConvertUtil.writeString(writer, NAME, sum.getName());
        ConvertUtil.writeString(writer, UNIT, sum.getUnit());
        ConvertUtil.writeDouble(writer, QUANTITY, sum.getQty());
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sum));
        }

    }

    /**
     * Writes the general-contractor service fee ITEM, with its code mapped through ZBTBMapHandler
     * under "QT". Its rows come from the ZCBFWF tab after clear() has been called on each fetched
     * item, and are then turned into a row tree.
     */
    private void writeZCBFWF(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum tabSum) {
    	writer.startNode(ITEM);
        ConvertUtil.writeString(writer, "CD", ZBTBMapHandler.mapCode(ZCBFWF, "QT"));
        ConvertUtil.writeString(writer, "NM","总承包服务费");
        if (config.isExportCtrlPrice()) {
            ConvertUtil.writeDouble(writer, "TOTAL", ValueSetUtil.getValue("ZCBFWFHJ", unitProject.getResultValueSet()));
        }
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(tabSum));
        }
        
        List<BaseItem> costItems = getCostTabSum(unitProject, ZCBFWF);
        // clear() runs on every returned item before the rows are built, so whatever those items
        // hold is emptied before getRowList sees them.
        clearSubChildren(costItems);
        List<BaseItem> datas =
            new FlatDataToRowDataUtil().getRowList(TypeCastUtil.filterAndCastToType(costItems, CostTabSum.class));
        writeZCBFWFItems(datas, writer, "");
        writer.endNode();
    }

    /**
     * Does nothing for a null or empty list. Otherwise it calls clear() on each item in order.
     */
    private void clearSubChildren(List<BaseItem> costItems) {
        if (CollectionUtil.isEmpty(costItems)) {
            return;
        }
        
        for (BaseItem baseItem : costItems) {
            baseItem.clear();
        }
    }

    /**
     * Only ContractorCostTabSum rows are written, each with PRICE and SERVICES. price is declared
     * outside the loop and assigned only when GD provider mode is off, so in GD mode every row at
     * this level writes PRICE 0.0.
     */
    private void writeZCBFWFItems(List<BaseItem> datas, HierarchicalStreamWriter writer, String prefix) {
        if (CollectionUtil.isEmpty(datas)) {
            return;
        }

        int index = 0;
        double price = 0.0;
        for (BaseItem data : datas) {
            if (data instanceof ContractorCostTabSum) {
                ContractorCostTabSum sum = (ContractorCostTabSum) data;
                writer.startNode(ITEM);
                ConvertUtil.writeString(writer, "SNO", String.valueOf(++index));
                ConvertUtil.writeString(writer, CODE, "");
                ConvertUtil.writeString(writer, NAME, sum.getName());
                if (!config.isGdMateProv()) {
                	price = sum.getBaseValue();
                }
                ConvertUtil.writeDouble(writer, "PRICE", price);
                ConvertUtil.writeString(writer, "SERVICES", sum.getServiceInfo());
                if (config.isGdMateProv()) {
                    ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sum));
                }
                if (data.hasChildren()) {
                    writeZCBFWFItems(data.getChildren(), writer, new StringBuilder(String.valueOf(index)).append(".").toString());
                }
                writer.endNode();
            }
        }
    }

    /**
     * Writes the labour price-difference ITEM from the summary row itself, then adds one child per
     * price-difference item. Each child uses the item's base as QUANTITY. The children are added
     * only when the root is a Project; otherwise the ITEM carries just its header fields.
     */
    private void writeXMRGJC(HierarchicalStreamWriter writer, UnitProject unitProject, CostTabSum sum) {
        writer.startNode(ITEM);
        ConvertUtil.writeString(writer, "CD", ZBTBMapHandler.mapCode(sum.getCode(), "QT"));
        ConvertUtil.writeString(writer, "NM", sum.getName());
        if (config.isExportCtrlPrice()) {
            ConvertUtil.writeDouble(writer, TOTAL, sum.getTotal());
        }
        if (config.isGdMateProv()) {
            ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sum));
        }

        IBaseItem root = unitProject.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            PolicyExecutor executor = project.getExecutor();
            XMMatePriceDiffPolicyHandler xmMatePriceDiffHandler = executor.getXMMatePriceDiffHandler();
            List<BaseItem> costTabSum = null;
            // The XMRGFJC tab is used when the project's XM material price-difference handler
            // exists and reports isUsed. In every other case the RGFJC tab is used.
            if (xmMatePriceDiffHandler != null && xmMatePriceDiffHandler.isUsed()) {
                costTabSum = getCostTabSum(unitProject, "XMRGFJC");
            } else {
                costTabSum = getCostTabSum(unitProject, "RGFJC");
            }
            if (!CollectionUtil.isEmpty(costTabSum)) {
                int index = 0;
                for (BaseItem item : costTabSum) {
                    // Each row of the chosen tab is cast to RGPriceDiffSumItem, which these tabs
                    // must therefore contain.
                    RGPriceDiffSumItem sumItem = (RGPriceDiffSumItem) item;
                    writer.startNode(ITEM);
                    ConvertUtil.writeString(writer, "SNO", String.valueOf(++index));
                    ConvertUtil.writeString(writer, CODE, "");
                    ConvertUtil.writeString(writer, NAME, sumItem.getName());
                    ConvertUtil.writeDouble(writer, QUANTITY, sumItem.getBase());
                    if (config.isGdMateProv()) {
                        ConvertUtil.writeString(writer, "REMARK", CostItemUtil.getRemark(sumItem));
                    }

                    writer.endNode();
                }
            }
        }
        writer.endNode();
    }

    /**
     * Walks the QT summary rows and sends the five known codes to their own writers. Any other row
     * is written as a plain ITEM only when undesigned-fee export is on. Such a row gets COST from
     * its total, and TOTAL as well when control prices are exported.
     */
    private void writeOtherCostTabItem(HierarchicalStreamWriter writer, UnitProject unitProject, String env) {
        List<BaseItem> costItems = getCostTabSum(unitProject, "QT");
        if (CollectionUtil.isEmpty(costItems)) {
            return;
        }

        for (BaseItem item : costItems) {
            // Entries that are not CostTabSum are passed over silently.
            if (item instanceof CostTabSum) {
                CostTabSum sum = (CostTabSum) item;
                if ("ZLJEHJ".equals(sum.getCode())) {
                    writeZLJE(writer, unitProject, sum);
                } else if ("JRGHJ".equals(sum.getCode())) {
                    writeJRG(writer, unitProject, sum);
                } else if ("ZCBFWFHJ".equals(sum.getCode())) {
                    writeZCBFWF(writer, unitProject, sum);
                } else if ("ZYGCZGJHJ".equals(sum.getCode())) {
                    writeZYGCZGJ(writer, unitProject, sum);
                } else if ("RGDJXMDQJC".equals(sum.getCode())) {
                    writeXMRGJC(writer, unitProject, sum);
                } else {
                    if (config.isExportUndesignFee()) {
                        writer.startNode(ITEM);
                        ConvertUtil.writeString(writer, "CD", ZBTBMapHandler.mapCode(sum.getCode(), "QT"));
                        ConvertUtil.writeString(writer, "NM", sum.getName());
                        if (config.isExportCtrlPrice()) {
                            ConvertUtil.writeDouble(writer, TOTAL, sum.getTotal());
                        }

                        ConvertUtil.writeDouble(writer, "COST", sum.getTotal());
                        writer.endNode();
                    }
                }
            }
        }

    }

    /**
     * Always writes EQUIPMENTTABLE, which stays empty when the root is not a Project or the
     * project has no equipment list.
     */
    private void writeEquipments(HierarchicalStreamWriter writer, UnitProject unitProject) {
        writer.startNode(EQUIPMENT_TABLE);

        IBaseItem root = unitProject.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            EquipmentList equipmentList = project.getEquipmentList();
            if (equipmentList != null) {
                List<Equipment> equipments = null;
                // Under the 16 quota, equipment comes back in quota order. Every other quota uses
                // the full equipment list for this unit.
                if (CostQuotaUtil.is16CostQuota(project.getCostQuotaName()) ) {
                	equipments = equipmentList.getEquipsByQuotaOrders(unitProject);
                } else {
                	equipments = equipmentList.getAllEquipments(unitProject);
                }
                writeEquipments(writer, unitProject, equipments);
            }
        }

        writer.endNode();
    }

    /**
     * JG equipment is skipped unless its export is enabled. Quantities are looked up per unit
     * project through its id, because one equipment entry can carry a quantity for each unit.
     */
    private void writeEquipments(HierarchicalStreamWriter writer, UnitProject unitProject, List<Equipment> equipments) {
        long id = unitProject.getId();
        for (Equipment equipment : equipments) {
            if (!config.isExportJGEquip() && equipment.isJGEquip()) {
                continue;
            }
            writer.startNode(ITEM);
            ConvertUtil.writeValueNode(writer, "EQUIPMENTID", equipment.getDeviceCode());
            ConvertUtil.writeValueNode(writer, "EQUIPMENTNAME", equipment.getName());
            ConvertUtil.writeValueNode(writer, "SPEC", equipment.getSpec());
            ConvertUtil.writeValueNode(writer, UNIT, equipment.getUnit());
            ConvertUtil.writeValueNode(writer, QUANTITY, String.valueOf(equipment.getQty(id)));
            if (config.isExportCtrlPrice()) {
                // LOWESTPRICE carries the control price formatted by
                // StringUtil.formatDecimalByDef. It is written only for control-price exports.
                ConvertUtil.writeValueNode(writer, "LOWESTPRICE", StringUtil.formatDecimalByDef(equipment.getCtrlPrice()));
            }
            ConvertUtil.writeValueNode(writer, "EQUIPPRV", getProvider(unitProject, equipment));

            writer.endNode();
        }
    }

    /**
     * Casts the root to Project. Within this converter it is reached only from writeEquipments
     * after the root has already been checked as a Project.
     */
    private String getProvider(UnitProject unitProject, Equipment equipment) {

        Project project = (Project) unitProject.getRoot();
        MateProvider provider = equipment.getProvider();
        return MateProviderUtil.getMateSimpleProviderName(project.getProjectParam(), provider);
    }

    /**
     * Writes each unit condition as a CONDSITEM with NAME and VALUE, except the one named "发包面积".
     * A null or empty condition list produces an empty LSTCONDS node.
     */
    private void writeLstConds(HierarchicalStreamWriter writer, UnitProject unitProject) {
        writer.startNode(LST_CONDS);
        List<Cond> conds = unitProject.getLstConds();
        if (!CollectionUtil.isEmpty(conds)) {
            for (Cond cond : conds) {
            	if ("发包面积".equals(cond.getName())) {
            		continue;
            	}
                writer.startNode(CONDS_ITEM);
                ConvertUtil.writeString(writer, NAME, cond.getName());
                ConvertUtil.writeString(writer, VALUE, cond.getValue());
                writer.endNode();
            }
        }

        writer.endNode();
    }

    /**
     * 导出清单
     * 
     * @param writer
     * @param context
     * @param unitProject
     */
    private void writeEntityList(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
        // In unit-cost mode, the GrpListing items are split into caption groups by writeSpecEng.
        // Otherwise, each GrpListing becomes one SPECENG numbered from L plus the index.
        writer.startNode(ENTITY_LIST);
        writeAttr(writer, "QD", "分部分项工程量清单");
        if (CostItemUtil.isUnitCost(unitProject)) {
            writeSpecListingForUnitCost(writer, context, unitProject, GrpListing.class);
        } else {
            writeSpecListing(writer, context, unitProject, GrpListing.class);
        }
        writer.endNode();
    }

    /**
     * Same structure as writeEntityList, but for StepCost items under TECHMEASURECOST with the CS
     * attributes.
     */
    private void writeTechMeasureCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject) {
        writer.startNode(TECH_MEASURE_COST);
        writeAttr(writer, "CS", "措施费用");
        if (CostItemUtil.isUnitCost(unitProject)) {
            writeSpecListingForUnitCost(writer, context, unitProject, StepCost.class);
        } else {
            writeSpecListing(writer, context, unitProject, StepCost.class);
        }
        writer.endNode();

    }

    /**
     * Null code or name values are replaced through getStringWhetherNull before being added as
     * CODE and NAME attributes.
     */
    private void writeAttr(HierarchicalStreamWriter writer, String code, String name) {
        code = StringUtil.getStringWhetherNull(code);
        name = StringUtil.getStringWhetherNull(name);
        writer.addAttribute(CODE, code);
        writer.addAttribute(NAME, name);
    }

    /**
     * 根据单位工程导出清单或者措施费用
     * 
     * @param writer
     * @param context
     * @param unitProject
     */
    @SuppressWarnings("rawtypes")
    private void writeSpecListingForUnitCost(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject, Class<?> type) {
        // Gathers every child item of the requested class and expands each one into SPECENG nodes,
        // one per caption, through writeSpecEng. Nothing is written when no such items exist.
        Class[] target = {type};
        List<BaseItem> items = unitProject.getChildItemByClass(target, target);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (BaseItem item : items) {
            writeSpecEng(writer, context, item);
        }
    }

    /**
     * 导出到具体的专业工程，导出清单或者措施费用
     * 
     * @param writer
     * @param context
     * @param item
     */
    private void writeSpecEng(HierarchicalStreamWriter writer, MarshallingContext context, BaseItem item) {
        // First pass: it records each caption's upper-cased code and marks every caption whose
        // code was already seen as a duplicate, so the first caption with a given code keeps that
        // code. Every caption code must be non-null, because toUpperCase is called on it here.
        List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems((CostItem) item, 0), Caption.class);
        Set<String> codes = new HashSet<String>();
        List<Caption> dupeCodeCaps = new ArrayList<Caption>();
        for (Caption caption : captions) {
            String upperCode = caption.getCode().toUpperCase();
            if (codes.contains(upperCode)) {
                dupeCodeCaps.add(caption);
            } else {
                codes.add(upperCode);
            }
        }
        // Numbering for empty codes continues above the highest existing "L<n>" code. If captions
        // already use L3 and L7, the first empty code becomes L plus getIndexStr(8).
        int emptyCodeCount = getMaxNumber(captions);

        for (Caption caption : captions) {
            writer.startNode(SPEC_ENG);
            // Codes are written upper-cased. The duplicate set holds the codes upper-cased as
            // well, so the checks below compare upper-cased text on both sides.
            String code = caption.getCode().toUpperCase();
            // The empty check comes before the duplicate check. Several captions with empty codes
            // are flagged as duplicates in the first pass, yet each one still receives a fresh L
            // number here.
            if (StringUtil.isStringEmptyOrNull(code)) {
                code = new StringBuilder("L").append(ConvertUtil.getIndexStr(++emptyCodeCount)).toString();
                codes.add(code);
            } else if (dupeCodeCaps.contains(caption)) {
                String orgCode = code;
                int dupe = 1;
                // The suffix counter restarts at 1 for every duplicate and climbs until the code
                // is unused. For codes "A", "a", "a", the output is "A", "A_1", then "A_2",
                // because "A_1" is already taken by the time the third caption is handled.
                while (codes.contains(code)) {
                    code = new StringBuilder(orgCode).append('_').append(dupe++).toString();
                }
                codes.add(code);
            }
            writeAttr(writer, code, caption.getName());

            writeListing(writer, context, caption.getCalcChildrenByClass(Listing.class), item);
            writer.endNode();
        }
    }

    /**
     * Returns 0 for a null or empty list, or when no code matches. For codes "L3", "L12" and "X7",
     * it returns 12.
     */
    private int getMaxNumber(List<Caption> captions) {
        int max = 0;
        if (CollectionUtil.isEmpty(captions)) {
            return max;
        }

        for (Caption caption : captions) {
            String code = caption.getCode();
            if (code != null && code.matches(CODE_REGEX)) {
                String number = code.substring(1);
                // A digit run too long for an int makes parseInt throw NumberFormatException.
                int cur = Integer.parseInt(number);
                if (cur > max) {
                    max = cur;
                }
            }
        }

        return max;
    }

    /**
     * Each listing is handed to context.convertAnother, so whichever converter is registered for
     * its class writes its content inside this element. The element is named LIST when the project
     * parameter GD_MATE_PROVIDER is true, and ITEM otherwise; readListings expects the same
     * choice.
     */
    private void writeListing(HierarchicalStreamWriter writer, MarshallingContext context, List<BaseItem> listings, BaseItem item) {
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        String nodeName = ITEM;
        // The root of item must be a Project, or this cast throws ClassCastException.
        Project project = (Project) item.getRoot();
        IProjectParam param = project.getProjectParam();
        boolean gdProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (gdProvider) {
            nodeName = "LIST";
        }
        for (BaseItem listing : listings) {
            writer.startNode(nodeName);
            context.convertAnother(listing);
            writer.endNode();
        }
    }

    /**
     * 写出单个分部分项工程里的分部分项工程量清单或者措施费用
     * 
     * @param writer
     * @param context
     * @param unitProject
     */
    @SuppressWarnings("rawtypes")
    private void writeSpecListing(HierarchicalStreamWriter writer, MarshallingContext context, UnitProject unitProject, Class<?> type) {
        // Writes one SPECENG per matching item, with codes L plus getIndexStr(1), L plus
        // getIndexStr(2), and so on in list order. Each SPECENG is named after the item's owner,
        // and each owner must be a CostItem.
        Class[] target = {type};
        List<BaseItem> items = unitProject.getChildItemByClass(target, target);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        int index = 1;
        for (BaseItem item : items) {
            writer.startNode(SPEC_ENG);
            String name = ((CostItem) item.getOwner()).getName();
            String indexStr = ConvertUtil.getIndexStr(index);
            writeAttr(writer, new StringBuilder("L").append(indexStr).toString(), name);
            index++;
            // The unit project, not the item, is passed here; writeListing only uses it to reach
            // the root Project for the GD_MATE_PROVIDER parameter.
            writeListing(writer, context, item.getChildItemByClass(new Class[]{Listing.class}), unitProject);
            writer.endNode();
        }

    }

    /**
     * Requires a SubProject stored under "subproject" in the context, whose owner must be a
     * Project. Names and type are read first, and the type is converted to the project's quota
     * before the unit project is created without spec listings.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        SubProject subProject = (SubProject) context.get("subproject");
        String name = ConvertUtil.readString(reader, NAME);
        String type = ConvertUtil.readString(reader, UNIT_ENG_TYPE);
        Project project = (Project) subProject.getOwner();
        type = CostQuotaUtil.convertUnitType(type, project.getCostQuota());
        DocumentDirector director = new DocumentDirector();
        UnitProject unitProject = director.addUnitProjectWithNoSpec(subProject, name, type, null, null, -1);
        SpecListing specListing = null;
        // In unit-cost mode, one spec listing is created up front, and later SPECENG nodes become
        // captions inside it. Otherwise specListing stays null, and each SPECENG creates or reuses
        // a spec listing.
        if (CostItemUtil.isUnitCost(subProject)) {
            specListing = director.addSpecListingWithNoCaption(unitProject, name, -1);
        }

        // Collects measure-cost totals keyed by code. The map is applied only after the loop ends,
        // once the spec listings and their measure tabs have been built.
        Map<String, Double> csMap = CollectionUtil.createMap();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Node names are upper-cased before comparison, so a lower-case "upsurvey" is matched
            // as well.
            String nodeName = reader.getNodeName().toUpperCase();
            if (UP_SURVEY.equals(nodeName)) {
                readSurvey(reader, context, unitProject);
            } else if (ENTITY_LIST.equals(nodeName)) {
                readPartOfGroup(reader, context, unitProject, director, "FX", specListing);
            } else if (TECH_MEASURE_COST.equals(nodeName)) {
                readPartOfGroup(reader, context, unitProject, director, "CS", specListing);
            } else if (LST_CONDS.equals(nodeName)) {
                // Rates are cleared and applied again right after the conditions are read. In
                // output from marshal, LSTCONDS is the last node, so the spec listings built from
                // ENTITYLIST and TECHMEASURECOST already exist at this point.
                readConds(reader, context, unitProject);
                clearRateTab(unitProject);
                FeeRateService.applyRates(unitProject, false);
                FeeRateService.applyRateForQuota(unitProject, false);
            } else if (EQUIPMENT_TABLE.equalsIgnoreCase(nodeName)) {
                readEquipments(reader, context, unitProject);
            } else if (StringUtil.sameStr(OTHER_COST_TAB, nodeName)) {
                readOtherCost(reader, context, unitProject);
            } else if ("TECHMEASURECOSTTAB".equalsIgnoreCase(nodeName)) {
                readCSTab(reader, context, unitProject, csMap);
            }
            reader.moveUp();
        }

        fillCtrlPrice(unitProject,csMap);
        return unitProject;
    }

    /**
     * 清空费率
     * @param unitProject
     */
    private void clearRateTab(UnitProject unitProject) {
        // Clears the rate table of each child SpecListing, so the applyRates calls that follow
        // start from empty tables. Null rate tables are skipped, and a unit with no spec listings
        // is left as is.
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(speclistings)){
            return;
        }
        
        for (SpecListing specListing : speclistings) {
            if (specListing.getRateTable() != null) {
                specListing.getRateTable().clear();
            }
        }
    }

    /**
     * 填充最高限价
     * @param unitProject
     * @param csMap
     */
    private void fillCtrlPrice(UnitProject unitProject, Map<String, Double> csMap) {
        // Applies only in unit-cost mode to a unit with children. The first child must be a
        // CostItem whose "CS" object is a StepCost with a cost tab. If any of these is missing, or
        // the map is empty, nothing happens.
        if(!CostItemUtil.isUnitCost(unitProject) || !unitProject.hasChildren()){
            return;
        }
        
        if(csMap.isEmpty()){
            return;
        }
        CostItem child = (CostItem) unitProject.getItem(0);
        IScript script = child.getObjectByName("CS");
        if(!(script instanceof StepCost)){
            return;
        }
        StepCost sc = (StepCost) script;
        CostTab tab = sc.getCostTab();
        if(tab == null){
            return;
        }
        
        Set<Map.Entry<String, Double>> entrySet = csMap.entrySet();
        for (Map.Entry<String, Double> entry : entrySet) {
            String code = entry.getKey();
            // Codes not present in the measure tab return a negative index and are ignored.
            // Matched rows are cast to CalcCostItem and receive the total as their control total.
            int index = tab.getItemIndexByCode(code);
            if(index < 0){
                continue;
            }
            CalcCostItem cci = (CalcCostItem) tab.getItem(index);
            cci.setCtrlTotal(entry.getValue().doubleValue());
        }
    }

    /**
     * 读取措施费用表
     * @param reader
     * @param context
     * @param unitProject
     * @param csMap
     */
    private void readCSTab(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, Map<String, Double> csMap) {
        // Reads CD and TOTAL as attributes of each ITEM child. A non-numeric TOTAL is dropped, and
        // a repeated code overwrites the earlier value in the map.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if(ITEM.equalsIgnoreCase(reader.getNodeName())){
                String code = reader.getAttribute("CD");
                String total = reader.getAttribute(TOTAL);
                if(NumberUtil.isDouble(total)){
                    csMap.put(code, Double.valueOf(total));
                }
            }
            reader.moveUp();
        }
    }

    /**
     * The unit's first child must be a SpecListing, because its "QT" FlatCostTab is used directly.
     * Each ITEM is first matched to an existing row by NM to copy its remark, and is then
     * dispatched by CD to the provisional-sum, day-work, contractor-fee or professional-estimate
     * readers.
     */
    private void readOtherCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        SpecListing specListing = getFirstSpecListing(unitProject);
        FlatCostTab tab = (FlatCostTab) specListing.getObjectByName("QT");
        ZTBUtil ztbUtil = new ZTBUtil();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (StringUtil.sameStr(ITEM, reader.getNodeName())) {
                String name = ConvertUtil.readString(reader, "NM");
                // Matching is by name, ignoring case, and returns the first matching row. A name
                // with no row gives -1.
                int index = getItemIndexByName(tab, name);
                if (index >= 0) {
                    FlatCalcCostItem calItem = (FlatCalcCostItem) tab.getItem(index);
                    String remark = ConvertUtil.readString(reader, "REMARK");
                    // 备注里换行改成"\r\n"
                	remark = remark.replaceAll("\r ", "\r\n");
                    calItem.setRemark(remark);
                }
                String code = ConvertUtil.readString(reader, "CD");
                CostItem costItem = null;
                if (StringUtil.sameStr(code, "ZLJE")) {
                    costItem = specListing.getInterimCost();
                    ztbUtil.readZLJE(reader, (CostTab) costItem, false);
                } else if (StringUtil.sameStr(code, "JRG")) {
                    readJRG(reader, specListing.getDayWorkCost());
                } else if (StringUtil.sameStr(code, "ZCBFWF")) {
                    costItem = specListing.getContractorCost();
                    ztbUtil.readZCBFWF(reader, (CostTab) costItem, false);
                } else if (StringUtil.sameStr(code, "ZYGCZGJ")) {
                    costItem = specListing.getZYGCZGCost();
                    ztbUtil.readZYGCZGJ(reader, (CostTab) costItem, false);
                } else {
                    // A code outside the four handled ones, whose name matched no existing row, is
                    // appended as a new row carrying just the code and name. An unknown code whose
                    // name did match gets only its remark updated.
                    if (index < 0) {
                        FlatCalcCostItem item = new FlatCalcCostItem();
                        item.setCode(code);
                        item.setName(name);
                        tab.add(item);
                    }
                }
            }
            reader.moveUp();
        }
    }

    private boolean hasExistFee(FlatCostTab tab, String code) {
        return false;
    }

    /**
     * Returns -1 for a null tab, an empty name, or a tab with no matching row. Otherwise it
     * returns the index of the first row whose name equals the given name, ignoring case.
     */
    private int getItemIndexByName(FlatCostTab tab, String name) {
        if (tab == null || StringUtil.isStringEmptyOrNull(name)) {
            return -1;
        }
        int result = -1;
        if (tab.hasChildren()) {
            for (int i = 0; i < tab.subSize(); i++) {
                CostItem item = (CostItem) tab.getItem(i);
                if (StringUtil.sameStrIgnoreCase(item.getName(), name)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Each child node is a day-work category found by NAME. A nameless child is skipped, with
     * moveUp keeping the reader level balanced before continue. The category's own children become
     * new sub-items, which are appended after any sub-items the category already has.
     */
    protected void readJRG(HierarchicalStreamReader reader, DayWorkCost dayWorkCost) {
        if (dayWorkCost == null) {
            return;
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = ConvertUtil.readString(reader, NAME); // 读取项目名称
            if (StringUtil.isStringEmptyOrNull(name)) {
                reader.moveUp();
                continue;
            }
            // getDayWorkSubItem creates and adds the category when no child of that name exists,
            // so new categories from the file are kept.
            DayWorkCostItem dayCostItem = getDayWorkSubItem(dayWorkCost, name);
            if (dayCostItem == null) {
                reader.moveUp();
                continue;
            }
            
            String remark = ConvertUtil.readString(reader, "REMARK");
            dayCostItem.setRemark(remark);
            
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                DayWorkCostItem daySubCostItem = new DayWorkCostItem();
                daySubCostItem.setCode(ConvertUtil.readString(reader, "SNO"));
                daySubCostItem.setName(ConvertUtil.readString(reader, NAME));
                daySubCostItem.setUnit(ConvertUtil.readString(reader, UNIT));
                String qty = ConvertUtil.readString(reader, QUANTITY);
                // A QUANTITY that is not a valid decimal makes the BigDecimal constructor throw
                // NumberFormatException, which stops the whole read.
                daySubCostItem.setQty(new BigDecimal(qty).doubleValue());
                daySubCostItem.setRemark(ConvertUtil.readString(reader, "REMARK")); // 读取备注
                dayCostItem.add(daySubCostItem);
                reader.moveUp();
            }
            reader.moveUp();
        }

    }

    /**
     * Returns the first DayWorkCostItem child whose name equals name exactly. If there is none, it
     * adds a new empty item with that name to dayCost. name must not be null; readJRG ensures this
     * by skipping empty names first.
     */
    protected DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name) {
        if (dayCost.hasChildren()) {
            for (BaseItem baseItem : dayCost.getChildren()) {
                if (baseItem instanceof DayWorkCostItem) {
                    if (name.equals(((DayWorkCostItem) baseItem).getName())) {
                        return (DayWorkCostItem) baseItem;
                    }
                }
            }
        }
        DayWorkCostItem dCostItem = new DayWorkCostItem();
        dayCost.add(dCostItem);
        dCostItem.setName(name);
        return dCostItem;
    }

    /**
     * Works only when the root is a Project. Each ITEM becomes a UserEquipment registered with the
     * first spec listing before its fields are read. If the unit has no spec listing in first
     * position, one named "新增分部工程" is created the first time it is needed.
     */
    private void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        IBaseItem root = unitProject.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        SpecListing specListing = getFirstSpecListing(unitProject);
        EquipmentList equipmentList = project.getEquipmentList();
        DocumentDirector director = new DocumentDirector();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (ITEM.equalsIgnoreCase(reader.getNodeName())) {
                UserEquipment equipment = new UserEquipment();
                if (specListing == null) {
                    specListing = director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
                }
                equipmentList.addUserEquipment(specListing, equipment);

                readEquipment(reader, context, equipment, specListing);
                // 16，17平台不需要累加到总价中
                if (project.is16Or17CostQuota()) {
                    equipment.setNeedsAddToTotal(false);
                }
            }
            reader.moveUp();
        }
    }

    /**
     * Looks only at the first child. It returns null when the unit has no children or when that
     * child is not a SpecListing.
     */
    private SpecListing getFirstSpecListing(UnitProject unitProject) {
        SpecListing specListing = null;
        if (unitProject.hasChildren()) {
            BaseItem item = unitProject.getItem(0);
            if (item instanceof SpecListing) {
                specListing = (SpecListing) item;
            }
        }
        return specListing;
    }

    /**
     * Child node names are matched ignoring case, and unknown nodes are skipped. A non-numeric
     * QUANTITY or LOWESTPRICE leaves the value unset, and a quantity is stored per spec listing
     * through modifyQty.
     */
    private void readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, UserEquipment equipment, SpecListing specListing) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            String value = getNodeValue(reader);
            if ("EQUIPMENTID".equalsIgnoreCase(nodeName)) {
                equipment.setDeviceCode(value);
            } else if ("EQUIPMENTNAME".equalsIgnoreCase(nodeName)) {
                equipment.setName(value);
            } else if ("SPEC".equalsIgnoreCase(nodeName)) {
                equipment.setSpec(value);
            } else if (UNIT.equalsIgnoreCase(nodeName)) {
                equipment.setUnit(value);
            } else if (QUANTITY.equalsIgnoreCase(nodeName)) {
                if (NumberUtil.isDouble(value)) {
                    double qty = Double.valueOf(value);
                    equipment.modifyQty(specListing, qty);
                }
            } else if ("LOWESTPRICE".equalsIgnoreCase(nodeName)) {
                if (NumberUtil.isDouble(value)) {
                    double ctrlPrice = Double.valueOf(value);
                    equipment.setCtrlPrice(ctrlPrice);
                }
            } else if ("EQUIPPRV".equalsIgnoreCase(nodeName)) {
                Project project = (Project) specListing.getRoot();
                IProjectParam projectParam = project.getProjectParam();
                // The provider is resolved from its short name through the project's parameters,
                // which is the reverse of the short name written by getProvider on export.
                MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
                equipment.setProvider(provider);
            }
            reader.moveUp();
        }
    }

    /**
     * Null node text is returned as "", so the setters in readEquipment never receive null from
     * here.
     */
    private String getNodeValue(HierarchicalStreamReader reader) {
        String value = reader.getValue();
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * A non-null specListing means unmarshal is in unit-cost mode, so SPECENG nodes become
     * captions. Otherwise each SPECENG maps to a spec listing by its position.
     */
    private void readPartOfGroup(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, DocumentDirector director, String buss,
        SpecListing specListing) {
        if (specListing == null) {
            readPartOfSpecListing(reader, context, unitProject, director, buss);
        } else {
            readPartOfCaption(reader, context, specListing, buss);
        }
    }

    /**
     * For each SPECENG, a level-0 caption is added to the spec listing's buss item (FX or CS). The
     * listings that follow are then read with that same item as their parent, so captions and
     * listings become siblings in reading order.
     */
    private void readPartOfCaption(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, String buss) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
                addCaption(reader, (CostItem) specListing.getObjectByName(buss));
                readListings(reader, context, (BaseItem) specListing.getObjectByName(buss));
            }
            reader.moveUp();
        }

    }

    /**
     * The caption's name and code are read from the current SPECENG node through
     * ConvertUtil.readString, and the caption is appended to costItem at level 0.
     */
    private void addCaption(HierarchicalStreamReader reader, CostItem costItem) {
        Caption caption = new Caption();
        caption.setLevel(0);
        caption.setName(ConvertUtil.readString(reader, NAME));
        caption.setCode(ConvertUtil.readString(reader, CODE));
        costItem.add(caption);
    }

    /**
     * 读单个分部分项里的分部分项工程量清单或者措施费用
     * 
     * @param reader
     * @param context
     * @param unitProject
     * @param director
     * @param name
     */
    private void readPartOfSpecListing(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, DocumentDirector director, String name) {
        // nodeNumber counts SPECENG nodes from 1, and other child nodes do not advance it.
        // Listings from each SPECENG go into the spec listing at that position, under the item
        // named by name.
        SpecListing specListing = null;
        int nodeNumber = 0;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
                nodeNumber++;
                specListing = addSpecListing(reader, unitProject, director, nodeNumber);
                if (specListing != null) {
                    readListings(reader, context, (BaseItem) specListing.getObjectByName(name));
                }
            }

            reader.moveUp();
        }
    }

    /**
     * When the unit has fewer children than nodeNumber, a new spec listing is created. Otherwise
     * the existing child at nodeNumber - 1 is reused. So if ENTITYLIST created two listings, the
     * first SPECENG of TECHMEASURECOST fills the first of them. Reused children must be
     * SpecListing instances.
     */
    private SpecListing addSpecListing(HierarchicalStreamReader reader, UnitProject unitProject, DocumentDirector director, int nodeNumber) {
        SpecListing specListing;
        if (unitProject.subSize() < nodeNumber) {
            String name = ConvertUtil.readString(reader, NAME);
            specListing = director.addSpecListing(unitProject, name, -1);
        } else {
            specListing = (SpecListing) unitProject.getItem(nodeNumber - 1);
        }
        return specListing;
    }

    /**
     * Stores the parent under "listingowner" in the context, then lets the converter registered
     * for Listing read each ITEM, or each LIST node when GD_MATE_PROVIDER is set, as writeListing
     * chooses. With a null parent, the group's children are left unread.
     */
    private void readListings(HierarchicalStreamReader reader, UnmarshallingContext context, BaseItem parent) {

        if (parent != null) {
            context.put("listingowner", parent);
            String nodeName = ITEM;
            Project project = (Project) parent.getRoot();
            IProjectParam param = project.getProjectParam();
            boolean gdProvider = param.getBoolParam("GD_MATE_PROVIDER");
            if (gdProvider) {
                nodeName = "LIST";
            }
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                if (nodeName.equals(reader.getNodeName().toUpperCase())) {
                    context.convertAnother(parent, Listing.class);
                }
                reader.moveUp();
            }
        }
    }

    /**
     * Only AREA nodes are used. The value goes into the unit's survey, or, in unit-cost mode when
     * the unit has children, into the survey of its first child, which must be a SpecListing.
     */
    @SuppressWarnings("deprecation")
    private void readSurvey(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        Survey survey;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (AREA.equals(reader.getNodeName().toUpperCase())) {
                survey = unitProject.getSurvey();
                if (CostItemUtil.isUnitCost(unitProject) && !CollectionUtil.isEmpty(unitProject.getChildren())) {
                    SpecListing spec = (SpecListing) unitProject.getItem(0);
                    survey = spec.getSurvey();
                }
                ConvertUtil.setSurveyItemValue(survey, TOTAL_BUILD_AREA, reader.getValue());
            }
            reader.moveUp();
        }

    }

    /**
     * Each CONDSITEM name is first tried on the unit's condition set. Only when setCond reports no
     * match is the project-wide set tried.
     */
    private void readConds(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
        CondSet cs = unitProject.getCondSet();
        Project project = (Project) unitProject.getRoot();
        CondSet allcs = project.getCondSet();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (CONDS_ITEM.equals(reader.getNodeName().toUpperCase())) {
                String name = ConvertUtil.readString(reader, NAME);
                boolean flag = setCond(cs, name, project, unitProject, reader);
                if (!flag) {
                    setCond(allcs, name, project, unitProject, reader);
                }
            }
            reader.moveUp();
        }

    }

    /**
     * Returns true when the name exists in cs, even if the value ends up unchanged. The names "地市"
     * and "区县" return false at once, so readConds retries them on the project set, where they are
     * refused again.
     */
    private boolean setCond(CondSet cs, String name, Project project, UnitProject unit, HierarchicalStreamReader reader) {
        boolean result = false;
        if ("地市".equals(name) || "区县".equals(name)) {
        	return result;
        }
        int index = cs.indexOfName(name);
        if (index >= 0) {
            String value = ConvertUtil.readString(reader, VALUE);
            // A unit project type value is converted to the project's quota before it is stored,
            // the same way unmarshal converts the UNITENGTYPE node.
            if (StringUtil.sameStr(name, "单位工程类别")) {
        		value = CostQuotaUtil.convertUnitType(value, project.getCostQuota());
            }
            if ("单位工程子类别".equals(name)) {
                // When isAfterCostQuotaYear reports the quota as after 2016, the value is handled
                // entirely by set16UnitProjectSubType, and the branches below are skipped.
                if(CostQuotaUtil.isAfterCostQuotaYear(project.getCostQuotaName(), 2016)){
                    set16UnitProjectSubType(unit, project, value);
                    return true;
                }
                
                Option option = CostQuotaUtil.getCondSetOption(project, unit, "单位工程子类别");
                if(option != null && option.subSize() > 0){
                    List<String> names = new ArrayList<String>();
                    option.getNameList(names);
                    // A value that appears among the quota's option names is stored as it is, and
                    // the method returns true.
                    if(names.contains(value)){
                        cs.getCond(index).setValue(value);
                        return true;
                    }
                }
                
                // Otherwise a few values are renamed between quotas: on the 13 quota, "单独桩基础工程"
                // becomes "桩基础工程"; on other quotas, the reverse mapping applies, plus "构筑物工程" to
                // "整体发包工程". Any other value leaves the condition unchanged, yet the method still
                // returns true.
                if (CostQuotaUtil.is13CostQuota(unit)) {
                    if ("单独桩基础工程".equals(value)) {
                        value = "桩基础工程";
                        cs.getCond(index).setValue(value);
                    }
                } else {
                    if ("桩基础工程".equals(value)) {
                        value = "单独桩基础工程";
                        cs.getCond(index).setValue(value);
                    } else if ("构筑物工程".equals(value)) {
                        value = "整体发包工程";
                        cs.getCond(index).setValue(value);
                    }
                }
            } else {
                cs.getCond(index).setValue(value);
            }
            result = true;
        }
        return result;
    }
    
    /**
     * 16平台处理 单位类别子类型
     * @param unitProject
     * @param project
     * @param value
     */
    private static void set16UnitProjectSubType(UnitProject unitProject, Project project, String value){
        // Picks an option for the unit's sub-type condition from the quota's options, evaluated
        // against the unit's full condition set. An empty value, a value equal to the current one,
        // or a missing or empty option list leaves the condition untouched.
        if(StringUtil.isStringEmptyOrNull(value)){
            return;
        }
        CondSet condSet = new CondSet(null, null);
        unitProject.getAllCondSet(condSet);
        // The unit's own condition set must contain this condition; no null check is made before
        // it is used below.
        Cond condChild = unitProject.getCondSet().getCond("单位工程子类别");
        if(StringUtil.sameStr(condChild.getValue(), value)){
            return;
        }
        Option option = project.getCostQuota().getCondOption("单位工程子类别", condSet);
        if(option == null){
            return;
        }
        List<OptionItem> items = option.getOptionItemList();
        if(CollectionUtil.isEmpty(items)){
            return;
        }
        if(StringUtil.sameStr("单独装饰工程", value)){
            condChild.setValue("单独发包的装饰工程");
            return;
        }
        // Each option is tested in list order for an equal name, then a name that contains the
        // value, then a name contained in the value. With options "A工程扩展" and "A工程" and value
        // "A工程", the first option wins because it contains the value.
        for (OptionItem item : items) {
            if(StringUtil.sameStr(value, item.getName())){
                condChild.setValue(item.getName());
                return;
            }
            if(item.getName().contains(value)){
                condChild.setValue(item.getName());
                return;
            }
            if(value.contains(item.getName())){
                condChild.setValue(item.getName());
                return;
            }
        }
        
        // When no option matches at all, the first option is chosen instead of keeping the old
        // value.
        condChild.setValue(items.get(0).getName());
    }

    /**
     * Only the exact UnitProject class is claimed; subclasses are left for other converters.
     */
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        if (UnitProject.class == type) {
            return true;
        }
        return false;
    }

}
