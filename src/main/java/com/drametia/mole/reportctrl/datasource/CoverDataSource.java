/*
 * Supplies a report's cover page with data from a Project: getDSCollection wraps the project as
 * the single row, and getParamaters builds a map of named cover fields. Most fields are copied
 * from the project's survey items through two lookup helpers that treat missing and zero values
 * differently. The rest are fee-code sums, rates and per-area indicators computed from the
 * project. The parameter map also serves as shared state: some helpers read entries written
 * earlier, so the order of the puts in getParamaters matters.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 封面字段数据源
 */
public class CoverDataSource implements IReportFillData {

    /**
     * Shared formatter for totals and indicators: no grouping separators, at least one integer
     * digit and up to 17 fraction digits with trailing zeros dropped, so 12.50 prints as "12.5"
     * and 3.0 as "3".
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("##0.#################");

    static {
        // Rounds HALF_UP when a value has more fraction digits than the pattern allows, instead of
        // DecimalFormat's default HALF_EVEN.
        NUMBER_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * @param data 数据源
     */
    @Override
    public Collection<?> getDSCollection(Object data, ReportConfig config) {
        // Only a Project yields a collection: a one-element list holding it, so the cover data has
        // exactly one row. Any other input gives null.
        if (data instanceof Project) {
            Project project = (Project) data;
            if (project != null) {
                List<BaseItem> list = new ArrayList<>();
                list.add(project);
                return list;
            }
        }
        return null;
    }

    /**
     * A missing item, a null value and an empty value all become "0", so the field is never blank.
     * A stored "0" is returned unchanged.
     */
    private String getSurveyValueUnfilterZero(Survey survey, String surName) {
        SurveyItem surItem = survey.getItemByName(surName);
        return surItem == null ? "0" : (StringUtil.isStringEmptyOrNull(surItem.getValue())) ? "0" : surItem.getValue();
    }

    /**
     * Opposite policy to the helper above: a missing item or a value of exactly "0" becomes an
     * empty string, so a zero shows as blank. Any other value, including null, passes through as
     * stored.
     */
    private String getSurveyValue(Survey survey, String surName) {
        SurveyItem surItem = survey.getItemByName(surName);
        return surItem == null ? "" : (surItem.getValue() != null && surItem.getValue().equals("0")) ? "" : surItem.getValue();
    }


