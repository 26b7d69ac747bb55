/*
 * Upgrades a loaded cost Project in place to file format 3.0. updateProject runs a fixed sequence
 * of steps. First, rules and expressions that still carry the old supervision-fee codes
 * JGTZJJ/JGTZJJQY get area-tiered rate branches and rewritten base expressions. Next come survey
 * items and the percent-calculation flags derived from material types. The old fee codes are then
 * renamed to the new ones everywhere, and listings found in the LISTING08 library are retagged.
 * The order matters: the branch and expression steps only match the old codes, so they must run
 * before fixJGTJJJ renames them. expMap is rebuilt at the start of each run and feeds
 * fixExpression.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.CostTabPolicy;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAddFee;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAddFeeBase;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAdjust;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyHandler;
import com.drametia.atom.cost.business.project.policy.FeeRateBackup;
import com.drametia.atom.cost.business.project.policy.FeeRateTypeHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Passes "3.0" to AbstractUpdater; its only mutable state is expMap, which updateProject
 * reinitialises on every call.
 */
public class FileV3_0Updater extends AbstractUpdater {
    private static final String VERSION = "3.0";
    /**
     * Each constant pair holds an old and a new code; note the OLD_ values contain a Z (JGTZJJ)
     * while the constant names do not.
     */
    private static final String OLD_JGTJJJ = "JGTZJJ";
    private static final String NEW_JGTJJJ = "JGTJJJ";
    private static final String OLD_JGTJJJQY = "JGTZJJQY";
    private static final String NEW_JGTJJJQY = "JGTJJJQY";
    /**
     * Old expression variable names are dotted (FX.HJ, GF.GFQY) and their replacements drop the
     * dot; GFQYHJ and GFHJ are the new names for the two GF entries.
     */
    private static final String OLD_FXHJ = "FX.HJ";
    private static final String NEW_FXHJ = "FXHJ";
    private static final String OLD_CSHJ = "CS.HJ";
    private static final String NEW_CSHJ = "CSHJ";
    private static final String GFQYHJ = "GF.GFQY";
    private static final String NEW_GFQYHJ = "GFQYHJ";
    private static final String GFHJ = "GF.GF";
    private static final String NEW_GFHJ = "GFHJ";

    /**
     * Old-to-new variable names, keyed by whole trimmed tokens; null until initMap runs, so
     * fixExpression must not be reached before updateProject has called initMap.
     */
    private Map<String, String> expMap;

