/*
 * Pushes fee-rate values from a BatchSetFeeRateModel into a Project's rate rules and related
 * tables. An entry point first copies the model's flags and its options with non-null values into
 * instance fields. It then walks the cost quota's rule lists, the unit projects and the spec
 * listings, writing each matched rule's value, rebuilding that item's rate table and sending down
 * and up calculation notices. After that it applies cost-tab templates and, when enabled, quota
 * rates, and it mirrors every written value by rule name into the project's fee-rate map. Separate
 * public methods recompute the AQWMSGF rate from a survey area and the SDGCF rate from a project
 * parameter.
 */
package com.drametia.mole.feerate.service;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量设置费率实现，支持单个费率设置、批量设置及按百分比换算。
 */
public class BatchSetFeeRateServiceImpl implements IBatchSetFeeRateService {
    /**
     * 是否按百分比换算。
     */
    protected boolean isCalculateByPercent = false;

    /**
     * 是否按默认值计取（否则按当前值计取）。
     */
    protected boolean countByDefault;

    /**
     * 是否保留人工调整过的费率。
     */
    protected boolean remainUserRate = false;

    /**
     * 是否只批量设置单个费率
     */
    protected boolean isSetFeeAlone;

    /**
     * 要设置的项目对象
     */
    protected Project project;

    /**
     * 所有费率参数
     */
    protected List<FeeRateDictOption> optionsFromModel;

    /**
     * When true, both batchSetFeeRate entry points end by pushing rates onto the Quota items of
     * the project or of the given cost item. Only the three-argument constructor can set it.
     */
    private boolean dealOwnerQuota = false;

    /**
     * 
     * 设置费率时取费模板的构造函数
     * 
     * @param project
     *                     项目
     * @param remainUserRate
     *                     保留人工调整项
     */
    public BatchSetFeeRateServiceImpl(Project project, boolean remainUserRate) {
        // The model-driven fields stay at their defaults here; each entry point overwrites them
        // through setFieldsFromModel, so an instance keeps the flags of its last run.
        this.project = project;
        this.remainUserRate = remainUserRate;
    }

    /**
     * Same as the two-argument constructor, and it also switches on the final quota pass.
     */
    public BatchSetFeeRateServiceImpl(Project project, boolean remainUserRate, boolean dealOwnerQuota) {
        this.project = project;
        this.remainUserRate = remainUserRate;
        this.dealOwnerQuota = dealOwnerQuota;
    }

    /**
     * 批量设置费率入口
     */
    public void batchSetFeeRate(BatchSetFeeRateModel batchSetFeeRateModel) {
        // 检查是否有输入值
        if (!check(batchSetFeeRateModel))
            return;

        // 设置每次计算的共有的值
        setFieldsFromModel(batchSetFeeRateModel);

        // 定额库费率
        setRateForCostQuota();

        // 单位工程
        setRateForAllUnitProject();

        // 专业工程
        setRateForAllSpecListing();

        // 应用取费模板
        applyCostTabtemplate();

        // The quota pass runs last, after unit, spec and template rates are settled, so the quotas
        // receive the updated values.
        if (dealOwnerQuota) {
            applyRateForQuota();
        }
    }