    /**
     * Returns null for null or non-Project input; otherwise fills a map keyed by cover field
     * names.
     */
    @Override
    public Map<String, Object> getParamaters(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof Project) {
            Map<String, Object> result = new HashMap<>(1);
            Project project = (Project) data;
            Survey survey = project.getSurvey();
            result.put("projectName", project.getName());//工程名称
            result.put("Total", NUMBER_FORMAT.format(project.getTotal()));//总预算
            // For project estimates, ZJHZQYTotal is the ZJHZQY fee value, or the total when that
            // code has no value. For every other project type, the check below overwrites it with
            // the total.
            Double zjzhqy = project.getValueByName("ZJHZQY");

            if (zjzhqy == null) {//没有造价汇总（取预）时取总预算
                zjzhqy = project.getTotal();
            }
            result.put("ZJHZQYTotal", NUMBER_FORMAT.format(zjzhqy));//造价汇总（取预）

            if (!CostQuotaUtil.isXMCostQuota(project)) {//不是项目概算  再重新赋值一遍总预算
                result.put("ZJHZQYTotal", NUMBER_FORMAT.format(project.getTotal()));//总预算
            }
            result.put("招标人", getSurveyValue(survey, "招标人"));//招标人
            result.put("招标人法人", getSurveyValue(survey, "招标人法人"));//招标人法人
            result.put("投标人", getSurveyValue(survey, "投标人"));//投标人
            result.put("投标人法人", getSurveyValue(survey, "投标人法人"));//投标人法人
            result.put("编制人", getSurveyValue(survey, "编制人"));
            result.put("编制人证书号", getSurveyValue(survey, "编制人证书号"));
            result.put("造价工程师", getSurveyValue(survey, "造价工程师"));
            result.put("造价工程师证书号", getSurveyValue(survey, "造价工程师证书号"));
            result.put("编制日期", getSurveyValue(survey, "编制日期"));
            result.put("中介机构", getSurveyValue(survey, "中介机构"));//中介机构
            result.put("中介机构法人", getSurveyValue(survey, "中介机构法人"));//中介机构法人
            result.put("工程造价咨询人", getSurveyValue(survey, "工程造价咨询人"));//工程造价咨询人
            result.put("工程造价咨询人法人", getSurveyValue(survey, "工程造价咨询人法人"));//工程造价咨询人法人
            result.put("复核人", getSurveyValue(survey, "复核人"));//复核人
            result.put("复核人证书号", getSurveyValue(survey, "复核人证书号"));//复核人证书号
            result.put("复核单位", getSurveyValue(survey, "复核单位"));//复核单位
            result.put("复核日期", getSurveyValue(survey, "复核日期"));//复核日期
            result.put("合同价", getSurveyValueUnfilterZero(survey, "合同价"));//合同价
            result.put("发包人", getSurveyValue(survey, "发包人"));//发包人
            result.put("发包人法人", getSurveyValue(survey, "发包人法人"));
            result.put("承包人", getSurveyValue(survey, "承包人"));
            result.put("承包人法人", getSurveyValue(survey, "承包人法人"));
            result.put("核对人", getSurveyValue(survey, "核对人"));//核对人
            result.put("核对日期", getSurveyValue(survey, "核对日期"));//核对日期
            result.put("建设单位", getSurveyValue(survey, "建设单位"));//建设单位
            result.put("审核单位", getSurveyValue(survey, "审核单位"));//审核单位
            result.put("审核人", getSurveyValue(survey, "审核人"));//审核人
            result.put("审核人证书号", getSurveyValue(survey, "审核人证书号"));//审核人证书号

            String bzsm = project.transDescriptionVariable(project.getDescription());//编制说明
            result.put("总说明", bzsm);
            result.put("总建筑面积", getSurveyValueUnfilterZero(survey, "总建筑面积"));//总建筑面积
            result.put("结构质式", getSurveyValue(survey, "结构质式"));//结构质式
            result.put("编制单位", getSurveyValue(survey, "编制单位"));//编制单位
            result.put("施工单位", getSurveyValue(survey, "施工单位"));//施工单位
            result.put("设计单位", getSurveyValue(survey, "设计单位"));//设计单位
            result.put("工程编号", getSurveyValue(survey, "工程编号"));//工程编号
            // "总造价" goes through the zero-filtering lookup and shows blank for "0", while "概况总造价"
            // below reads the same survey item but keeps "0".
            result.put("总造价", getSurveyValue(survey, "总造价"));//总造价
            result.put("审前总造价", getSurveyValueUnfilterZero(survey, "审前总造价"));//审前总造价
            result.put("概况总造价", getSurveyValueUnfilterZero(survey, "总造价"));//概况总造价
            result.put("工作内容", getSurveyValue(survey, "工作内容"));//工作内容
            result.put("工作性质", getSurveyValue(survey, "工作性质"));//工作性质
            result.put("开工日期", getSurveyValue(survey, "开工日期"));//开工日期
            result.put("竣工日期", getSurveyValue(survey, "竣工日期"));//竣工日期
            result.put("送审日期", getSurveyValue(survey, "送审日期"));//送审日期
            result.put("审核日期", getSurveyValue(survey, "审核日期"));//审核日期
            result.put("编制单位负责人", getSurveyValue(survey, "编制单位负责人"));//编制单位负责人
            result.put("审核单位负责人", getSurveyValue(survey, "审核单位负责人"));//审核单位负责人
            result.put("监理单位", getSurveyValue(survey, "监理单位"));//监理单位
            CondSet condSet = project.getCondSet();
            Cond lbfType = condSet.getCond("劳保费类别(招标规定)");
            // This category comes from the project's condition set rather than the survey; an
            // absent condition gives an empty string.
            result.put("劳保费类别(招标规定)", lbfType == null ? "" : lbfType.getValue());
            result.put("人工价差", getSurveyValue(survey, "人工价差"));
            result.put("材料价差", getSurveyValue(survey, "材料价差"));

            // Reformatted with formatDecimalByDef only when the survey text parses as a double;
            // non-numeric text is kept as entered.
            String fbjhj = getSurveyValueUnfilterZero(survey, "发包价合计");
            if (NumberUtil.isDouble(fbjhj)) {
                fbjhj = StringUtil.formatDecimalByDef(Double.valueOf(fbjhj));
            }
            result.put("发包价合计", fbjhj);

            // Both indicators divide by the survey's total floor area. The technical indicator
            // reads the "Total" and "ZJHZQYTotal" entries already in the map, so it must stay
            // after them.
            result.put("经济指标", getFBJJJZBValue(project, survey));//发包价经济指标
            result.put("技术经济指标", getJSJJZBValue(project, survey, result));//技术经济指标
            result.put("合同甲供材料费", getSurveyValueUnfilterZero(survey, "合同甲供材料费"));//合同甲供材料费汇总

            result.put("甲供材料费", getSurveyValueUnfilterZero(survey, "甲供材料费(含税)"));//甲供材料费汇总
            result.put("招标甲供材料费", getSurveyValueUnfilterZero(survey, "招标甲供材料费"));//招标甲供材料费汇总
            // Besides returning the fee rate, this call stores the fee-table precision under
            // "建安工程费用表精度" when the project has a unit project with a listing. The fallback below
            // only fills that key when this call did not store it.
            result.put("规费费率", getUnitProjectGFRate(project, result));//规费费率
            result.put("税金费率", project.getSJ());//税金费率
            result.put("利润汇率", project.getRate("LR"));
            if (result.get("建安工程费用表精度") == null) {//未取到费用表精度时取总预算精度
                result.put("建安工程费用表精度", project.getProjectParam().getPrecision(project, "Total"));//总预算 精度
            }
            // These sums are formatted with the precision stored above, so they must come after it
            // is set.
            result.put("规费合计", getFormatValue(project, result, "GFHZ"));//规费合计
            result.put("分部分项合计", getFormatValue(project, result, "FXHJ"));//分部分项合计
            result.put("措施项目费合计", getFormatValue(project, result, "CSHJ"));//措施项目费合计
            result.put("其他项目费", getFormatValue(project, result, "QTHJ"));//其他项目费
            result.put("安全文明施工费", getFormatValue(project, result, "AQWMSGF"));//安全文明施工费
            result.put("计日工合计", getFormatValue(project, result, "JRGHJ"));//计日工合计
            return result;
        } else {
            return null;
        }
    }

    /**
     * 获取多个费用代码的值汇总
     */
    private double getValue(Project project, String... codes) {
        // Codes with no value count as zero. For example, if GFHZ is 1200.5, the sum is 1200.5,
        // and a code with no value adds nothing.
        if (CollectionUtil.isEmpty(codes)) {
            return 0d;
        }
        double total = 0d;
        for (String code : codes) {
            Double value = project.getValueByName(code);
            total += (value == null ? 0 : value);
        }
        return total;
    }

    /**
     * 多个费用代码值汇总 按建安工程费用表精度格式化
     */
    private String getFormatValue(Project project, Map<String, Object> result, String... codes) {
        Double value = getValue(project, codes);
        // The sum is rounded with roundFloatTo to the precision found in the map, then formatted
        // by formatDecimalByDef. The cast expects an Integer stored under that key.
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(value, (Integer) result.get("建安工程费用表精度")));
    }

    /**
     * 规费费率
     *
     * @param project 总预算
     */
    private String getUnitProjectGFRate(Project project, Map<String, Object> result) {
        // Only the first unit project and, within it, its first listing are consulted; each
        // missing level returns an empty rate.
        List<BaseItem> list = project.getChildItemByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(list)) {//取费用表 没有单位工程 直接返回
            return "";
        }
        List<BaseItem> specListingList = ((UnitProject) list.get(0)).getChildItemByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(specListingList)) {//取费用表 表没有数据
            return "";
        }
        // When the listing is a unit-cost item, the precision is read from its owner; otherwise it
        // is read from the listing itself. The value is written into the shared map for later
        // formatting.
        SpecListing specListing = (SpecListing) specListingList.get(0);
        /******取精度 start****/
        int totalDec = project.getProjectParam().getPrecision(CostItemUtil.isUnitCost(specListing) ? specListing.getOwner() : specListing, "Total");
        if (StringUtil.isEmpty(totalDec)) {
            totalDec = 0;
        }
        result.put("建安工程费用表精度", totalDec);//取费用表精度
        /******取精度 end****/
        CostTab costTab = specListing.getCostTabByCode("ZJHZ");
        if (costTab == null) {//没有造价汇总费用表  直接返回
            return "";
        }
        // The rate is that of the GFHZ item in the ZJHZ cost table; a missing table or item gives
        // an empty string.
        CalcCostItem itemByCode = costTab.getItemByCode("GFHZ");
        if (itemByCode == null) {
            return "";
        }
        Double rate = itemByCode.getRate();
        return StringUtil.formatDecimalByDef(rate);
    }

    /**
     * 计算造价技术经济指标  总预算/建筑面积  项目概（估）算取造价汇总（取预），其他预算类型取总预算
     */
    private Object getJSJJZBValue(Project project, Survey survey, Map<String, Object> result) {
        // Project estimates divide the ZJHZQY-based total, and other types divide the plain total.
        // Both are formatted strings already in the map, so they are parsed back to numbers.
        String totalStr = "";
        if (CostQuotaUtil.isXMCostQuota(project)) {//如果是项目概算、估算书，则取出造价汇总（取预）
            totalStr = (String) result.get("ZJHZQYTotal");
        } else {//其他的还是取 项目预算等等
            totalStr = (String) result.get("Total");
        }
        if (totalStr == null || !NumberUtil.isDouble(totalStr)) {
            return "";
        }

        // The area comes through the zero-filtering lookup, so a stored "0" arrives empty and goes
        // to the numeric check. The zero test below catches zero values that pass it, such as
        // "0.00".
        String surveyValue = getSurveyValue(survey, "总建筑面积");
        if (!NumberUtil.isDouble(surveyValue)) {
            return "";
        }
        Double jzmjValue = null;
        jzmjValue = Double.valueOf(surveyValue);

        if (NumberUtil.doubleIsZero(jzmjValue)) {
            return "";
        }
        Double total = Double.valueOf(totalStr);
        // For example, a total of 1200000 over 1500 square metres gives 800, printed as "800";
        // roundFloatTo is given 3 places.
        double jjzb = total / jzmjValue;
        return NUMBER_FORMAT.format(FuncMath.roundFloatTo(jjzb, 3));
    }

    /**
     * 计算发包价经济指标  取费用表发包价合计/建筑面积
     */
    private String getFBJJJZBValue(Project project, Survey survey) {
        // Unlike the technical indicator, every failure here yields "0" rather than an empty
        // string.
        Double fbjValue = project.getValueByName("FBJHJ");
        if (fbjValue == null) {
            return "0";
        }
        Double jzmjValue = null;
        String surveyValue = getSurveyValue(survey, "总建筑面积");
        if (!NumberUtil.isDouble(surveyValue)) {
            return "0";
        }
        jzmjValue = Double.valueOf(surveyValue);
        if (NumberUtil.doubleIsZero(jzmjValue)) {
            return "0";
        }
        // For example, FBJHJ 500000 over an area of 2000 gives 250, printed as "250"; roundFloatTo
        // is given 2 places.
        double result = fbjValue / jzmjValue;
        return NUMBER_FORMAT.format(FuncMath.roundFloatTo(result, 2));
    }


}
