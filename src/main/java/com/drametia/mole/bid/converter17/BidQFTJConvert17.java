/*
 * Holds the shared logic for the QFTJ condition part and the QFBZ rate part of the bid format. On
 * read, readCondSet turns QFTJ child nodes into a filled condition set. removeAboveUnNeedCs and
 * assignCond then walk the owner chain of cost items with it, and isDifferentUnitCs and genCondSet
 * decide whether a spec listing needs a set of its own. applyCondSet hands the final set to
 * FeeRateService. On write, writeQFTJAndQFBZ emits QFTJ and then QFBZ, whose rates come from the
 * project rule list named "Quota_" plus the unit category. Captions travel as QDXM nodes marked by
 * XMTZ "@Caption@", and getQFYTotal computes their full-cost total on a full cost item taken from
 * the marshalling context.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BidQFTJConvert17 extends BidAbstractConverter {

    /**
     * Export settings: isExportQFY switches captions to full-cost totals, and getGuidMapping
     * derives its mapping from this object.
     */
    protected ConvertConfig config;

    public BidQFTJConvert17(ConvertConfig config) {
        super();
        this.config = config;
    }

    @Override
    protected String[] getProperties() {
        return null;
    }

    /**
     * 根据单位工程条件集，读取到的条件集 以及条件集中的条件最终生成条件集
     * 
     * @param unit
     * @param cs
     * @return 生成的条件集，克隆失败时返回null
     */
    protected CondSet genCondSet(UnitProject unit, CondSet cs) {
        CondSet condSet = unit.getCondSet();
        try {
            // The unit's set is cloned so the unit keeps its own values; names in cs that the unit
            // set lacks are ignored, and a null value in cs keeps the unit's value, e.g. unit
            // {A=x, B=y} with cs {B=z, C=w} gives {A=x, B=z}.
            CondSet newCs = condSet.clone();
            for (Cond cond : newCs.getCondList()) {
                Cond valueCond = cs.getCond(cond.getName());
                if (valueCond == null) {
                    continue;
                }
                String value = valueCond.getValue();
                if (value != null) {
                    cond.setValue(value);
                }
            }

            return newCs;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 读取Caption 并添加到父对象中
     * 
     * @param reader
     * @param owner
     * @param level
     * @param curlevel
     * @return 经判断后的Caption等级,如果有级别错误的不再添加。而返回上一次正常的等级
     */
    protected int readCaption(HierarchicalStreamReader reader, BaseItem owner, int level, int curlevel) {

        // A node whose XMTZ is not "@Caption@" is not a caption; 0 is returned and nothing is
        // added.
        String xmtz = readStrValue(reader, "XMTZ");
        if (!"@Caption@"
                .equals(xmtz)) {
            return 0;
        }

        Caption caption = new Caption();
        caption.setCode(readStrValue(reader, "XMBM"));
        caption.setName(readStrValue(reader, "XMMC"));
        String gznr = readStrValue(reader, "GZNR");
        // A numeric GZNR overrides the passed level, and "2" and "2.0" both become 2 through the
        // double conversion.
        if (NumberUtil.isDouble(gznr)) {
            level = Double.valueOf(gznr).intValue();
        }

        // 如果级别错误，跳过不创建
        if (level > curlevel + 1) {
            // A level may be at most one deeper than the current one: with curlevel 1, level 2 is
            // added but level 3 is dropped and 1 is returned, so the next caption is still checked
            // against level 1.
            return curlevel;
        }

        caption.setLevel(level);

        BidProjectHelper.bidprojectCtrl.addCaption(owner, caption);

        return level;
    }

    /**
     * 跳过当前项之上不需要的条件集 readAllCs中的条件名与 parentItem上级各项的条件项名进行比对,相同则在readALLCs删除
     * 
     * @param parentItem
     * @param readAllCs
     */
    protected void removeAboveUnNeedCs(CostItem parentItem, CondSet readAllCs) {
        // The walk starts at the owner of parentItem, so parentItem's own conditions are never
        // removed, and each owner is cast to CostItem. Consecutive owners sharing one CondSet
        // instance are checked once. Matching names are deleted straight from the caller's
        // readAllCs, e.g. "A" on the project above the unit turns readAllCs {A, B} into {B}.
        CostItem ci = (CostItem) parentItem.getOwner();
        CondSet cs = null;

        while (ci != null) {
            if (ci.getCondSet() == cs) {
                ci = (CostItem) ci.getOwner();
                continue;
            }

            cs = ci.getCondSet();

            if (cs == null || CollectionUtil.isEmpty(cs.getCondList())) {
                ci = (CostItem) ci.getOwner();
                continue;
            }

            // 判断条件集
            for (Cond cd : cs.getCondList()) {
                Cond cond = readAllCs.getCond(cd.getName());
                if (cond == null) {
                    continue;
                }
                // 删除项
                readAllCs.getCondList()
                        .remove(cond);
            }
            ci = (CostItem) ci.getOwner();
        }
    }

    /**
     * 比较当前单位工程的条件集是否与全条件有差别
     * 
     * @param unit
     * @param allCondSet
     * @return 条件集是否有不同条件项
     */
    protected boolean isDifferentUnitCs(UnitProject unit, CondSet allCondSet) {
        // Only names present in both sets are compared, and null equals null; the first differing
        // value returns true, e.g. unit {A=x} against {A=y, B=z} gives true, while unit {A=x}
        // against {B=z} gives false.
        CondSet uondSet = unit.getCondSet();
        for (Cond cd : uondSet.getCondList()) {
            Cond cond = allCondSet.getCond(cd.getName());
            if (cond == null) {
                continue;
            }
            String uValue = cd.getValue();
            if (uValue == null) {
                if (cond.getValue() != null) {
                    return true;
                }
                continue;
            }
            if (!uValue.equals(cond.getValue())) {
                return true;
            }
        }
        // 如果所有条件都相同 则返回false
        return false;
    }

    /**
     * 把全条件集中的值赋给起始项及其上级各项的条件
     * 
     * @param costItem
     * @param allCondSet 全条件集
     */

    protected void assignCond(CostItem costItem, CondSet allCondSet) {
        CondSet cloneAllSet = null;
        // 克隆条件集
        try {
            // Matches are removed from a clone, so allCondSet itself stays whole for the caller.
            cloneAllSet = allCondSet.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Unlike removeAboveUnNeedCs, the walk starts at costItem itself. The nearest item holding
        // a name takes its value: if the unit and the project both hold "A", only the unit gets
        // it, because "A" is gone from the clone before the project is reached.
        CostItem ci = costItem;
        CondSet cs = null;
        String value;
        while (ci != null) {
            if (ci.getCondSet() == cs) {
                ci = (CostItem) ci.getOwner();
                continue;
            }

            cs = ci.getCondSet();

            if (cs == null || CollectionUtil.isEmpty(cs.getCondList())) {
                ci = (CostItem) ci.getOwner();

                continue;
            }

            // 判断条件集
            for (Cond cd : cs.getCondList()) {
                Cond cond = cloneAllSet.getCond(cd.getName());
                if (cond == null) {
                    continue;
                }
                // The name is dropped even when its value is null, so a null read value ends the
                // search for that name and leaves the item's current value as it was.
                value = cond.getValue();
                // 删除项
                cloneAllSet.getCondList()
                        .remove(cond);
                // 克隆出来的条件集匹配则赋值给项
                if (value == null) {
                    continue;
                }
                cd.setValue(value);
            }
            ci = (CostItem) ci.getOwner();
        }
    }

    protected CondSet readCondSet(HierarchicalStreamReader reader, SpecListing specListing) {
        // No child nodes means no QFTJ data, and null tells the caller to skip condition handling.
        if (!reader.hasMoreChildren()) {
            return null;
        }

        CondSet cs = new CondSet(null, null);
        // cs is filled with the spec listing's conditions; only those names can take read values
        // below.
        specListing.getAllCondSet(cs);

        Project prj = (Project) specListing.getRoot();
        CostQuota costQuota = prj.getCostQuota();

        // Keyed by translated name: the first occurrence is stored even when empty, and a later
        // duplicate replaces it only with a non-empty value, so an empty repeat never wipes a real
        // one.
        Map<String, String> qftjMap = new HashMap<String, String>();

        while (reader.hasMoreChildren()) {
            reader.moveDown();

            // Both the MC name and the NR value are translated with transToV3 before they are
            // matched against cs.
            String qftjName = this.getGuidMapping()
                    .transToV3(reader.getAttribute("MC"));
            String qftjValue = this.getGuidMapping()
                    .transToV3(reader.getAttribute("NR"));

            // 只保留条件选项中存在的值
            qftjValue = this.getQFTJValue(cs, qftjName, qftjValue, costQuota);

            if (qftjMap.containsKey(qftjName)) {
                if (!StringUtil.isStringEmptyOrNull(qftjValue)) {
                    qftjMap.put(qftjName, qftjValue);
                }
            } else {
                qftjMap.put(qftjName, qftjValue);
            }

            reader.moveUp();
        }

        for (Cond cond : cs.getCondList()) {
            String name = cond.getName();
            String qftjValue = qftjMap.get(name);
            // A name missing from the map and a name mapped to null both leave the condition's
            // value unchanged, since get returns null for either.
            if (qftjValue != null) {
                cond.setValue(qftjValue);
            }
        }
        return cs;
    }

    protected IGuidExportMapping getGuidMapping() {
        return Guid17ExportManager.getGuidExportMapping(config);
    }

    private String getQFTJValue(CondSet tdCs, String qftjName, String qftjValue, CostQuota costQuota) {
        // Empty or null input is returned as is.
        if (StringUtil.isStringEmptyOrNull(qftjValue)) {
            return qftjValue;
        }

        // NR may hold several values separated by "|". The result is the first option item, in the
        // option's own order, whose name is among them, e.g. "B|C" with options [C, B] yields "C".
        String[] splitValues = qftjValue.split("\\|");
        Set<String> qftjValueList = CollectionUtil.createSet(splitValues);
        qftjValue = splitValues[0];

        Option option = costQuota.getCondOption(qftjName, tdCs);
        // Null is returned when the quota offers no option items for the name or none of the
        // values matches, so the condition is not set from this entry.
        if (option != null && !CollectionUtil.isEmpty(option.getOptionItemList())) {
            for (OptionItem opi : option.getOptionItemList()) {
                if (qftjValueList.contains(opi.getName())) {
                    qftjValue = opi.getName();
                    return qftjValue;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * 应用条件集
     * 
     * @param feeHolder
     * @param readAllCs
     */
    protected <E extends CostItem & IFeeHolder> void applyCondSet(E feeHolder, CondSet readAllCs) {
        // Fee settings are changed from the condition set first, and only then are rates applied
        // to the holder.
        FeeRateService.changeFeeSetting(feeHolder, readAllCs, null,
                ((IFeeHolder) feeHolder).getCostTabTemplate(), false,
                ((IFeeHolder) feeHolder).getCostTabSchemeName());
        FeeRateService.applyRates(feeHolder, false);
    }

    private RuleList getRuleList(List<RuleList> rateRules, String name) {
        // Returns the first list whose name matches by StringUtil.sameStr, or null for an empty
        // list or no match.
        if (CollectionUtil.isEmpty(rateRules)) {
            return null;
        }

        for (RuleList ruleList : rateRules) {
            String rName = ruleList.getName();
            if (StringUtil.sameStr(rName, name)) {
                return ruleList;
            }
        }

        return null;
    }

    /**
     * 写导出xml标记(是否分摊)-->费率 节点
     * 
     * @param writer
     * @param speclisting
     * @param dwgclb
     * @param dwgczlb
     */
    protected void writeQFBZ(HierarchicalStreamWriter writer, SpecListing speclisting, String dwgclb, String dwgczlb) {
        writer.startNode("QFBZ");
        this.writeQFBZXM(writer, speclisting, dwgclb, dwgczlb);
        // The QFBZ node is closed even when writeQFBZXM writes nothing, leaving it empty.
        writer.endNode();
    }

    // 根据数据生成xml节点 写导出xml标记(是否分摊)-->费率
    public void writeQFBZXM(HierarchicalStreamWriter writer, SpecListing speclisting, String dwgclb, String dwgczlb) {
        Project project = (Project) speclisting.getRoot();
        List<RuleList> rateRules = project.getRateRules(dwgclb);
        // Without a rule list named "Quota_" plus the category, no QFBZXM entries are written.
        RuleList quotaRule = getRuleList(rateRules, "Quota_" + dwgclb);
        if (quotaRule == null) {
            return;
        }
        IGuidExportMapping guidMapping = this.getGuidMapping();

        // XZ marks the selected "企业管理费" entry. With sub-items, only the one named like dwgczlb
        // gets "true". Without sub-items, the rule itself gets "true" when dwgczlb is empty, "无"
        // or equal to the rule's name.
        Rule qgRule = quotaRule.findRule("企业管理费");
        if (qgRule != null) {
            List<Rule> items = qgRule.getItems();

            if (items != null) {
                for (Rule rule : items) {
                    writeRule(writer, guidMapping, rule, StringUtil.sameStr(dwgczlb, rule.getName()) ? "true" : "false");

                }

            } else {
                writeRule(writer, guidMapping, qgRule,
                        StringUtil.isStringEmptyOrNull(dwgczlb) || StringUtil.sameStr(dwgczlb, "无")
                                || StringUtil.sameStr(dwgczlb, qgRule.getName()) ? "true" : "false");
            }

        }

        // "利润", "规费" and "税金" are always marked "true", and writeRule skips any that findRule does
        // not return.
        writeRule(writer, guidMapping, quotaRule.findRule("利润"), "true");
        writeRule(writer, guidMapping, quotaRule.findRule("规费"), "true");
        writeRule(writer, guidMapping, quotaRule.findRule("税金"), "true");

    }

    /**
     * 写导出xml标记(是否分摊)-->费率 节点
     * 
     * @param writer
     * @param guidMapping
     * @param lrRule
     * @param sz
     */
    public void writeRule(HierarchicalStreamWriter writer, IGuidExportMapping guidMapping, Rule lrRule, String sz) {
        // A null rule writes nothing, so findRule results can be passed in directly.
        if (lrRule != null) {
            writer.startNode("QFBZXM");
            String subName = lrRule.getName();
            writerStr(writer, "MC", guidMapping
                    .transToSZ(subName));
            String value = lrRule.getValue();
            // A numeric value is written as its own text; any other value is evaluated as an
            // expression by CalcObj and written with 3 decimals.
            if (NumberUtil.isDouble(value)) {
                writerStr(writer, "FL", value);
            } else {
                double dVal = CalcObj.getCalcObjInstance().calc(value, null);
                writerDec(writer, "FL", dVal, 3);
            }

            writerStr(writer, "XZ", sz);
            writer.endNode();
        }
    }

    /**
     * 写导出xml标记(是否分摊)--> 节点
     * 
     * @param writer
     * @param speclisting
     */
    protected void writeQFTJAndQFBZ(HierarchicalStreamWriter writer, MarshallingContext context,
            SpecListing speclisting) {
        // 取条件
        writeQFTJ(writer, context, speclisting);
        CondSet aCs = new CondSet("", "");

        // The category and sub-category values come from the spec listing's full condition set.
        speclisting.getAllCondSet(aCs);
        String dwgclb = aCs.getCondValue("单位工程类别");
        String gclb = aCs.getCondValue("单位工程子类别");
        // An "安装" unit whose sub-category is "室外总体工程" takes its rates from the "土建" rule list,
        // while gclb still goes unchanged into the 企业管理费 selection.
        if (StringUtil.sameStr("安装", dwgclb) && StringUtil.sameStr("室外总体工程", gclb)) {
            dwgclb = "土建";
        }
        // 取费率
        writeQFBZ(writer, speclisting, dwgclb, gclb);
    }

    /**
     * 写导出xml标记(是否分摊)--> 节点
     * 
     * @param writer
     * @param speclisting
     */
    protected void writeQFTJ(HierarchicalStreamWriter writer, MarshallingContext context, SpecListing speclisting) {
        writer.startNode("QFTJ");

        // The exported conditions come from the GUID mapping, and an empty list still leaves an
        // empty QFTJ node.
        CondSet condset = this.getGuidMapping()
                .getCondSet4Export(speclisting);
        List<Cond> condlist = condset.getCondList();
        if (!CollectionUtil.isEmpty(condlist)) {
            for (Cond cond : condlist) {
                writeObj(context, writer, "QFTJXM", cond);
            }
        }
        writer.endNode();
    }

    /**
     * 写标题
     *
     * @param writer
     * @param caption
     */
    protected void writeCaption(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption) {
        writer.startNode("QDXM");
        writerStr(writer, "XMBM", caption.getDispCode());
        writerStr(writer, "XMMC", caption.getName());
        // XMTZ "@Caption@" and the level in GZNR are what readCaption checks on import; every cost
        // field except HJ is written as zero.
        writerStr(writer, "XMTZ", "@Caption@");

        writerStr(writer, "GZNR", String.valueOf(caption.getLevel()));
        writerStr(writer, "JLDW", "");
        writerStr(writer, "GCSL", "0");
        writerStr(writer, "ZHDJ", "0");
        writerStr(writer, "HJ", StringUtil.formatDoubleValue(getQFYTotal(context, caption)));
        writerStr(writer, "JSGZ", "");
        writerStr(writer, "RGF", "0");
        writerStr(writer, "CLF", "0");
        writerStr(writer, "SBF", "0");
        writerStr(writer, "JXF", "0");
        writerStr(writer, "QGF", "0");
        writerStr(writer, "LR", "0");
        writerStr(writer, "GF", "0");
        writerStr(writer, "SJ", "0");
        writerStr(writer, "ZJFS", "");

        writerStr(writer, "ZYXM", "false");
        writerStr(writer, "ZBJSLB", "");
        writer.endNode();

    }

    /**
     * 获取全费用金额
     *
     * @param caption
     * @return
     */
    protected double getQFYTotal(MarshallingContext context, Caption caption) {
        FullCostItem fullCostItem = getFullCostItem(context);
        IBaseItem root = caption.getRoot();
        // The caption's own total is used unless full-cost export is on, a full cost item exists
        // and the caption's root is a Project.
        if (!config.isExportQFY() || fullCostItem == null || !(root instanceof Project)) {
            return caption.getTotal();
        }

        List<Listing> calcChildren = caption.getRelatedListing();
        if (CollectionUtil.isEmpty(calcChildren)) {
            // A caption with no related listings reports 0, not its own total.
            return 0;
        }

        // The full cost item is shared, so the listings are added only for this calculation and
        // removed afterwards; left in, they would count towards the next caption's total.
        for (Listing listing : calcChildren) {
            fullCostItem.addCostItem(listing);
        }

        fullCostItem.calc(((Project) root).getProjectParam());

        // 全费用合计
        double total = fullCostItem.getCostSurvey()
                .getValueByName("全费用合计");

        for (Listing listing : calcChildren) {
            fullCostItem.removeCostItem(listing);
        }

        return total;
    }

    /**
     * 获取计算费用项的total，全费用导出时基础为非数值表达式的费用项不计。
     *
     * @param item
     * @param isExportQFY
     * @return
     */
    protected double getCalcCostItemTotal(CalcCostItem item, boolean isExportQFY) {
        if (!isExportQFY) {
            return item.getTotal();
        }

        if (!NumberUtil.isDouble(item.getBaseExpression())) {
            // 基础为非数值表达式时，全费时不导出此费用
            return 0;
        }
        // 基础是数值表达式、全费时需导出此费用
        return item.getTotal();
    }
}