    /**
     * Covers every Quota under the whole project; the overload below limits the same work to one
     * cost item's subtree.
     */
    private void applyRateForQuota() {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        CostQuota costQuota = project.getCostQuota();
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            RateApplyDealer.getRateApply().applyQuota(costQuota, quota, this.remainUserRate);
        }
    }

    /**
     * 对cost item 做定额应用 
     */
    public void applyRateForQuota(CostItem costItem) {
        // Each quota is handed to RateApplyDealer together with the project's cost quota and the
        // remainUserRate flag.
        List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
        CostQuota costQuota = project.getCostQuota();
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            RateApplyDealer.getRateApply().applyQuota(costQuota, quota, this.remainUserRate);
        }
    }

    // 参数效验,返回true 或 false
    protected boolean check(BatchSetFeeRateModel batchSetFeeRateModel) {

        // 若没有输入值或 缺项目上下文，不予以计算
        if (batchSetFeeRateModel == null || project == null)
            return false;
        else
            return true;
    }

    // 设置全局字段
    protected void setFieldsFromModel(BatchSetFeeRateModel batchSetFeeRateModel) {
        // These flags, and the option list below, are read later by settingRuleList, calculting
        // and caculatingByPercent, so they must be set before any rule is visited.
        this.countByDefault = batchSetFeeRateModel.isCountByDefault();
        this.isSetFeeAlone = batchSetFeeRateModel.isSetFeeAlone();
        this.isCalculateByPercent = batchSetFeeRateModel.isCalculateByPercent();
        optionsFromModel = getOptionSFromModel(batchSetFeeRateModel);
    }

    /**
     * 去空处理数据
     * 
     * @param batchSetFeeRateModel
     * @return
     */
    private List<FeeRateDictOption> getOptionSFromModel(BatchSetFeeRateModel batchSetFeeRateModel) {
        // Returns null rather than an empty list when the model has no items. Options whose value
        // is null are dropped, so they can never overwrite a rule.
        List<FeeRateDictOption> options = new ArrayList<FeeRateDictOption>();
        if (CollectionUtil.isEmpty(batchSetFeeRateModel.getItems())) {
            return null;
        }
        for (FeeRateDictOption option : batchSetFeeRateModel.getItems()) {
            if (option.getValue() == null) {
                continue;
            }
            options.add(option);
        }
        return options;
    }

    // 设置costquota对象的费率
    private void setRateForCostQuota() {
        // Cost-quota rule lists are handled before any unit project, and unlike unit and spec
        // items no rate table is rebuilt and no notice is sent for them here.
        CostQuota costQuota = project.getCostQuota();
        List<RuleList> rateRules = costQuota.getAllRateRules();
        for (RuleList ruleList : rateRules) {
            this.settingRuleList(ruleList);
        }
    }

    // 设置单位工程的费率
    private void setRateForAllUnitProject() {
        // Null entries are skipped, and every remaining entry is assumed to be a UnitProject
        // because it was fetched by that class.
        List<BaseItem> unitProjectItems = project.getChildItemByClass(UnitProject.class);
        for (BaseItem baseItem : unitProjectItems) {
            if (baseItem == null)
                continue;
            UnitProject unitProject = (UnitProject) baseItem;
            setFeeRateForOneUnitProject(unitProject);
        }
    }

    /**
     * 对单位工程和专业工程分部分项应用取费模板
     */
    private void applyCostTabtemplate() {
        // The template is applied to every unit project and every spec listing under it, even spec
        // listings that have no rate rules; setRateForCostItem only applies templates to spec
        // listings that have rules.
        List<BaseItem> unitProjectItems = project.getChildItemByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjectItems)) {
            return;
        }
        // 单位工程
        for (BaseItem baseItem : unitProjectItems) {
            UnitProject unit = (UnitProject) baseItem;
            RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unit, unit.getCostTabTemplate(), this.remainUserRate);
            // 专业工程
            List<BaseItem> specListing = unit.getChildItemByClass(SpecListing.class);
            if (CollectionUtil.isEmpty(specListing)) {
                continue;
            }
            for (BaseItem sbi : specListing) {
                SpecListing spec = (SpecListing) sbi;
                RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), spec, spec.getCostTabTemplate(), this.remainUserRate);
            }
        }
    }

    // 设置专业工程的费率
    private void setRateForAllSpecListing() {
        // Spec listings without rate rules are skipped entirely: no rule writes, no table rebuild
        // and no notices.
        List<BaseItem> specListingItems = project.getChildItemByClass(SpecListing.class);
        for (BaseItem baseItem : specListingItems) {
            if (baseItem == null)
                continue;
            SpecListing specListing = (SpecListing) baseItem;
            if (specListing.hasRateRules())
                setFeeRateForOneSpecListing(specListing);
        }
    }

    /**
     * 设置单个单位工程的费率
     * 
     * @param unitProject
     *                           单位工程
     */
    private void setFeeRateForOneUnitProject(UnitProject unitProject) {
        // Rules are written first, and the rate table is then replaced by an empty LevelRateTable
        // before applyRates, so the table is rebuilt from the new rule values rather than patched.
        List<RuleList> rateRules = unitProject.getRateRules();
        for (RuleList ruleList : rateRules) {
            this.settingRuleList(ruleList);
        }

        // 更新费率表
        unitProject.setRateTable(new LevelRateTable());
        FeeRateService.applyRates(unitProject, this.remainUserRate);

        // 向下、向上发送计算通知
        unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
        // The down notice is sent before the up notice.
        unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
    }

    /**
     * 设置单个专业工程的费率
     * 
     * @param specListing
     */
    private void setFeeRateForOneSpecListing(SpecListing specListing) {
        // Mirrors setFeeRateForOneUnitProject step for step for a spec listing.
        List<RuleList> rateRules = specListing.getRateRules();
        for (RuleList ruleList : rateRules) {
            this.settingRuleList(ruleList);
        }
        specListing.setRateTable(new LevelRateTable());
        FeeRateService.applyRates(specListing, this.remainUserRate);
        specListing.calcNotify(specListing, IMessage.MsgType.DOWNMSG_TYPE);
        specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
    }

    /**
     * In single-rate mode only one rule, found by feeAloneCode or "FXF", is touched. Otherwise
     * every top-level rule is walked down to its leaves.
     */
    private void settingRuleList(RuleList ruleList) {
        if (ruleList == null)
            return;
        if (isSetFeeAlone) {
            this.settingFeeRateAlone(ruleList);
            return;
        }
        List<Rule> rules = this.getChildren(ruleList);
        if (rules == null || rules.isEmpty()) {
            return;
        }
        for (Rule element : rules) {
            // The top-level rule's code travels down unchanged, so its leaves are matched by their
            // ancestor's code and not their own. For example, a rule coded X with two leaves
            // writes option X's value into both.
            settingRuleWithIterative(element, element.getCode());
        }
    }

    // 采用递归方式查找叶子规则
    protected void settingRuleWithIterative(Rule rule, String code) {
        // With no usable options nothing is written, which covers the null list that
        // getOptionSFromModel returns for an empty model.
        if (rule == null || optionsFromModel == null || optionsFromModel.isEmpty()) {
            return;
        }
        // 不是叶子结点
        List<Rule> rules = rule.getItems();
        if (!CollectionUtil.isEmpty(rules)) {
            for (Rule element : rules) {
                settingRuleWithIterative(element, code);
            }
            return;
        }
        // 是叶子结点，按编码查找录入值
        FeeRateDictOption option = getFeeRateDictOptionByCode(code);
        if (option != null) {
            // A leaf with no matching option keeps its current value.
            calculting(rule, option.getValue());
            return;
        }
    }

    // 计算
    protected void calculting(Rule rule, Double stackValue) {

        // With remainUserRate set, a rule whose value no longer equals its default counts as
        // hand-adjusted and is left untouched. The single-rate path calls caculatingByValue
        // directly, so it does not make this check.
        if (this.remainUserRate && !StringUtil.sameStr(rule.getValue(), rule.getDefValue()))
            return;

        if (!isCalculateByPercent) // 不需百分比换算
            this.caculatingByValue(rule, stackValue);
        else { // 百分比换算

            String srcValue = null;
            if (countByDefault)
                srcValue = rule.getDefValue();
            else
                srcValue = rule.getValue();

            // The percentage is applied either to the default value or to the current value; for
            // example, a current value of 4 with countByDefault off and 50 entered gives 2.
            this.caculatingByPercent(rule, srcValue, stackValue);
        }
    }

    private void settingFeeRateAlone(Object obj) {
        Rule rule = null;
        // 如果没有code，默认按 FXF 查找
        if (StringUtil.isStringEmptyOrNull(feeAloneCode)) {
            // feeAloneCode comes from setFeeOptionAlone; when it is null or empty the rule coded
            // "FXF" is used.
            rule = findOneRuleByCode(obj, "FXF");
        } else
            rule = findOneRuleByCode(obj, feeAloneCode);

        if (rule == null)
            return;

        // The option is matched against the found rule's own code, trimming only the option's
        // code.
        FeeRateDictOption option = getFeeRateDictOptionByRule(rule);
        if (option == null) {
            return;
        }

        caculatingByValue(rule, option.getValue());
    }

    /**
     * Searches depth first through a RuleList's items and returns the first hit. A Rule is
     * compared only by its own code; its child items are not searched.
     */
    private Rule findOneRuleByCode(Object obj, String code) {
        if (obj instanceof RuleList) { // 是规则列表
            List<Rule> objs = this.getChildren(obj);
            if (objs != null && !objs.isEmpty()) {
                for (Object temp : objs) {
                    Rule rule = findOneRuleByCode(temp, code);
                    if (rule != null) {
                        return rule;
                    }
                }
            } else {
                return null;
            }

        }
        if (obj instanceof Rule && ((Rule) obj).getCode().equals(code)) {
            return (Rule) obj;
        }
        return null;
    }

    // 百分比处理
    private void caculatingByPercent(Rule rule, String srcValue, Double stackValue) {
        if (stackValue == null)
            return;

        String newStr = "";

        if (StringUtil.isStringEmptyOrNull(srcValue))
            srcValue = "0";
        // A value within 1e-6 of 100 copies the source value unchanged, formulas included.
        if (Math.abs(stackValue - 100) < 1e-6) // 视为100%，不换算
            newStr = srcValue;
        else {
            try {// 是数值
                // The value must parse as a double. For example, "3.5" at 80 gives 3.5*80/100 =
                // 2.8, which is then formatted. A zero source or a zero percentage gives a
                // formatted 0.0.
                double value = Double.valueOf(srcValue);
                if (value != 0.0 && stackValue != 0.0)
                    newStr = StringUtil.formatDecimalByDef(value * stackValue.doubleValue() / 100);
                else
                    newStr = StringUtil.formatDecimalByDef(0.0);
            } catch (NumberFormatException e) {// 是公式
                // A source that does not parse is treated as a formula and wrapped. For example,
                // "A+B" at 80 becomes "(A+B)*80.0/100", because the Double is appended with its
                // own string form.
                newStr = new StringBuilder("(").append(srcValue).append(")").append("*").append(stackValue).append("/").append(100).toString();

            }
        }
        rule.setValue(newStr);

        // Each rule change is also mirrored into the project map under the rule's name.
        updateProjectFeeRate(rule.getName(), newStr);
    }

    // 非百分比处理
    private void caculatingByValue(Rule rule, Double stackValue) {
        if (stackValue == null)
            return;
        String newStr = "";
        try {// 是计算值
            // The entered number is stored as the formatted decimal; if formatting throws, the
            // plain string form is stored instead.
            newStr = StringUtil.formatDecimalByDef(stackValue);
        } catch (NumberFormatException e) {// 是公式
            newStr = String.valueOf(stackValue);
        }
        rule.setValue(newStr);

        this.updateProjectFeeRate(rule.getName(), newStr);
    }

    protected void updateProjectFeeRate(String name, String value) {
        // The map is created and attached to the project on first use. Values are keyed by rule
        // name, so rules that share a name overwrite each other and the last write wins.
        Map<String, String> feeRateMap = project.getFeeRate();
        if (feeRateMap == null) {
            feeRateMap = new HashMap<String, String>();
            project.setFeeRate(feeRateMap);
        }

        // 此类费率名称不写入项目费率表
        if (ManualRateService.getInstance().getJGTJJJName(name)) {
            return;
        }
        feeRateMap.put(name, value);
    }

    // 由规则编码取费率选项
    private FeeRateDictOption getFeeRateDictOptionByRule(Rule rule) {
        if (StringUtil.isStringEmptyOrNull(rule.getCode())
                || CollectionUtil.isEmpty(optionsFromModel)) {
            return null;
        }
        for (FeeRateDictOption option : optionsFromModel) {
            if (option.getCode() == null) {
                continue;
            }
            // The option code is trimmed but the rule code is not, so surrounding spaces on the
            // rule side prevent a match.
            if (option.getCode().trim().equals(rule.getCode())) {
                return option;
            }
        }
        return null;
    }

    // 由编码取费率选项
    private FeeRateDictOption getFeeRateDictOptionByCode(String code) {
        if (StringUtil.isStringEmptyOrNull(code) || CollectionUtil.isEmpty(optionsFromModel)) {
            return null;
        }
        for (FeeRateDictOption option : optionsFromModel) {
            // Returns the first option whose code matches by StringUtil.sameStr; later duplicates
            // are ignored.
            if (StringUtil.sameStr(code, option.getCode()))
                return option;
        }
        return null;
    }

    /**
     * Returns null for any object that is neither a RuleList nor a Rule, and callers treat null as
     * having no children.
     */
    protected List<Rule> getChildren(Object parent) {
        if (parent instanceof RuleList) {
            RuleList ruleList = (RuleList) parent;
            return ruleList.getItems();
        }
        if (parent instanceof Rule) {
            Rule rule = (Rule) parent;
            return rule.getItems();
        }
        return null;
    }

    /**
     * Set by setFeeOptionAlone and not cleared afterwards, so a later single-rate run without it
     * still searches by this code.
     */
    private String feeAloneCode;

    public void setFeeOptionAlone(FeeRateDictOption option) {
        // 效验
        if (option == null || project == null) {
            return;
        }
        // The code is stored before the run because settingFeeRateAlone reads it to pick the
        // target rule.
        feeAloneCode = option.getCode();
        this.setFeeRateOption(option);
    }

    private void setFeeRateOption(FeeRateDictOption option) {

        // 构造只含单个费率的设置模型
        List<FeeRateDictOption> items = CollectionUtil.createList();
        items.add(option);

        BatchSetFeeRateModel result = new BatchSetFeeRateModel();
        result.setItems(items);
        result.setCalculateByPercent(false);
        result.setCountByDefault(false);
        result.setSetFeeAlone(true);

        // The run re-applies the instance fields from this model, replacing whatever a previous
        // call had set.
        batchSetFeeRate(result);
    }

    /**
     * 针对于costitem 对象的设置。
     */
    public void batchSetFeeRate(CostItem costItem, BatchSetFeeRateModel batchSetFeeRateModel) {
        // 检查是否有输入值
        if (!check(batchSetFeeRateModel))
            return;

        // 设置每次计算的共有的值
        setFieldsFromModel(batchSetFeeRateModel);

        // 只对当前实例
        setRateForCostItem(costItem);

        if (dealOwnerQuota) {
            // This applies rates only to the quotas under costItem.
            applyRateForQuota(costItem);
        }
    }

    private void setRateForCostItem(CostItem costItem) {
        // The cost item itself is included when it is a unit project or spec listing, followed by
        // its unit-project and spec-listing children.
        List<BaseItem> baseItems = new ArrayList<BaseItem>();
        if (costItem instanceof UnitProject || costItem instanceof SpecListing) {
            baseItems.add(costItem);
        }
        List<BaseItem> children = costItem.getChildItemByClass(UnitProject.class, SpecListing.class);
        if (!CollectionUtil.isEmpty(children)) {
            baseItems.addAll(children);
        }
        for (BaseItem baseItem : baseItems) {
            if (baseItem instanceof UnitProject) {
                UnitProject unit = (UnitProject) baseItem;
                setFeeRateForOneUnitProject(unit);
                //取费应用
                RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unit, unit.getCostTabTemplate(), this.remainUserRate);
                continue;
            }
            if (baseItem instanceof SpecListing) {
                SpecListing spec = (SpecListing) baseItem;
                if (spec.hasRateRules()) {
                    setFeeRateForOneSpecListing(spec);
                    //取费应用
                    RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), spec, spec.getCostTabTemplate(), this.remainUserRate);
                }
            }
        }
    }

    /**
     * 按发包面积调整单位工程及其专业工程的安全文明施工费费率。
     */
    public void calcAQWMSGF(List<UnitProject> unitProjects, BatchSetFeeRateModel model) {

        // The adjustment runs only when the model carries an option coded AQWMSGF. That option's
        // value is never used, because the rate is derived from each unit project's area.
        if (project == null || CollectionUtil.isEmpty(unitProjects) || model == null) {
            return;
        }
        //仅针对16及17版模板
        if (!project.is16Or17CostQuota()) {
            return;
        }
        if (!hasAjustAQWMSGF(model)) { //不含费率调整时
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            this.calcAQWMSGF(unitProject);
        }

    }

    private void calcAQWMSGF(UnitProject unitProject) {
        double area = getFBArea(unitProject);
        // Areas at or below 1e-7, such as zero, leave all rates of that unit project unchanged.
        if (area > 1e-07) {
            double aqwmsgf = calcAQWMSGFFeeRate(area);
            CondSet condSet = new CondSet("", "");
            unitProject.getAllCondSet(condSet);
            // Condition sets are collected per holder so that getConclusionRule picks the rule
            // that matches that holder's own conditions.
            this.applyAQWMSGFRuleForHolder(unitProject, aqwmsgf, condSet);
            List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
            if (CollectionUtil.isEmpty(speclistings)) {
                return;
            }
            // 专业工程
            for (SpecListing specListing : speclistings) {
                // Only spec listings with their own rule list get their rules rewritten, but every
                // spec listing gets its cost-tab item updated.
                if (specListing.hasOwnRuleList()) {
                    condSet = new CondSet("", "");
                    specListing.getAllCondSet(condSet);
                    this.applyAQWMSGFRuleForHolder(specListing, aqwmsgf, condSet);
                }
                //处理分部分项
                this.applySpeclistingAQWMSGF(specListing, aqwmsgf);
            }
        }
    }

    private void applyAQWMSGFRuleForHolder(IFeeHolder feeHolder, double fl, CondSet condSet) {
        List<RuleList> rateRules = feeHolder.getRateRules();
        if (CollectionUtil.isEmpty(rateRules)) {
            return;
        }
        for (RuleList ruleList : rateRules) {
            this.applyAQWMSGFRule(ruleList, fl, condSet);
        }
        feeHolder.setRateTable(new LevelRateTable());
        // remainUserRate is passed as true here regardless of the instance flag.
        FeeRateService.applyRates((CostItem) feeHolder, true);
        ((CostItem) feeHolder).calcNotify((CostItem) feeHolder, IMessage.MsgType.DOWNMSG_TYPE);
        ((CostItem) feeHolder).calcNotify((CostItem) feeHolder, IMessage.MsgType.UPMSG_TYPE);
    }

    private void applyAQWMSGFRule(RuleList ruleList, double fl, CondSet condSet) {
        //找到安全文明费规则
        int index = ruleList.indexOf("AQWMSGF");
        if (index >= 0) {
            Rule rule = ruleList.getItem(index);
            Rule resultRule = rule.getConclusionRule(condSet);
            if (resultRule == null) {
                return;
            }
            //默认值与费率值保持一致
            String value = StringUtil.formatDecimalByDef(fl);
            // Value and default are set equal, so a later run with remainUserRate will not treat
            // this rule as hand-adjusted in calculting.
            resultRule.setValue(value);
            resultRule.setDefValue(value);
        }
    }

    private void applySpeclistingAQWMSGF(SpecListing specListing, double aqwmsgf) {
        // Only an object named "CS" that is a StepCost has its cost tab updated; anything else is
        // skipped.
        IScript object = specListing.getObjectByName("CS");
        if (object instanceof StepCost) {
            CostTab costTab = ((StepCost) object).getCostTab();
            this.applyAQWMSGF(costTab, "安全文明施工费", aqwmsgf);
        }

    }

    private void applyAQWMSGF(CostTab costTab, String name, double fl) {
        CalcCostItem calcItem = getItemByName(costTab, name);
        if (calcItem == null) {
            return;
        }
        // Rate and default rate are set to the same figure, matching the rule treatment above.
        calcItem.setRate(fl);
        calcItem.setDefaultRate(fl);
    }

    private CalcCostItem getItemByName(CostTab costTab, String name) {
        if (costTab.hasChildren()) {
            List<BaseItem> children = costTab.getChildren();
            // Only direct children are searched, and the first CalcCostItem whose name matches
            // wins.
            for (BaseItem baseItem : children) {
                if (baseItem instanceof CalcCostItem) {
                    CalcCostItem item = (CalcCostItem) baseItem;
                    if (StringUtil.sameStr(name, item.getName())) {
                        return item;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private double calcAQWMSGFFeeRate(double area) {
        // The 16XM check chooses which rate table applies; both tables drop by 1.06 for every
        // 10000 of area over 10000.
        if (CostQuotaUtil.is16XMCostQuota(this.project)) {
            return getXMAqwmsgfl(area);
        } else {
            return getFJAqwmsgfl(area);
        }
    }

    private double getFJAqwmsgfl(double area) {
        // For example, an area of 20000 gives 5.24 - 1.06 = 4.18. At 30000 the formula reaches
        // 3.12, which equals the flat value used above that area, so the scale has no jump.
        if (area <= 10000) {
            return 5.24;
        } else if (area > 10000 && area <= 30000) {
            return FormatUtil.roundFloatTo(5.24 - (area - 10000) * 1.06 / 10000, 2);
        } else {
            return 3.12;
        }
    }

    private double getXMAqwmsgfl(double area) {
        // For example, an area of 20000 gives 5.46 - 1.06 = 4.40, and at 30000 it meets the flat
        // 3.34.
        if (area <= 10000) {
            return 5.46;
        } else if (area > 10000 && area <= 30000) {
            return FormatUtil.roundFloatTo(5.46 - (area - 10000) * 1.06 / 10000, 2);
        } else {
            return 3.34;
        }
    }

    private double getFBArea(UnitProject unitProject) {
        Survey survey = unitProject.getSurvey();
        // Reads the float value of the survey item named by this string, which is the area that
        // decides the rate.
        SurveyItem item = survey.getItemByName("发包面积");
        return item.getFloatValue();
    }

    private boolean hasAjustAQWMSGF(BatchSetFeeRateModel model) {
        List<FeeRateDictOption> items = model.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return false;
        }
        for (FeeRateDictOption feeRateDictOption : items) {
            // The match is by exact, case-sensitive code.
            if ("AQWMSGF".equals(feeRateDictOption.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按默认值百分比调整时，根据项目参数重新计算 SDGCF 费率并写入项目。
     */
    public void calcSDGCFRate(CostItem costItem, BatchSetFeeRateModel model) {
        //仅针对16及17版模板
        if (!project.is16Or17CostQuota()) {
            return;
        }
        // The method runs only when the model is in percent mode and uses default values as the
        // basis.
        if (model == null || !model.isCalculateByPercent() || !model.isCountByDefault()) {
            return;
        }
        List<FeeRateDictOption> items = model.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        FeeRateDictOption sdgc = null;
        for (FeeRateDictOption option : items) {
            // Only the first SDGCF option is used.
            if ("SDGCF".equals(option.getCode())) {
                sdgc = option;
                break;
            }
        }
        if (sdgc == null) {
            return;
        }
        Double rate = sdgc.getValue();
        if (rate == null) {
            return;
        }
        // The default rate is derived from the project parameter, which falls back to "0" when
        // absent, and then scaled by the entered percentage. For example, a default of 2.0 at 80
        // gives 2.0*80*0.01 = 1.6, rounded to two places before formatting and execution on the
        // whole project.
        String sdgcbl = project.getProjectParam().getStringParam("SDGCF_FEE", "0");
        double defRate = CostQuotaUtil.calcSDGCFRate(sdgcbl);
        BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate("SDGCF",
                StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(defRate * rate.doubleValue() * 0.01, 2))));
        bssfr.execute(project);
    }

}
