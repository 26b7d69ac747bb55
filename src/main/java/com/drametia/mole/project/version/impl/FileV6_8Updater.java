/*
 * Upgrades a project to file version 6.8 by changing settings, policy files and adjustment
 * backups. It first clears the "notReverseWhenLower" flag. Unless the "reverseRate" parameter is
 * "RevNo", it then recomputes the default AQWMSGF rate in each step cost from its spec listing's
 * "StepCost" rules. Policy files whose name mentions the 2018 No.10 document get base and adjusted
 * price file names chosen by whether the project uses the Fujian cost quota. Finally, content
 * backups held by add-type adjustment handlers that have a code but no sub-code borrow the
 * sub-code of the quota's first child content with that code.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.policy.BaseMonFilePolicyAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

public class FileV6_8Updater extends AbstractUpdater {
    private static final String VERSION = "6.8";

    public FileV6_8Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 转换项目文件版本
        if (project == null) {
            return;
        }
        IProjectParam projectParam = project.getProjectParam();
        // The flag is written false for every project, whatever its previous value.
        projectParam.setBoolParam("notReverseWhenLower", false);

        String reverStyle = projectParam.getStringParam("reverseRate");
        // Calling equals on the literal keeps a null parameter from throwing; null counts as not
        // RevNo, so the rate is updated.
        if (!"RevNo".equals(reverStyle)) {
            // 非RevNo方式时更新安全文明施工费默认费率
            updateAQWMSGFDefRate(project);
        }

        // 更新闽建筑[2018]10号文政策文件的基价文件设置
        updatePolicy2018_10File(project);

        // 补全补充调差子目备份缺失的子目号
        updateAddQuotaAdjust(project);
    }

    /**
     * 补充调差备份的子目若只有编码没有子目号，取定额下同编码子目的子目号补上
     * 
     * @param project
     */
    private void updateAddQuotaAdjust(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
            List<QuotaAdjust> adjList = quotaAdjustList.getAdjList();
            if (CollectionUtil.isEmpty(adjList)) {
                continue;
            }
            for (QuotaAdjust qa : adjList) {
                // Each adjustment carries expression/handler tuples; only AdjustQuotaAddHandler
                // instances hold the content backups fixed here.
                Tuples<String, IAdjustQuotaHandler> tuples = qa.getAdjExprTuples();
                if (tuples == null || tuples.isEmpty()) {
                    continue;
                }
                // The iterator is raw, so each element is cast back to the typed tuple.
                for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
                    Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
                    if (!(tuple.right() instanceof AdjustQuotaAddHandler)) {
                        continue;
                    }
                    AdjustQuotaAddHandler qaah = (AdjustQuotaAddHandler) tuple.right();
                    List<ContentMemento> mementos = qaah.getMementos();
                    if (CollectionUtil.isEmpty(mementos)) {
                        continue;
                    }
                    for (ContentMemento contentMemento : mementos) {
                        // Entries without a code cannot be matched, and entries that already have
                        // a sub-code are kept as they are.
                        if (contentMemento.getCode() == null) {
                            continue;
                        }
                        if (contentMemento.getSubCode() != null) {
                            continue;
                        }
                        // Example: a backup with code A1 and no sub-code, under a quota whose
                        // children are A1/3 then A1/5, gets sub-code 3; if no child has code A1
                        // the sub-code stays null.
                        Content ct = findContent(quota, contentMemento.getCode());
                        if (ct != null) {
                            contentMemento.setSubCode(ct.getSubCode());
                        }
                    }
                }
            }
        }
    }

    /**
     * 查找定额下对应编码的子目，未找到返回null
     * 
     * @param quota
     * @param code
     * @return
     */
    private Content findContent(Quota quota, String code) {
        // The code must be non-null because code.equals is called on it, which the caller ensures;
        // the first matching Content in child order wins.
        List<BaseItem> children = quota.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        for (BaseItem baseItem : children) {
            if (baseItem instanceof Content) {
                Content ct = (Content) baseItem;
                if (code.equals(ct.getCode())) {
                    return ct;
                }
            }
        }
        return null;
    }

    /**
     * 对闽建筑[2018]10号文政策文件设置基价文件与调整文件
     * 
     * @param project
     */
    private void updatePolicy2018_10File(Project project) {
        // Only the files from getLastPolicyFiles are examined; a missing executor or an empty list
        // ends the step.
        PolicyExecutor executor = project.getExecutor();
        if (executor == null) {
            return;
        }
        List<PolicyFile> exePolicyFiles = executor.getLastPolicyFiles();
        if (CollectionUtil.isEmpty(exePolicyFiles)) {
            return;
        }
        for (PolicyFile policyFile : exePolicyFiles) {
            String name = policyFile.getName();
            if (StringUtil.isStringEmptyOrNull(name)) {
                continue;
            }
            // This is a substring test, so any file whose name contains the document number
            // matches.
            if (!name.contains("闽建筑[2018]10号文")) {
                continue;
            }
            // The Xiamen file pair is the default; a Fujian cost quota project switches both names
            // to the Fujian pair.
            boolean isFJ = CostQuotaUtil.isFJCostQuota(project);
            String baseMonFile = "17基价(厦门).jj";
            String adjMonFile = "闽建筑[2018]10号(厦门).jj";
            if (isFJ) {
                baseMonFile = "17基价(福建).jj";
                adjMonFile = "闽建筑[2018]10号(福建).jj";
            }
            // A new adjustment object per matched file replaces whatever base price adjustment the
            // file had.
            BaseMonFilePolicyAdjust mateBasePriAdj = new BaseMonFilePolicyAdjust();
            // 设置调整文件
            mateBasePriAdj.setAdjustMonFileName(adjMonFile);
            mateBasePriAdj.setBaseMonFileName(baseMonFile);
            policyFile.setBaseMonAdjust(mateBasePriAdj);
        }
    }

    /**
     * 计算分步费用表下指定的费用项根据计算规则获取默认费率，设置该费率为默认费率
     * 
     * @param ruleList 规则列表
     * @param condset 默认条件集
     * @param stepCost 计算分步
     * @param code 对应的费用项
     */
    private void applyRuleToCostTabItem(RuleList ruleList, CondSet condset, StepCost stepCost, String code) {
        // Any missing piece ends the method silently, leaving the current default rate unchanged.
        if (stepCost == null || stepCost.getCostTab() == null || ruleList == null) {
            return;
        }
        CostTab costTab = stepCost.getCostTab();
        // The item is located by code in the cost tab, and the rule by the item's code in the rule
        // list; both lookups must succeed.
        int index = costTab.getItemIndexByCode(code);
        if (index < 0) {
            // 未找到
            return;
        }
        // The cast assumes the item found by code is a CalcCostItem.
        CalcCostItem cItem = (CalcCostItem) costTab.getItem(index);
        int idx = ruleList.indexOf(cItem.getCode());
        if (idx < 0) {
            return;
        }
        Rule rule = ruleList.getItem(idx);
        // The rule's conclusion for the condition set is a formula string, evaluated against the
        // step cost and passed through roundFloatTo with -2 before becoming the default rate; an
        // empty or null conclusion leaves the rate untouched.
        String rateStr = rule.getConclusion(condset);
        if (!StringUtil.isStringEmptyOrNull(rateStr)) {
            double rate = FuncMath.roundFloatTo(CalcObj.getCalcObjInstance().calc(rateStr, stepCost),
                    -2);
            cItem.setDefaultRate(rate);
        }
    }

    /**
     * 计算分步费用表下的安全文明施工费根据计算规则获取默认费率，设置该费率为默认费率
     *
     * @param project
     */
    private void updateAQWMSGFDefRate(Project project) {
        List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(stepCosts)) {
            return;
        }
        for (StepCost stepCost : stepCosts) {
            // Every condition of the step cost is gathered into this set, which then serves as the
            // rule's default conditions.
            CondSet condSet = new CondSet(null, null);
            stepCost.getAllCondSet(condSet);
            // Only step costs directly owned by a SpecListing have a rule list to apply.
            if (!(stepCost.getOwner() instanceof SpecListing)) {
                continue;
            }
            SpecListing spec = (SpecListing) stepCost.getOwner();
            RuleList ruleList = spec.getRuleList("StepCost");
            if (ruleList == null) {
                continue;
            }
            // 处理分项工程安文
            applyRuleToCostTabItem(ruleList, condSet, stepCost, "AQWMSGF");
        }
    }
}
