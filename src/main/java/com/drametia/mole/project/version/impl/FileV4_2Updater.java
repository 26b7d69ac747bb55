/*
 * Migrates a project to version 4.2 by moving the 建设工期(担保费用) condition from unit projects up to
 * the project and resetting the GCDBF rate rules. Only projects that CostQuotaUtil.isXMCostQuota
 * accepts are touched. With no unit projects, the project takes the condition from the
 * unit-project default condition set. Otherwise the project takes the first unit's value, and each
 * unit drops the condition and resets its QT_ plus unit-type GCDBF branches to their defaults.
 * Each SpecListing then drops its own condition, resets its own GCDBF branches, and gets the rate
 * picked from the units as the default rate of its QT GCDBF cost item.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 版本说明：调整建设工期(担保费用)定额条件的取费计算规则
 */
public class FileV4_2Updater extends AbstractUpdater {
    private static final String VERSION = "4.2";
    private static final String JSGC = "建设工期(担保费用)";
    public FileV4_2Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project proj, boolean withProcess) {
        // 0.判断是否为新算法项目
        boolean xmCostQuota = CostQuotaUtil.isXMCostQuota(proj);
        if(!xmCostQuota){
            // 0.1 老算法，不处理
            return;
        }
        List<UnitProject> units = proj.getChildrenByClass(UnitProject.class);
        CostQuota costQuota = proj.getCostQuota();
        if(CollectionUtil.isEmpty(units)){
            // 1. 单项不存在
            CondSet defCondSet = costQuota.getDefCondSet(UnitProject.class.getSimpleName());
            if(defCondSet != null){
                Cond cond = defCondSet.getCond(JSGC);
                if(cond!=null){
                    // With no units, the condition's default is used as both value and default.
                    proj.getCondSet().addCond(cond.getName(),cond.getDefValue(),cond.getDefValue());
                }
            }
            return;
        }
        // 2.取第一个单项中建设工期取值
        UnitProject unit = units.get(0);
        // Only the first unit's condition sets the project value. If that unit lacks JSGC, the
        // update stops and no unit or spec is changed, even when later units have it.
        Cond cond = unit.getCondSet().getCond(JSGC);
        if(cond == null){
            return;
        }
        // This copy must run before procUnitProject, which deletes the condition from every unit.
        proj.getCondSet().addCond(cond.getName(),cond.getValue(),cond.getDefValue());
        // 3. 更新单项
        String jsgcDefRateValue = procUnitProject(units);
        // 4. 更新分部分项
        procSpecListings(proj,costQuota,jsgcDefRateValue);
    }

    /**
     * 处理单项
     * @param units
     */
    private String procUnitProject(List<UnitProject> units){
        // jsgcValue is the first JSGC value found, walking the units in order. A condition value
        // is passed to procUnitRuleList only while no rate has been picked, so the rate comes from
        // the first unit whose GCDBF has a branch named after that value. For example, unit A has
        // value "X" and no QT rule, and unit B has branch "X" with default "0.5". A returns null,
        // B returns "0.5", and later units get null and are only reset.
        String jsgcValue = null;
        String jsgcRateValue = null;
        for (UnitProject unit : units) {
            CondSet condSet = unit.getCondSet();
            // 1. 删除单项"建设工期(担保费用)"
            Cond jsgcCond = condSet.getCond(JSGC);
            jsgcValue = jsgcValue==null && jsgcCond!=null ? jsgcCond.getValue() : jsgcValue;
            // The value is read above before the condition is deleted here.
            condSet.deleteCond(JSGC);
            // 2. 重置单项中"GCDBF" 建设工期(担保费用)用初值
            String curRateValue = procUnitRuleList(unit,jsgcRateValue == null ? jsgcValue : null);
            if(curRateValue != null){
                jsgcRateValue = curRateValue;
            }
        }
        return jsgcRateValue;
    }
    /**
     * 处理单项中计算规则"QT_"+单项类型 中的"GCDBF"
     * @param unit
     * @param jsgcValue
     */
    private String procUnitRuleList(UnitProject unit, String jsgcValue){
        // Only the first rule list named QT_ plus the unit type is used. A missing GCDBF rule ends
        // the search with null. Each branch is reset to its default, and the branch named
        // jsgcValue returns its value read after that reset.
        String jsgcRateValue = null;
        String ruleName = new StringBuilder("QT_").append(unit.getUnitProjectType()).toString();
        List<RuleList> rateRules = unit.getRateRules();
        for (RuleList ruleList : rateRules) {
            if(!ruleName.equals(ruleList.getName())){
                continue;
            }
            // 1. 找到"GCDBF"计算规则
            int indexOf = ruleList.indexOf("GCDBF");
            if(indexOf < 0){
                break;
            }
            Rule jsgcRule = ruleList.getItem(indexOf);
            if(jsgcRule == null){
                break;
            }
            // 1.1 重置"GCDBF"中所有分支的值为默认值
            List<Rule> items = jsgcRule.getItems();
            for (Rule rule : items) {
                rule.setValue(rule.getDefValue());
                if(jsgcValue!=null && rule.getName().equals(jsgcValue)){
                    jsgcRateValue = rule.getValue();
                }
            }
            break;
        }
        return jsgcRateValue;
    }
    private void procSpecListings(Project proj,CostQuota costQuota,String defRate){
        // The condition and rule resets run before the default rates are written.
        List<SpecListing> specs = proj.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(specs)){
            return;
        }
        procSpecFeeRate(costQuota,specs);
        proceSpecQTCostTab(defRate,specs);
    }
    // 处理分部分项的"QT"取费
    private void proceSpecQTCostTab(String defRate,List<SpecListing> specs){
        // A null or non-numeric rate leaves 0 as the default. For example, "0.5" gives 0.5 and
        // null gives 0.
        double defRateValue = 0;
        if(NumberUtil.isDouble(defRate)){
            defRateValue = Double.valueOf(defRate);
        }
        for (SpecListing specListing : specs) {
            // 1.取"QT"取费表
            CostTab qtCT = specListing.getCostTabByCode("QT");
            // 1.1 设置"GCDBF"取费项目默认费率
            int indexByCode = qtCT.getItemIndexByCode("GCDBF");
            // A spec with no GCDBF item is skipped, and the specs after it are still updated.
            if(indexByCode < 0){
                continue;
            }
            FlatCalcCostItem item = (FlatCalcCostItem)qtCT.getItem(indexByCode);
            item.setDefaultRate(defRateValue);
        }
    }
    /**
     * 处理分部分项的取费
     * @param costQuota
     * @param specs
     */
    private void procSpecFeeRate(CostQuota costQuota,List<SpecListing> specs){
        // Only specs with their own condition set or rule list are changed. The rule name takes
        // its type from the spec's owner cast to UnitProject, so a spec whose owner is not a
        // UnitProject would throw ClassCastException. Unlike the unit pass, no rate value is
        // captured here.
        for (SpecListing specListing : specs) {
            if(specListing.hasOwnCondSet()){
                CondSet condSet = specListing.getCondSet();
                // 1.删除" 建设工期(担保费用)"
                condSet.deleteCond(JSGC);
            }
            // 2.重置计算规则的值为默认值
            if(specListing.hasOwnRuleList()){
                String ruleName =
                        new StringBuilder("QT_").append(((UnitProject)specListing.getOwner()).getUnitProjectType()).toString();
                List<RuleList> rateRules = specListing.getRateRules();
                for (RuleList ruleList : rateRules) {
                    if(!ruleName.equals(ruleList.getName())){
                        continue;
                    }
                    // 1. 找到"GCDBF"计算规则
                    int indexOf = ruleList.indexOf("GCDBF");
                    if(indexOf < 0){
                        break;
                    }
                    Rule jsgcRule = ruleList.getItem(indexOf);
                    if(jsgcRule == null){
                        break;
                    }
                    // 1.1 重置"GCDBF"中所有分支的值为默认值
                    List<Rule> items = jsgcRule.getItems();
                    for (Rule rule : items) {
                        rule.setValue(rule.getDefValue());
                    }
                    break;
                }
            }
        }
    }
}