    public FileV3_0Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // Must come first because both updateJGTJJJ and fixJGTJJJ reach fixExpression, which reads
        // expMap.
        initMap();
        // 更新监管中心及管理费
        updateJGTJJJ(project);
        // 添加或更新工程概况中的取费层次
        Survey survey = project.getSurvey();
        // isUnitCost only decides the default value when the survey item has to be created; an
        // existing item keeps its value.
        updateProjectCostType(survey, project.isUnitCost());
        // 更新项目费用定额设定
        updateCostQuotaSurvey(survey);
        // 按人材机类型更新占比计算标记
        updateNCalcPercent(project);
        // 将监管中心及管理费的旧代码改为新代码
        fixJGTJJJ(project);
        // 更新清单库的类型
        updateListingDef(project);
    }

    /**
     * Retags a listing as LISTING08 only when the service finds its code in that library; listings
     * with an empty code or no match keep their current definition.
     */
    private void updateListingDef(Project project) {
        if (project == null) {
            return;
        }

        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }

        // One service instance is created and reused for every listing query in the loop.
        IListingService listingService = ServiceFactory.createService(IListingService.class);
        for (Listing listing : listings) {
            String lstCode = listing.getCode();
            if (StringUtil.isStringEmptyOrNull(lstCode)) {
                continue;
            }

            ListingDataModel qryLstModel = listingService.queryListingDetail(IListingService.ListingDBDef.LISTING08.getListingDBDef(), lstCode);
            if (qryLstModel != null) {
                listing.setListingDef(IListingService.ListingDBDef.LISTING08.getListingDBDef());
            }
        }
    }

    //存放的是旧名和新名的匹配关系
    private void initMap() {
        // Keys must equal exact tokens produced by fixExpression; since '.' is not a delimiter
        // there, "FX.HJ" arrives as one token and matches, while "JGTZJJ" cannot accidentally
        // match inside "JGTZJJQY".
        expMap = new HashMap<>();
        expMap.put("JGTZJJ", "JGTJJJ");
        expMap.put("JGTZJJQY", "JGTJJJQY");
        expMap.put("FX.HJ", "FXHJ");
        expMap.put("CS.HJ", "CSHJ");
        expMap.put("GF.GFQY", "GFQYHJ");
        expMap.put("GF.GF", "GFHJ");
    }

    private void updateJGTJJJ(Project project) {

        // Both steps below look only for the old codes, so they act on data not yet renamed by
        // fixJGTJJJ.
        PolicyExecutor executor = project.getExecutor();

        // 更新备份费率变量(FeeRateName)中的监管中心及管理费
        updateJGTJJJByArea(project, executor);

        // 更新费用表达式中的监管中心及管理费
        updateJGTJJJExp(project, executor);

    }

    /**
     * 更新工程费用表达式中的监管中心及管理费。
     *
     * @param project
     *            工程
     * @param executor
     *            政策文件执行器
     */
    private void updateJGTJJJExp(Project project, PolicyExecutor executor) {

        // With containFJ false only the first policy name is accepted; a missing policy or a
        // policy version below 4 (for example 3) means no expression is rewritten.
        PolicyFile lastJFPolicy = getJGTJJJPolicy(executor, false);
        if (lastJFPolicy == null || lastJFPolicy.getVersion() < 4) {
            return;
        }

        ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(project);
        // The comparison is an exact string match, so a file version such as "2.6.1" or "2.5"
        // skips this step.
        String version = projectHelper.getProjectFileVersion();
        // 仅处理2.6版本的工程文件
        if (!"2.6".equals(version)) {
            return;
        }

        // 更新调整备份的费用定义
        dealCostTabBackup(executor);

        // 更新定额中监管中心及管理费的计算基数
        dealExpCostQuota(project);
    }

    /**
     * 更新定额中的监管中心及管理费。
     *
     * @param project
     *            工程
     */
    private void dealExpCostQuota(Project project) {
        // Every child of every cost tab is cast to CalcCostItem, so tabs here are expected to hold
        // only calculated cost items.
        CostQuota costQuota = project.getCostQuota();
        List<CostTab> costTabs = costQuota.getAllCostTabs();
        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }

        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }

        for (CostTab costTab : costTabs) {
            if (!costTab.hasChildren()) {
                continue;
            }

            List<BaseItem> children = costTab.getChildren();
            for (BaseItem baseItem : children) {
                CalcCostItem item = (CalcCostItem) baseItem;

                String code = item.getCode();
                // Only the two supervision-fee items have their base rewritten; e.g. a base
                // "FX.HJ+CS.HJ" becomes "FXHJ+CSHJ" through the token map.
                if (!OLD_JGTJJJ.equals(code) && !OLD_JGTJJJQY.equals(item.getCode())) {
                    continue;
                }

                Expression base = item.getBase();
                if (base == null) {
                    continue;
                }

                base.setExpr(fixExpression(base.getExpr()));
            }
        }
    }

    /**
     * Only adjustments registered for the "SpecListing" cost-table type are processed here;
     * fixJGTJJJ later also covers "GF".
     */
    private void dealCostTabBackup(PolicyExecutor executor) {
        CostTabPolicyHandler cotPolicyHandle = executor.getCostTabPolicyHandler();
        if (cotPolicyHandle != null) {
            dealCostTabPolicy(cotPolicyHandle.getAdjustsByCostTabType("SpecListing"));
        }
    }

    /**
     * Only add-fee policies whose fee code is one of the old codes have their base expression
     * touched; other policy kinds pass through unchanged.
     */
    private void dealCostTabPolicy(List<CostTabPolicyAdjust> adjusts) {
        if (CollectionUtil.isEmpty(adjusts)) {
            return;
        }

        for (CostTabPolicyAdjust adjust : adjusts) {
            List<CostTabPolicy> children = adjust.getAdjusts();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }

            for (CostTabPolicy costTabPolicy : children) {
                if (costTabPolicy instanceof CostTabPolicyAddFee) {
                    CostTabPolicyAddFee item = (CostTabPolicyAddFee) costTabPolicy;

                    String code = item.getFeeCode();
                    if (!OLD_JGTJJJ.equals(code) && !OLD_JGTJJJQY.equals(code)) {
                        continue;
                    }

                    String baseExpr = item.getBaseExpr();
                    // These are literal substring replacements that require a trailing '+', unlike
                    // the token lookup in fixExpression, and they do not cover GF.GF.
                    baseExpr = baseExpr.replace("FX.HJ+", "FXHJ+");
                    baseExpr = baseExpr.replace("CS.HJ+", "CSHJ+");
                    baseExpr = baseExpr.replace("GF.GFQY+", "GFQYHJ+");
                    item.setBaseExpr(baseExpr);
                }
            }
        }
    }

    /**
     * 更新备份费率变量(FeeRateName)中的监管中心及管理费。
     * <p>
     * 备份费率变量(FeeRateName)中的监管中心及管理费按地区分段取费
     *
     * @param project
     *            工程
     * @param executor
     *            政策文件执行器
     */
    private void updateJGTJJJByArea(Project project, PolicyExecutor executor) {

        // 更新工程中的备份费率
        dealFeeRateBackup(executor);

        // 更新部件和分部工程的收费标准
        dealUnitNSpecRule(project);

        // 更新定额中的监管中心及管理费
        dealAreaCostQuota(project);
    }

    /**
     * 更新部件和分部工程中的费率取费标准。
     *
     * @param project
     *            工程
     */
    private void dealUnitNSpecRule(Project project) {
        // Mirrors fixUnitNSpecRule: unit-level rate rules first, then the unit's own spec
        // listings, each through dealAreaRule.
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }

        for (UnitProject unitProject : unitProjects) {

            List<RuleList> rateRules = unitProject.getRateRules();
            if (CollectionUtil.isEmpty(rateRules)) {
                continue;
            }

            for (RuleList ruleList : rateRules) {
                dealAreaRule(ruleList.getItems());
            }

            // Reached only for units whose rate-rule list is non-empty, because the continue above
            // skips the rest of the iteration.
            dealSpeclistingRule(unitProject);
        }
    }

    private void dealSpeclistingRule(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }

        for (SpecListing specListing : speclistings) {
            // Spec listings without their own condition set are skipped, so only listings that
            // hold independent rate rules get branches.
            if (!specListing.hasOwnCondSet()) {
                continue;
            }

            List<RuleList> rateRules = specListing.getRateRules();
            if (CollectionUtil.isEmpty(rateRules)) {
                continue;
            }

            for (RuleList ruleList : rateRules) {
                dealAreaRule(ruleList.getItems());
            }
        }
    }

    /**
     * 获取当前的加监管中心及管理费的政策文件。
     *
     * @param executor
     *            政策文件执行器
     * @param containFJ
     *            是否包含闽建筑[2012]36号文
     * @return 政策文件
     */
    private PolicyFile getJGTJJJPolicy(PolicyExecutor executor, boolean containFJ) {
        // Returns the first policy in list order whose name matches; hasPolicy is recomputed for
        // each file, and null means an empty list or no match.
        List<PolicyFile> policyFiles = executor.getLastPolicyFiles();
        if (CollectionUtil.isEmpty(policyFiles)) {
            return null;
        }

        boolean hasPolicy = false;
        for (PolicyFile policyFile : policyFiles) {
            hasPolicy = "厦建筑[2012]152号文".equals(policyFile.getName());
            if (containFJ) {
                hasPolicy =
                        "厦建筑[2012]152号文".equals(policyFile.getName())
                                || "闽建筑[2012]36号文".equals(policyFile.getName());
            }
            if (hasPolicy) {
                return policyFile;
            }
        }

        return null;
    }

    /**
     * Applies dealAreaRule to every rate-rule list of the project's cost quota.
     */
    private void dealAreaCostQuota(Project project) {
        CostQuota costQuota = project.getCostQuota();
        List<RuleList> rateRules = costQuota.getAllRateRules();
        if (CollectionUtil.isEmpty(rateRules)) {
            return;
        }

        for (RuleList ruleList : rateRules) {
            dealAreaRule(ruleList.getItems());
        }
    }

    /**
     * Depth-first over the rule tree; matched rules still recurse into their children, so nested
     * rules with an old code also gain branches.
     */
    private void dealAreaRule(List<Rule> rules) {
        if (CollectionUtil.isEmpty(rules)) {
            return;
        }

        for (Rule rule : rules) {
            if (OLD_JGTJJJ.equals(rule.getCode())) {
                addBranch(rule);

            } else if (OLD_JGTJJJQY.equals(rule.getCode())) {
                addBranch(rule);
            }

            dealAreaRule(rule.getItems());
        }
    }

    /**
     * Looks up the two old codes as keys in each backup's new-rule map; a missing key yields null,
     * which addBranch ignores.
     */
    private void dealFeeRateBackup(PolicyExecutor executor) {
        FeeRateTypeHandler feeRateHandle = executor.getFeeRateTypeHandle();
        if (feeRateHandle == null) {
            return;
        }

        List<FeeRateBackup> backups = feeRateHandle.getBackups();
        if (CollectionUtil.isEmpty(backups)) {
            return;
        }

        for (FeeRateBackup feeRateBackup : backups) {
            Map<String, Rule> newRuleMap = feeRateBackup.getNewRuleMap();
            addBranch(newRuleMap.get("JGTZJJ"));
            addBranch(newRuleMap.get("JGTZJJQY"));
        }
    }

    /**
     * Adds six branches on the "地市" condition: five named areas get 0.3 and the "ELSE" branch gets
     * 0.2; null rules are ignored so map lookups may miss.
     */
    private void addBranch(Rule rule) {
        if (rule == null) {
            return;
        }

        addAreaBranch(rule, "莆田", "0.3");
        addAreaBranch(rule, "龙岩", "0.3");
        addAreaBranch(rule, "三明", "0.3");
        addAreaBranch(rule, "南平", "0.3");
        addAreaBranch(rule, "宁德", "0.3");
        addAreaBranch(rule, "ELSE", "0.2");
    }

    /**
     * The current value and the default value are set to the same string on each new branch.
     */
    private void addAreaBranch(Rule rule, String area, String value) {
        Rule addBranch = rule.addBranch("地市", area);
        addBranch.setValue(value);
        addBranch.setDefValue(value);
    }

    /**
     * Renames the old codes in this order: cost-table adjustments, unit and spec rules,
     * spec-listing cost tabs, cost-quota cost tabs, then cost-quota rate rules.
     */
    private void fixJGTJJJ(Project project) {
        PolicyExecutor executor = project.getExecutor();

        // 修复调整系数设定
        CostTabPolicyHandler cotPolicyHandle = executor.getCostTabPolicyHandler();
        if (cotPolicyHandle != null) {
            // Unlike dealCostTabBackup, both the "SpecListing" and "GF" adjustment lists are
            // renamed.
            fixCostTabPolicyAdjusts(cotPolicyHandle.getAdjustsByCostTabType("SpecListing"));
            fixCostTabPolicyAdjusts(cotPolicyHandle.getAdjustsByCostTabType("GF"));
        }

        // 更新部件和其中的分部工程的收费标准
        fixUnitNSpecRule(project);

        // 修复分部工程中的费用项
        List<BaseItem> specListings = project.getChildItemByClass(new Class[]{SpecListing.class});
        fixSpecListings(specListings);

        // 修复施工费率和定额中的费用项
        CostQuota costQuota = project.getCostQuota();
        // A missing cost quota ends the pass here, leaving quota cost tabs and rate rules
        // untouched while earlier steps have already run.
        if (costQuota == null) {
            return;
        }

        List<CostTab> costTabs = costQuota.getAllCostTabs();
        fixCostTabs(costTabs);

        // 修复收费标准
        List<RuleList> rateRules = costQuota.getAllRateRules();
        if (CollectionUtil.isEmpty(rateRules)) {
            return;
        }

        for (RuleList ruleList : rateRules) {
            fixRule(ruleList.getItems());
        }
    }

    /**
     * Same traversal as dealUnitNSpecRule, but renames codes through fixRule instead of adding
     * branches.
     */
    private void fixUnitNSpecRule(Project project) {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }

        for (UnitProject unitProject : unitProjects) {

            List<RuleList> rateRules = unitProject.getRateRules();
            if (CollectionUtil.isEmpty(rateRules)) {
                continue;
            }

            for (RuleList ruleList : rateRules) {
                fixRule(ruleList.getItems());
            }

            // Runs only for units whose rate-rule list is non-empty, because of the continue
            // above.
            fixSpeclistingRule(unitProject);
        }
    }

    private void fixSpeclistingRule(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }

        for (SpecListing specListing : speclistings) {
            // Spec listings without their own condition set are skipped here too.
            if (!specListing.hasOwnCondSet()) {
                continue;
            }

            List<RuleList> rateRules = specListing.getRateRules();
            if (CollectionUtil.isEmpty(rateRules)) {
                continue;
            }

            for (RuleList ruleList : rateRules) {
                fixRule(ruleList.getItems());
            }
        }
    }

    /**
     * 修复分部工程的费用表和措施费用表中的费用项。
     *
     * @param specListings
     *            分部工程的列表
     */
    private void fixSpecListings(List<BaseItem> specListings) {

        if (CollectionUtil.isEmpty(specListings)) {
            return;
        }

        for (BaseItem baseItem : specListings) {
            // The list comes from getChildItemByClass with SpecListing as the class, and the cast
            // relies on that.
            SpecListing specListing = (SpecListing) baseItem;

            // Gathers the spec listing's own cost tabs and its step-cost tab so that one
            // fixCostTabs pass handles both.
            List<CostTab> allCostTabs = new ArrayList<CostTab>();

            // 分部工程的费用表
            List<CostTab> costTabList = specListing.getCostTabList();
            if (!CollectionUtil.isEmpty(costTabList)) {
                allCostTabs.addAll(costTabList);
            }

            // The "CS" object is used only when it is a StepCost with a cost tab; any other result
            // adds nothing.
            IScript stepCost = specListing.getObjectByName("CS");
            if (stepCost instanceof StepCost) {
                CostTab costTab = ((StepCost) stepCost).getCostTab();
                if (costTab != null) {
                    allCostTabs.add(costTab);
                }
            }

            fixCostTabs(allCostTabs);
        }
    }

    /**
     * 修复调整系数设定。
     *
     * @param adjusts
     *            更新备份的费用定义列表
     */
    private void fixCostTabPolicyAdjusts(List<CostTabPolicyAdjust> adjusts) {
        // Add-fee entries have their fee code renamed; add-fee-base entries change only when
        // addExpr is exactly "+JGTZJJ" or "+JGTZJJQY", so "+JGTZJJ+X" stays as is.
        if (CollectionUtil.isEmpty(adjusts)) {
            return;
        }

        for (CostTabPolicyAdjust adjust : adjusts) {
            List<CostTabPolicy> children = adjust.getAdjusts();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }

            for (CostTabPolicy costTabPolicy : children) {
                if (costTabPolicy instanceof CostTabPolicyAddFee) {
                    CostTabPolicyAddFee item = (CostTabPolicyAddFee) costTabPolicy;

                    String code = item.getFeeCode();
                    if (OLD_JGTJJJ.equals(code)) {
                        item.setFeeCode(NEW_JGTJJJ);

                    } else if (OLD_JGTJJJQY.equals(code)) {
                        item.setFeeCode(NEW_JGTJJJQY);
                    }
                }

                else if (costTabPolicy instanceof CostTabPolicyAddFeeBase) {
                    CostTabPolicyAddFeeBase item = (CostTabPolicyAddFeeBase) costTabPolicy;

                    String addExpr = item.getAddExpr();
                    if (("+" + OLD_JGTJJJ).equals(addExpr)) {
                        item.setAddExpr("+" + NEW_JGTJJJ);

                    } else if (("+" + OLD_JGTJJJQY).equals(addExpr)) {
                        item.setAddExpr("+" + NEW_JGTJJJQY);
                    }
                }
            }
        }
    }

    /**
     * 修复收费标准中的费用代码。
     *
     * @param items
     *            收费标准明细列表
     */
    private void fixRule(List<Rule> items) {
        // Renames codes recursively through the whole rule tree, visiting children whether or not
        // the parent matched.
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        for (Rule rule : items) {
            if (OLD_JGTJJJ.equals(rule.getCode())) {
                rule.setCode(NEW_JGTJJJ);

            } else if (OLD_JGTJJJQY.equals(rule.getCode())) {
                rule.setCode(NEW_JGTJJJQY);
            }
            fixRule(rule.getItems());
        }
    }

    /**
     * 修复工程表达式中的变量名。
     *
     * @param costTabs
     *            费用树
     */
    private void fixCostTabs(List<CostTab> costTabs) {
        // For each calculated item it performs three independent steps: rename the item code,
        // rewrite the base expression, and rewrite the audit base expression.
        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }

        for (CostTab costTab : costTabs) {
            if (!costTab.hasChildren()) {
                continue;
            }

            List<BaseItem> children = costTab.getChildren();
            for (BaseItem baseItem : children) {
                CalcCostItem item = (CalcCostItem) baseItem;

                String code = item.getCode();
                if (OLD_JGTJJJ.equals(code)) {
                    // The code is written through reflection instead of a setter; see
                    // setCalcCostCode.
                    setCalcCostCode(item, NEW_JGTJJJ);

                } else if (OLD_JGTJJJQY.equals(item.getCode())) {
                    setCalcCostCode(item, NEW_JGTJJJQY);
                }

                Expression base = item.getBase();
                if (base != null && !StringUtil.isStringEmptyOrNull(base.getExpr())) {
                    String expr = base.getExpr();
                    // "JGTZJJ" is a substring of "JGTZJJQY", so the first test already covers
                    // both; expressions holding only dotted names like FX.HJ are not rewritten
                    // here.
                    if (expr.contains(OLD_JGTJJJ) || expr.contains(OLD_JGTJJJQY)) {
                        base.setExpr(fixExpression(expr));
                    }
                }

                IAudit audit = item.getAudit();
                if (audit instanceof NormalCalcCostItemAudit) {
                    NormalCalcCostItemAudit itemAudit = (NormalCalcCostItemAudit) audit;

                    String auditBaseExpr = itemAudit.getAuditBaseExpr();
                    if (StringUtil.isStringEmptyOrNull(auditBaseExpr)) {
                        // Because the audit step is last in the loop body, this continue only
                        // skips the audit rewrite for the current item.
                        continue;
                    }

                    if (!auditBaseExpr.contains(OLD_JGTJJJ)
                            && !auditBaseExpr.contains(OLD_JGTJJJQY)) {
                        continue;
                    }

                    itemAudit.setAuditBaseExpr(fixExpression(auditBaseExpr));
                }
            }
        }
    }

    /**
     * The field is looked up on CostItem because getDeclaredField does not search superclasses; if
     * the lookup or the write fails, the stack trace is printed and the code stays unchanged.
     */
    private void setCalcCostCode(CalcCostItem item, String newCode) {
        Field field = getField(CostItem.class, "code");
        if (field == null) return;

        try {
            field.set(item, newCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on operators and parentheses, keeping the delimiters as tokens, and replaces only
     * whole tokens found in expMap. For example "FX.HJ + CS.HJ*0.3" becomes "FXHJ+CSHJ*0.3";
     * whitespace is removed because each token is trimmed.
     */
    private String fixExpression(String expr) {
        if (StringUtil.isStringEmptyOrNull(expr)) {
            return expr;
        }

        StringTokenizer tokenizer = new StringTokenizer(expr, "+-*/×÷^(),", true);
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken().trim();
            String exp = expMap.get(str);
            // A token that trims to "" also passes this check, since every string contains the
            // empty string, so it adds nothing to the output.
            if ("+-*/×÷^(),".contains(str)) {
                builder.append(str);
            } else if (exp != null) {
                builder.append(exp);
            } else {
                builder.append(str);
            }
        }
        return builder.toString();
    }

    /*
     * 按人材机类型更新定额含量、备忘和调整规则中的占比计算标记
     */
    private void updateNCalcPercent(Project project) {
        // Updates contents, mementos and adjustment expressions for each quota first, and only
        // then changes CZ materials to CS. The earlier steps read material types and treat CZ as
        // excluded from percent calculation, so running doMaterialRCJ first would change their
        // outcome.
        Class<?>[] types = {Quota.class};
        List<BaseItem> doItems = project.getChildItemByClass(types, types);
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(doItems, Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }

        for (Quota quota : quotas) {
            doQuotaContent(quota);
            doQuotaMemento(quota);
            doQuotaAdjust(quota);
        }

        doMaterialRCJ(project);
    }

    /*
     * 处理定额的非标准调整规则
     */
    private void doQuotaAdjust(Quota quota) {
        // Standard adjustments are skipped; each non-standard adjustment has its expression tuples
        // rebuilt.
        if (quota == null) {
            return;
        }

        if (!quota.hasAdjusts()) {
            return;
        }

        QuotaAdjustList adjustList = quota.getQuotaAdjustList();
        List<QuotaAdjust> adjList = adjustList.getAdjList();
        for (QuotaAdjust quotaAdjust : adjList) {
            if (quotaAdjust.isStdAdjust()) {
                continue;
            }
            doExprTuples(quota, quotaAdjust);
        }

    }

    /*
     * 处理调整规则中的各个表达式
     */
    private void doExprTuples(Quota quota, QuotaAdjust quotaAdjust) {
        // Rebuilds the tuple list in order. Add-handler tuples keep their handler after their
        // mementos are updated. Non-bracket expressions are kept with a null handler. Bracket
        // expressions are handled as add-material (no '|') or replace-material ('|'), which may
        // append a percent expression after the original.
        Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
        if (adjExprTuples == null || adjExprTuples.isEmpty()) {
            return;
        }
        Tuples<String, IAdjustQuotaHandler> newExprTuples = new Tuples<>();
        for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
            IAdjustQuotaHandler adjHandler = tuple.right();
            String expr = tuple.left();
            if (adjHandler instanceof AdjustQuotaAddHandler) {
                // 更新配比关系中的人材机
                AdjustQuotaAddHandler addHandler = (AdjustQuotaAddHandler) adjHandler;
                List<ContentMemento> mementos = addHandler.getMementos();
                doMemento(mementos);
                newExprTuples.add(expr, addHandler);
                continue;
            }

            // Any expression not starting with '[' is kept as is, and its handler is replaced by
            // null.
            if (!isAddOrReplaceAdj(expr)) {
                newExprTuples.add(expr, null);
                continue;
            }

            if (expr.indexOf("|") < 0) {
                doAddMateAdjust(quota, expr, newExprTuples);
            } else {
                // 处理换算调整的
                doReplaceMateAdjust(quota, expr, newExprTuples);
            }
        }
        // 重新设置调整规则表达式
        resetQuotaAdjExpr(quotaAdjust, newExprTuples);
    }

    /*
     * 重新设置定额调整规则的调整变量和表达式
     */
    private void resetQuotaAdjExpr(QuotaAdjust quotaAdjust, Tuples<String, IAdjustQuotaHandler> newExprTuples) {
        // Keeps the tuples and the flat expression consistent; e.g. tuple expressions "[A_1]+0.5"
        // and "P" give adjExpr "[A_1]+0.5;P".
        quotaAdjust.setAdjExprTuples(newExprTuples);
        List<String> exprs = new ArrayList<>();
        for (Tuple<String, IAdjustQuotaHandler> tuple : newExprTuples) {
            exprs.add(tuple.left());
        }
        String expr = StringUtil.join(exprs, ";");
        quotaAdjust.setAdjExpr(expr);
    }

    /*
     * 处理换算调整规则, 按 "|" 后的新材机添加占比表达式
     */
    private void doReplaceMateAdjust(Quota quota, String expr, Tuples<String, IAdjustQuotaHandler> newExprTuples) {
        // The original expression is kept first. Text after the last ']' is cut off, then the part
        // between "|[" and the closing ']' is taken; e.g. "[A_1]|[B_2]*1.1" becomes "[A_1]|[B_2]"
        // and yields "B_2".
        newExprTuples.add(expr, null);

        // 截取到最后一个右中括号为止
        int index = expr.lastIndexOf(']');
        if (index < expr.length() - 1) {
            expr = expr.substring(0, index + 1);
        }

        String newCode = expr.substring(expr.indexOf("|") + 2, expr.length() - 1);
        doAddOrReplaceAds(quota, newExprTuples, newCode);
    }

    /*
     * 处理新的换算和加材机调整
     */
    private void doAddOrReplaceAds(Quota quota, Tuples<String, IAdjustQuotaHandler> newExprTuples, String newCode) {
        // 格式为 code_subCode
        String newSubCode = null;
        // Splits at the first '_': "B_2" gives code "B" and sub-code "2", and "B_2_3" gives "B"
        // and "2_3"; a code without '_' adds nothing.
        int index_subCode = newCode.indexOf("_");
        if (index_subCode >= 0) {
            newSubCode = newCode.substring(index_subCode + 1, newCode.length());
            newCode = newCode.substring(0, index_subCode);
        }
        if (newSubCode == null) {
            return;
        }

        // Null when the quota's root is not a Project or the material list has no such code and
        // sub-code, in which case no percent expression is added.
        Material material = getMaterial(quota, newCode, newSubCode);
        if (material == null) {
            return;
        }

        addCalcPercentExpr(newExprTuples, material);
    }

    /**
     * Keeps the original expression and reads the single character right after the first ']'. e.g.
     * "[C_5]+0.2" gives op "+" and code "C_5"; "[C_5]*1.1" adds nothing.
     */
    private void doAddMateAdjust(Quota quota, String expr, Tuples<String, IAdjustQuotaHandler> newExprTuples) {
        newExprTuples.add(expr, null);
        int rightBracketPos = expr.indexOf(']');
        String op = expr.substring(rightBracketPos + 1, rightBracketPos + 2);
        if ("+".equals(op)) {
            // 运算符为加法时, 检查所加材机的类型
            String materialCode = expr.substring(expr.indexOf('[') + 1, rightBracketPos);
            doAddOrReplaceAds(quota, newExprTuples, materialCode);
        }
    }

    /*
     * 为Z、CZ类型的材机添加占比计算表达式
     */
    private void addCalcPercentExpr(Tuples<String, IAdjustQuotaHandler> newExprTuples, Material material) {
        // Only Z and CZ materials get an extra percent expression, appended with a null handler;
        // this runs before doMaterialRCJ, so CZ is still visible.
        String rcjType = material.getRCJType();
        if (!"Z".equals(rcjType) && !"CZ".equals(rcjType)) {
            return;
        }
        AdjExprGenUtil genUtil = new AdjExprGenUtil();
        String calcPercentExpr = genUtil.genCalcPercentExpr(QuotaAdjustDealer.getAdjustMateriaNo(material.getCode(), material.getSubCode()), false);
        newExprTuples.add(calcPercentExpr, null);
    }

    private Material getMaterial(Quota quota, String materialCode, String subCode) {
        IBaseItem root = quota.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            MaterialList mList = project.getMaterialList();
            return mList.searchMaterial(materialCode, subCode);
        }
        return null;
    }

    private boolean isAddOrReplaceAdj(String expr) {
        char charAt = expr.charAt(0);
        if (charAt == '[') {
            return true;
        }
        return false;
    }

    /*
     * 把工程材机中CZ类型的RCJType改为CS
     */
    private void doMaterialRCJ(Project project) {
        // Converts every CZ material in the project material list to CS; a null or empty list
        // leaves the project unchanged.
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        List<Material> materials = TypeCastUtil.filterAndCastToType(materialList.getChildren(), Material.class);
        if (CollectionUtil.isEmpty(materials)) {
            return;
        }
        doMaterialRCJ(materials);
    }

    private void doMaterialRCJ(List<Material> materials) {
        for (Material material : materials) {
            if ("CZ".equals(material.getRCJType())) {
                setMateRCJType(material, "CS");
            }
        }
    }

    private void setMateRCJType(Material material, String newRCJ) {
        // Writes the RCJType field of Material directly through reflection; a failed lookup or
        // write prints the trace and keeps the old type.
        Field field = getField(Material.class, "RCJType");
        if (field == null) return;
        try {
            field.set(material, newRCJ);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getDeclaredField finds only fields declared in the given class itself; setAccessible allows
     * writing a private field, and null is returned after printing any failure.
     */
    private Field getField(Class<?> classType, String name) {
        Field field = null;
        try {
            field = classType.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void doQuotaMemento(Quota quota) {
        if (quota == null) {
            return;
        }

        if (!quota.hasMemento()) {
            return;
        }

        List<ContentMemento> mementoList = quota.getContentMementoList();
        doMemento(mementoList);
    }

    /**
     * The flag is computed from the old type before CZ is changed to CS, so a CZ memento ends with
     * calcPercent false and type CS.
     */
    private void doMemento(List<ContentMemento> mementoList) {

        if (CollectionUtil.isEmpty(mementoList)) {
            return;
        }

        for (ContentMemento memento : mementoList) {
            memento.setCalcPercent(isCalcPercent(memento.getRcjType()));
            if ("CZ".equals(memento.getRcjType())) {
                memento.setRcjType("CS");
            }
        }
    }

    /*
     * 按材机类型设置定额含量的占比计算标记
     */
    private void doQuotaContent(Quota quota) {
        if (quota == null) {
            return;
        }

        // Contents without a material are skipped; the flag is false only when the material type
        // is Z or CZ.
        List<Content> contents = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
        for (Content content : contents) {
            Material material = content.getMaterial();
            if (material == null) {
                continue;
            }

            content.setCalcPercent(isCalcPercent(material.getRCJType()));
        }
    }

    /**
     * True for every other type, including null, because equals is called on the constant strings.
     */
    private boolean isCalcPercent(String rcjType) {
        return !"Z".equals(rcjType) && !"CZ".equals(rcjType);
    }

    /**
     * 设置项目费用定额设定为编辑状态。
     *
     * @param survey
     *            工程概况
     */
    private void updateCostQuotaSurvey(Survey survey) {
        // Makes the "费用定额" item an editable option; if the survey has no such item, nothing
        // changes.
        SurveyItem surveyItem = survey.getItemByName("费用定额");
        if (surveyItem == null) {
            return;
        }

        surveyItem.setClassType(SurveyItem.ClassType.OPTION);
        surveyItem.setReadOnly(false);
    }

    /**
     * 设置工程概况中的取费层次项, 不存在时在计价方式处添加。
     *
     * @param survey
     *            工程概况
     * @param isUnitCost 是否单位工程取费
     */
    private void updateProjectCostType(Survey survey, boolean isUnitCost) {
        // An existing item is only made an editable option and its value is kept; a new item is
        // created only when none exists.
        SurveyItem surveyItem = survey.getItemByName("取费层次");
        if (surveyItem != null) {
            surveyItem.setClassType(SurveyItem.ClassType.OPTION);
            surveyItem.setReadOnly(false);
            return;
        }

        int index = survey.indexOf("计价方式");
        SurveyItem item = new SurveyItem();
        item.setName("取费层次");
        item.setLevel(2);
        // The checked exceptions from setValue are caught and ignored, so the item is still added
        // even if the value could not be set.
        try {
            item.setValue(isUnitCost ? "单位工程取费" : "分部工程取费");
        } catch (NumberFormatException e) {
        } catch (ParseException e) {
        }
        item.setClassType(SurveyItem.ClassType.OPTION);
        item.setUnit("");
        item.setReadOnly(false);
        item.setVisible(true);
        item.setSystem(true);
        item.setAddToSummary(false);
        item.setCatalogue(127);

        // The new item goes in at the position that indexOf returned for the "计价方式" item.
        survey.add(index, item);
    }
}
