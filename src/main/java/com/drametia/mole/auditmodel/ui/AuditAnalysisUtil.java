/*
 * Builds audit-difference analysis data for a project tree and stores it in one map keyed by tree
 * node. analysis() fills the map bottom-up: for each SpecListing it builds models for listings
 * under "FX" and "CS" and for four cost tabs, then it merges these into UnitProject, SubProject
 * and finally Project entries. getDataByCostItem, hasHZHJ and initAuditParamsMap only read that
 * map, so they find nothing until analysis() has run. initAuditParamsMap then copies the value
 * sets of the models into the audit parameters that the project's AuditAnalizer has cached.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.audit.BaseAuditParam;
import com.drametia.atom.cost.business.project.audit.CostTabItemAuditParam;
import com.drametia.atom.cost.extend.audit.AuditOperator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuditAnalysisUtil {

    private Project project;

    /**
     * Read once in the constructor. When true, a UnitProject's data is looked up through its first
     * child instead of the UnitProject itself.
     */
    private boolean isUnitCost;

    /**
     * Read once in the constructor. When true, the "GF" and "ZJHZ" tabs take their difference from
     * a single item in the tab (see getXMCostTabTotalDiff).
     */
    private boolean isXMCostQuota;

    /**
     * Keys are SpecListing, UnitProject, SubProject and Project nodes. Entries are added only by
     * analysis(), and each run adds to the map without clearing it first.
     */
    private Map<CostItem, AuditAnalysisData> map = new HashMap<>();

    /**
     * Run over the whole project at the start of analysis() and exposed through
     * getTagAuditAnalyze.
     */
    private TagAuditAnalyze tagAuditAnalyze;

    public AuditAnalysisUtil(Project project){
        this.project = project;
        isUnitCost = project.isUnitCost();
        isXMCostQuota = CostQuotaUtil.isXMCostQuota(project);
        tagAuditAnalyze = new TagAuditAnalyze();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Returns null for any item that analysis() has not put into the map.
     */
    public AuditAnalysisData getDataByCostItem(CostItem costItem){
        // In unit-cost mode the answer is the entry of the UnitProject's first child. Otherwise
        // the UnitProject's own rolled-up entry is used.
        if(costItem instanceof UnitProject && isUnitCost){
            BaseItem item = costItem.getChildren().get(0);
            return map.get(item);
        }
        return map.get(costItem);
    }

    public void analysis(){
        // Tagging runs first, even when the project has no SpecListing and the method returns
        // right after.
        tagAuditAnalyze.analyze(project);
        List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(specListings)){
            return;
        }
        // The levels must be processed in this order because each level reads the entries of the
        // level below it: spec listings, then unit projects, then sub projects, then the project.
        analysisBySpecListing(specListings);
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        for(UnitProject unitProject: unitProjects){
            List<BaseItem> children = unitProject.getChildren();
            if(CollectionUtil.isEmpty(children)){
                continue;
            }
            // The entry is stored before its children are merged. Sub projects later find this
            // unit project through containsKey.
            AuditAnalysisData unitProjectData = new AuditAnalysisData();
            map.put(unitProject, unitProjectData);
            for(BaseItem child: children){
                // Unlike the two loops below, there is no containsKey check here, so every child
                // of a unit project is expected to already have an entry.
                summaryChildData(unitProject, unitProjectData, map.get(child));
            }
        }

        List<SubProject> subProjects = project.getChildrenByClass(SubProject.class);
        for(SubProject subProject: subProjects){
            List<BaseItem> children = subProject.getChildren();
            if(CollectionUtil.isEmpty(children)){
                continue;
            }
            AuditAnalysisData subProjectData = new AuditAnalysisData();
            map.put(subProject, subProjectData);
            for(BaseItem child: children){
                // Children that got no entry are skipped, for example unit projects that have no
                // children.
                if(!map.containsKey(child)){
                    continue;
                }
                summaryChildData(subProject, subProjectData, map.get(child));
            }
        }

        AuditAnalysisData projectData = new AuditAnalysisData();
        map.put(project, projectData);
        // Only direct children that have an entry are summed. In practice these are sub projects,
        // or unit projects when the project has no sub projects above them.
        for(BaseItem subProject: project.getChildren()){
            if(!map.containsKey(subProject)){
                continue;
            }
            summaryChildData(project, projectData, map.get(subProject));
        }
    }

    /**
     * For each SpecListing, builds one data entry with two listing models, named by the two fixed
     * labels, and one cost-tab model for each cost tab that has children.
     */
    private void analysisBySpecListing(List<SpecListing> specListings) {
        for(SpecListing specListing: specListings){
            AuditAnalysisData data = new AuditAnalysisData();
            // The "FX" child holds the listings of the first model. The "CS" child holds the
            // listings of the second and is also the StepCost whose tab is read in
            // analysisCostTab.
            CostItem grpListing = (CostItem) specListing.getObjectByName("FX");
            AuditAnalysisModel fbModel = new AuditAnalysisModel(specListing, "分部分项清单");
            analsisFX(grpListing, fbModel);
            CostItem stepCost = (CostItem) specListing.getObjectByName("CS");
            AuditAnalysisModel csModel = new AuditAnalysisModel(specListing, "措施项目清单");
            analsisFX(stepCost, csModel);
            data.setListingModels(CollectionUtil.createList(fbModel, csModel));
            analysisCostTab(specListing, data);
            map.put(specListing, data);
        }
    }

    /**
     * Merges a child level's models into the current level by model name. A model is created under
     * curLevelItem the first time a name is seen, so two children that both have "GF" share one
     * "GF" model here.
     */
    private void summaryChildData(CostItem curLevelItem, AuditAnalysisData curLevelData, AuditAnalysisData data){
        List<AuditAnalysisModel> listingModels = data.getListingModels();
        for(AuditAnalysisModel model: listingModels){
            String name = model.getName();
            AuditAnalysisModel newModel = curLevelData.findModelByName(curLevelData.getListingModels(), name);
            if(newModel == null){
                newModel = new AuditAnalysisModel(curLevelItem, name);
                curLevelData.addListingModel(newModel);
            }
            // Listing models take over the child's per-listing models and are then summarised
            // again, once for each child merged.
            newModel.addAll(model.getChildrenByClass(AuditAnalysisModel.class));
            newModel.summary();
        }

        List<AuditAnalysisModel> costTabModels = data.getCostTabModels();
        for(AuditAnalysisModel model: costTabModels){
            String name = model.getName();
            AuditAnalysisModel newModel = curLevelData.findModelByName(curLevelData.getCostTabModels(), name);
            if(newModel == null){
                newModel = new AuditAnalysisModel(curLevelItem, name);
                curLevelData.addCostTabModels(newModel);
            }
            // Cost-tab models take the child's value set directly, then its per-item child models.
            // summary() is not called for them here.
            model.addValueSetTo(newModel);
            newModel.addAll(model.getChildrenByClass(AuditAnalysisModel.class));
        }
    }

    /**
     * The four tabs are always taken in this order: the StepCost's own tab, then "QT", "GF" and
     * "ZJHZ".
     */
    private void analysisCostTab(SpecListing specListing, AuditAnalysisData data) {
        List<CostTab> costTabs = new ArrayList<>();
        final StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
        costTabs.add(stepCost.getCostTab());
        costTabs.add(specListing.getCostTabByCode("QT"));
        costTabs.add(specListing.getCostTabByCode("GF"));
        costTabs.add(specListing.getCostTabByCode("ZJHZ"));
        for(CostTab costTab: costTabs){
            // A tab without children gets no model, so it is also absent from the roll-ups and
            // from hasHZHJ.
            if(!costTab.hasChildren()){
                continue;
            }
            AuditAnalysisModel parentModel = new AuditAnalysisModel(specListing, costTab.getCode());
            // The tab-level "核增核减" value is computed from the tab itself, not summed from the item
            // models that follow.
            parentModel.setValue("核增核减", getCostTabTotalDiff(costTab));
            data.addCostTabModels(parentModel);
            List<BaseItem> children = costTab.getChildren();
            if(CollectionUtil.isEmpty(children)){
                continue;
            }
            for(BaseItem baseItem: children){
                // Only FlatCalcCostItem children are analysed. Item models that come back null
                // (zero difference) are left out.
                if(!(baseItem instanceof FlatCalcCostItem)){
                    continue;
                }
                FlatCalcCostItem item = (FlatCalcCostItem) baseItem;
                AuditAnalysisModel childModel = analysisCalcCostItem(item);
                if(childModel != null){
                    parentModel.add(childModel);
                }
            }
        }
    }

    /**
     * Chooses how a tab's difference is computed, then rounds it with the "HJ." precision for that
     * tab's code.
     */
    private double getCostTabTotalDiff(CostTab costTab){
        String code = costTab.getCode();
        int totalDec = getCostTabTotalDec(code, true);

        // In this mode the difference comes from one item in "GF" and "ZJHZ", not from the tab's
        // audit.
        if(isXMCostQuota && ("GF".equals(code) || "ZJHZ".equals(code))){//项目定额类型特殊处理
            return FuncMath.roundFloatTo(getXMCostTabTotalDiff(costTab), totalDec);
        }

        // Without a BaseAudit the tab is treated as entirely new, so its full total counts as the
        // difference.
        if(costTab.getAudit() instanceof BaseAudit){
            BaseAudit baseAudit = (BaseAudit) costTab.getAudit();
            return FuncMath.roundFloatTo(baseAudit.getTotalDiff(costTab), totalDec);
        }
        return FuncMath.roundFloatTo(costTab.getTotal(), totalDec);
    }

    /**
     * Finds the tab's summary item: first "GFQY" or "ZJHZQY", and if that is missing, an item
     * coded the same as the tab. Any tab whose code is not "GF" is treated like "ZJHZ".
     */
    private double getXMCostTabTotalDiff(CostTab costTab){
        String subCode = "GF".equals(costTab.getCode()) ? "GFQY" : "ZJHZQY";
        int index = costTab.getItemIndexByCode(subCode);
        if(index < 0){
            subCode = "GF".equals(costTab.getCode()) ? "GF" : "ZJHZ";
            index = costTab.getItemIndexByCode(subCode);
        }
        // Returns 0 when neither code exists in the tab, or when the item found is not a
        // CalcCostItem.
        if(index < 0){
            return 0;
        }
        BaseItem item = costTab.getItem(index);
        if(item instanceof CalcCostItem){
            CalcCostItem calcCostItem = (CalcCostItem) item;
            IAudit audit = calcCostItem.getAudit();
            if(audit instanceof NormalCalcCostItemAudit){
                return ((NormalCalcCostItemAudit) audit).getTotalDiff(calcCostItem);
            }else{
                return calcCostItem.getTotal();
            }
        }
        return 0;
    }

    /**
     * Builds the precision key from the upper-cased code. For example, code "gf" gives "HJ.GF"
     * when isSumCode is true and "FY.GF" when it is false.
     */
    private int getCostTabTotalDec(String costTabCode, boolean isSumCode) {
        IProjectParam projParam = project.getProjectParam();
        if (projParam == null) {
            // Without project parameters it returns -2 as the number of decimals.
            return -2;
        }
        String precision = isSumCode ? "HJ.%s" : "FY.%s";
        return projParam.getAuditPrecision(String.format(precision, costTabCode.toUpperCase()));
    }

    /**
     * Handles only the direct Listing children of item (the "FX" or "CS" node). Listings with no
     * change are dropped, and the parent is summarised once after all are added.
     */
    private void analsisFX(CostItem item, AuditAnalysisModel parentModel){
        List<Listing> listings = item.getChildrenByClass(Listing.class);
        for(Listing listing: listings) {
            AuditAnalysisModel model = analysisListing(listing);
            if (model != null) {
                parentModel.add(model);
            }
        }
        parentModel.summary();
    }

    /**
     * Returns null for a null listing, a zero audited difference or an unhandled audit type.
     * Otherwise it fills the difference and before/after values and files the difference under
     * exactly one category.
     */
    private AuditAnalysisModel analysisListing(Listing listing){
        if (listing == null){
            return null;
        }
        IAudit audit = listing.getAudit();
        AuditAnalysisModel model = new AuditAnalysisModel(listing, StringUtil.getStringWhetherNull(listing.getName()));

        // A listing without a ListingAudit is treated as newly added (see genListingModel).
        if (!(audit instanceof ListingAudit)){
            return genListingModel(listing, model);
        }

        ListingAudit listingAudit = (ListingAudit) audit;
        double totalDiff = listingAudit.getTotalDiff(listing);
        // Listings whose difference is zero produce no model, so they never reach the parent or
        // the roll-ups.
        if (NumberUtil.doubleIsZero(totalDiff)){
            return null;
        }
        AuditOperator.AuditType auditType = AuditOperator.getListingAuditType(listing);
        model.setValue("核增核减", totalDiff);
        model.setValue("审前造价", listingAudit.getAuditTotal());
        model.setValue("审前工程量", listingAudit.getAuditQty());
        model.setValue("审后工程量", listing.getQty());
        model.setValue("审后造价", listing.getTotal());
        switch (auditType){
            case ADD:
                model.setValue("新增清单", totalDiff);
                return model;
            case DELETE:
                model.setValue("删除清单", totalDiff);
                return model;
            case REPLACE:
                model.setValue("替换清单", totalDiff);
                return model;
            case MODIFY:
                // For a MODIFY, the categories are checked in priority order: a quantity change
                // wins, then a consulted price, then a per-quota breakdown.
                if (!NumberUtil.sameDouble(listing.getQty(), listingAudit.getAuditQty())){
                    model.setValue("调整清单工程量", totalDiff);
                    return model;
                }
                if (CalcType.CONSULTED_PRICE == listing.getCalcType()){
                    model.setValue("其它", totalDiff);
                    return model;
                }
                // Only this path splits the difference further across the listing's quotas.
                analysisQuota(listing, model, totalDiff);
                return model;
            default:
        }
        return null;
    }

    /**
     * Uses the listing's whole rounded total as both "核增核减" and "新增清单". Returns null when the
     * total is zero.
     */
    private AuditAnalysisModel genListingModel(Listing listing, AuditAnalysisModel model){
        double total = listing.getTotal();
        if (NumberUtil.doubleIsZero(total)){
            return null;
        }
        int totalDec = project.getProjectParam().getAuditPrecision(listing, "Total");
        double totalDiff = FuncMath.roundFloatTo(total, totalDec);
        model.setValue("核增核减", totalDiff);
        model.setValue("新增清单", totalDiff);
        return model;
    }

    /**
     * Splits a modified listing's difference across its quotas and puts whatever is left in "其它".
     * For example, a difference of 100 with quotas contributing 30 and 50 leaves 20, rounded to
     * the listing's precision.
     */
    private void analysisQuota(Listing listing, AuditAnalysisModel listingModel, double allTotalDiff){
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        // With no quotas, the whole difference goes to "其它".
        if (CollectionUtil.isEmpty(quotas)){
            listingModel.setValue("其它", allTotalDiff);
            return;
        }
        for(Quota quota: quotas){
            double analysisQuota = analysisQuota(quota, listingModel);
            allTotalDiff -= analysisQuota;
        }
        // Only the remainder is rounded here. Each quota's share was already rounded by its own
        // audit or precision.
        int totalDec = ((ListingAudit) listing.getAudit()).getTotalDec(listing, listing.getRoot());
        listingModel.setValue("其它", FuncMath.roundFloatTo(allTotalDiff, totalDec));
    }

    /**
     * Adds the quota's difference to one category on the listing model with addValue, so several
     * quotas in the same category add up. Returns the amount so that the caller can subtract it.
     */
    private double analysisQuota(Quota quota, AuditAnalysisModel model){
        IAudit audit = quota.getAudit();
        // A quota without a QuotaAudit counts as new, and its rounded full total is returned.
        if (!(audit instanceof QuotaAudit)){
            int totalDec = project.getProjectParam().getAuditPrecision(quota, "Total");
            double total = quota.getTotal();
            double totalDiff = FuncMath.roundFloatTo(total, totalDec);
            model.addValue("新增子目", totalDiff);
            return totalDiff;
        }
        QuotaAudit quotaAudit = (QuotaAudit) audit;
        double totalDiff = quotaAudit.getTotalDiff(quota);
        AuditOperator.AuditType auditType = AuditOperator.getQuotaAuditType(quota);
        // A DELETE or REPLACE difference is recorded even when it is zero.
        switch (auditType){
            case ADD:
                model.addValue("新增子目", totalDiff);
                break;
            case DELETE:
                model.addValue("删除子目", totalDiff);
                break;
            case REPLACE:
                model.addValue("替换子目", totalDiff);
                break;
            case MODIFY:
                // A quantity change takes priority. Otherwise a non-zero difference is filed as a
                // unit-price change.
                if (!NumberUtil.sameDouble(quota.getQty(), quotaAudit.getAuditQty())){
                    model.addValue("调整子目工程量", totalDiff);
                    break;
                }
                if(!NumberUtil.doubleIsZero(totalDiff)){
                    model.addValue("调整子目单价", totalDiff);
                }
                break;
        }
        // The difference is returned even when no category received it, so the caller still
        // subtracts it from the listing's total.
        return totalDiff;
    }

    /**
     * Returns null when the item is null, its difference is zero or its audit type is not handled.
     * The category of change is written into the remark, not into a named value.
     */
    private AuditAnalysisModel analysisCalcCostItem(FlatCalcCostItem item){
        if(item == null){
            return null;
        }
        IAudit iAudit = item.getAudit();
        AuditAnalysisModel model = new AuditAnalysisModel(item, StringUtil.getStringWhetherNull(item.getName()));
        // Without a NormalCalcCostItemAudit the item is treated as newly added (see
        // genFlatCalcCostItemModel).
        if(!(iAudit instanceof NormalCalcCostItemAudit)){
            return genFlatCalcCostItemModel(item, model);
        }
        AuditOperator.AuditType auditType = AuditOperator.getCalcCostItemAuditType(item);
        double totalDiff = ((NormalCalcCostItemAudit) iAudit).getTotalDiff(item);
        if(NumberUtil.doubleIsZero(totalDiff)){
            return null;
        }
        model.setValue("核增核减", totalDiff);
        switch (auditType){
            case ADD:
                model.setRemark("新增费用项");
                return model;
            case DELETE:
                model.setRemark("删除费用项");
                return model;
            case MODIFY:
                NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit) iAudit;
                // Both rates are rounded to 7 decimals before comparing, so a tiny floating-point
                // difference does not count as a rate change.
                double auditRate = FuncMath.roundFloatTo(audit.getAuditRate(), 7);
                double rate = FuncMath.roundFloatTo(item.getRate(), 7);
                // If the rates match, the base expression is assumed to have changed. The remark
                // shows the audited value first and the current value second, for example
                // "修改费率[3.0%]→[3.5%]".
                if(NumberUtil.sameDouble(rate, auditRate)){
                    String auditExpr = StringUtil.getStringWhetherNull(audit.getAuditBaseExpr());
                    String expr = StringUtil.getStringWhetherNull(item.getBaseExpression());
                    model.setRemark("修改基数表达式[" + auditExpr + "]→[" + expr + "]");
                }else{
                    model.setRemark("修改费率[" + auditRate + "%]→[" + rate + "%]");
                }
                return model;
        }
        return null;
    }

    /**
     * The precision key depends on whether the owning tab marks this item as a sum item: "HJ." is
     * used if it does and "FY." if it does not.
     */
    private AuditAnalysisModel genFlatCalcCostItemModel(FlatCalcCostItem item, AuditAnalysisModel model){
        double total = item.getTotal();
        if (NumberUtil.doubleIsZero(total)){
            return null;
        }
        CostTab costTab = item.getOwnerCostTab();
        boolean isSumCode = costTab.isSumItem(item);
        model.setValue("核增核减", FuncMath.roundFloatTo(total, getCostTabTotalDec(costTab.getCode(), isSumCode)));
        model.setRemark("新增费用项");
        return model;
    }

    /**
     * Fills the project's cached audit parameters from the analysis models. It returns at once
     * while the map is empty, so analysis() must run first.
     */
    public void initAuditParamsMap(){
        if(map.isEmpty()) {
            return;
        }
        AuditAnalizer paramAnalizer = project.getAuditAnalizer();
        // beforeCalcParam() is called before getCacheMaps() is read.
        paramAnalizer.beforeCalcParam();
        Map<String, Map<String, List<BaseAuditParam>>> cacheMaps = paramAnalizer.getCacheMaps();
        Set<Map.Entry<String, Map<String, List<BaseAuditParam>>>> entrySet = cacheMaps.entrySet();
        for(Map.Entry<String, Map<String, List<BaseAuditParam>>> entry : entrySet){
            String key = entry.getKey();
            // Each cache key is an ID path. Paths that no longer resolve to an item are skipped.
            BaseItem findItem = project.getItemByIDPath(key);
            if(findItem == null){
                continue;
            }
            CostItem ownerByClass = (CostItem) findItem;
            // The map has entries only for SpecListing and higher nodes, so listing keys are
            // redirected to their owning SpecListing. Other items must themselves be map keys.
            if(findItem instanceof Listing){
                ownerByClass =  (CostItem) findItem.getOwnerByClass(SpecListing.class);
            }

            if(ownerByClass == null){
                continue;
            }
            AuditAnalysisData data = map.get(ownerByClass);
            if(data == null){
                continue;
            }
            Map<String, List<BaseAuditParam>> paramMap = entry.getValue();
            initListingAuditParamsMap(paramMap, data.getListingModels());
            initCostTabAuditParamsMap(paramMap, data.getCostTabModels());
        }
    }

    /**
     * Looks up parameters by tab code for the tab model, and by the tab code, a dot and the item
     * code for each item model. For example, tab "QT" with item code "A" gives "QT.A".
     */
    private void initCostTabAuditParamsMap(Map<String, List<BaseAuditParam>> paramMap, List<AuditAnalysisModel> costTabModels){
        if(CollectionUtil.isEmpty(costTabModels)){
            return;
        }

        for(AuditAnalysisModel model: costTabModels){
            String code = model.getName();
            fillAuditParams(paramMap.get(code), model.getValueSet());

            List<AuditAnalysisModel> children = model.getChildrenByClass(AuditAnalysisModel.class);
            if(CollectionUtil.isEmpty(children)){
                continue;
            }
            for(AuditAnalysisModel child: children){
                String key = code + "." + child.getAnalysisItem().getCode();
                List<BaseAuditParam> params = paramMap.get(key);
                if(CollectionUtil.isEmpty(params)) {
                    continue;
                }
                fillAuditParams(params, child.getValueSet());
                for(BaseAuditParam baseAuditParam: params) {
                    // Parameters under a tab-item key are cast to CostTabItemAuditParam, and each
                    // one also gets the item's remark when the remark is not empty.
                    CostTabItemAuditParam ctiParam = (CostTabItemAuditParam) baseAuditParam;
                    String remark = child.getRemark();
                    if (!StringUtil.isStringEmptyOrNull(remark)) {
                        ctiParam.addRemark(remark);
                    }
                }
            }
        }
    }

    /**
     * Only the per-listing child models are mapped, using the listing's ID path as the key. The
     * two top-level listing models themselves are not.
     */
    private void initListingAuditParamsMap(Map<String, List<BaseAuditParam>> paramMap, List<AuditAnalysisModel> listingModels){
        if(CollectionUtil.isEmpty(listingModels)){
            return;
        }
        for(AuditAnalysisModel model: listingModels){
            List<AuditAnalysisModel> children = model.getChildrenByClass(AuditAnalysisModel.class);
            if(CollectionUtil.isEmpty(children)){
                continue;
            }
            for(AuditAnalysisModel child: children){
                fillAuditParams(paramMap.get(child.getAnalysisItem().getIDPath()), child.getValueSet());
            }
        }
    }

    /**
     * Every parameter gets the same ValueSet. A null or empty list does nothing.
     */
    private void fillAuditParams(List<BaseAuditParam> params, ValueSet valueSet){
        if(CollectionUtil.isEmpty(params)){
            return;
        }
        for(BaseAuditParam param: params){
            param.add(valueSet);
        }
    }

    /**
     * True when any listing or cost-tab model for item has children or a non-zero "核增核减" value.
     * Returns false when analysis() has not run or when item has no entry.
     */
    public boolean hasHZHJ(final CostItem item){
        if(map.isEmpty()){
            return false;
        }
        AuditAnalysisData data = map.get(item);
        if(data == null){
            return false;
        }
        List<AuditAnalysisModel> tempModels = new ArrayList<>();
        tempModels.addAll(data.getListingModels());
        tempModels.addAll(data.getCostTabModels());
        for(AuditAnalysisModel model: tempModels){
            if(model.hasChildren()){
                return true;
            }
            Double value = model.getValueByName("核增核减");
            if(value == null || NumberUtil.doubleIsZero(value)){
                continue;
            }
            return true;
        }

        return false;
    }

    public TagAuditAnalyze getTagAuditAnalyze(){
        return tagAuditAnalyze;
    }
}
