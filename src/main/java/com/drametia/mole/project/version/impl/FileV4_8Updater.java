/*
 * Upgrades a loaded Project to file version 4.8. updateProject first rebuilds the four
 * expression-replacement maps held in instance fields, and the table rewrites read them. Only for
 * projects whose cost quota passes the "13" check, it then does several steps in order. It sets
 * the IS_CALC_JG project parameter and rewrites the base expressions of calculated cost items in
 * spec listing, step cost and quota cost tables. It then recomputes the RGHZ through JGJXHZ totals
 * of quotas bottom-up through each spec listing's tree. Finally, for every project, the listing
 * feature lock is copied from the name lock, and audited projects get material audit prices copied
 * onto their equipment audits.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.calc.AbstractSummary;
import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileV4_8Updater extends AbstractUpdater {

    private final static String VERSION = "4.8";

    /**
     * Keyed by the old base expression in upper case. Used for quota cost tables and for each spec
     * listing's cost table template. Several keys can share one value: "CLF" and "CLF+JG" both
     * become "CLHZ".
     */
    private Map<String, String> quotaReplaceMap;

    /**
     * Applied to the cost table of every StepCost.
     */
    private Map<String, String> stepcostReplaceMap;

    /**
     * Applied only to the table with code "GF" of each spec listing.
     */
    private Map<String, String> gfReplaceMap;

    /**
     * Applied only to the table with code "ZJHZ" of each spec listing.
     */
    private Map<String, String> speclistingReplaceMap;

    public FileV4_8Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        // The maps must be filled before updateCostTable, because applyToCalcCostItem looks every
        // base expression up in them. Each call builds fresh maps.
        initMap();
        updateCostTable(project);
        updateListingFeatureLock(project);
        updateEquipmentAudit(project);
    }

    private void updateEquipmentAudit(Project project) {
        if (!project.isInAuditing()) {
            //项目不在审核中不需要更新审核信息
            return;
        }

        EquipmentList equipmentList = project.getEquipmentList();
        List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
        for (MateEquipment mateEquipment : mateEquipments) {
            EquipmentAudit equipmentAudit = mateEquipment.getEquipmentAudit();
            // A new audit made here is attached at the end of the loop only if the material has an
            // audit. Otherwise it is dropped and the equipment keeps a null audit.
            if (equipmentAudit == null) {
                equipmentAudit  = new EquipmentAudit();
            }

            Material material = mateEquipment.getMaterial();
            MaterialAudit materialAudit = material.getMaterialAudit();
            if (materialAudit == null) {
                // Equipment whose material has no audit is left exactly as it was, including any
                // existing equipment audit.
                continue;
            }

            equipmentAudit.setAuditPrice(materialAudit.getAuditPrice());
            equipmentAudit.setAuditProvider(materialAudit.getAuditProvider());
            mateEquipment.setEquipmentAudit(equipmentAudit);
        }

    }

    private void updateListingFeatureLock(Project project) {
        project.setListingFeatureLock(project.isListingNameLock());
    }

    private void initMap() {
        quotaReplaceMap = new HashMap<>();
        quotaReplaceMap.put("RGF", "RGHZ");
        quotaReplaceMap.put("CLF", "CLHZ");
        quotaReplaceMap.put("CLF+JG", "CLHZ");
        quotaReplaceMap.put("JXF", "JXHZ");
        quotaReplaceMap.put("RGFHJ+JXFHJ+JGRG+JGJX", "RGFHJ+JXFHJ+JGRGHZ+JGJXHZ");
        quotaReplaceMap.put("RGFHJ+JXFHJ", "RGFHJ+JXFHJ+JGRGHZ+JGJXHZ");
        quotaReplaceMap.put("RGFHJ+JGRG", "RGFHJ+JGRGHZ");
        // Short forms gain the JG summary terms as well: "RGFHJ" becomes "RGFHJ+JGRGHZ".
        quotaReplaceMap.put("RGFHJ", "RGFHJ+JGRGHZ");
        quotaReplaceMap.put("RGFHJ+CLFHJ+JXFHJ+JGRG+JGCL+JGJX+QGF", "RGFHJ+CLFHJ+JXFHJ+JGHZ+QGF");
        quotaReplaceMap.put("RGFHJ+CLFHJ+JXFHJ+QGF", "RGFHJ+CLFHJ+JXFHJ+JGHZ+QGF");

        stepcostReplaceMap = new HashMap<>();
        stepcostReplaceMap.put("FX.HJ+FX.JG", "FX.HJ+FX.JGHZ");
        stepcostReplaceMap.put("FX.HJ", "FX.HJ+FX.JGHZ");
        stepcostReplaceMap.put("FX.HJ+FX.JG+CS.CSQDHJ+CS.JG+AQWMSGF+YJSGF+FYJSGF+SBBHF+YJSYF+CDQLF+SDGCF", "FX.HJ+FX.JGHZ+CS.CSQDHJ+CS.JGHZ+AQWMSGF+YJSGF+FYJSGF+SBBHF+YJSYF+CDQLF+SDGCF");
        stepcostReplaceMap.put("FX.HJ+CS.CSQDHJ+AQWMSGF+YJSGF+FYJSGF+SBBHF+YJSYF+CDQLF+SDGCF", "FX.HJ+FX.JGHZ+CS.CSQDHJ+CS.JGHZ+AQWMSGF+YJSGF+FYJSGF+SBBHF+YJSYF+CDQLF+SDGCF");

        gfReplaceMap = new HashMap<>();
        gfReplaceMap.put("FX.HJ+FX.JG+CS.JG+CS.HJ+QT.OTHBHDB-QT.ZLJEHJ-QT.ZYGCZGJHJ", "FX.HJ+FX.JGHZ+CS.JGHZ+CS.HJ+QT.OTHBHDB-QT.ZLJEHJ-QT.ZYGCZGJHJ");
        gfReplaceMap.put("FX.HJ+CS.HJ+QT.HJ-QT.ZLJEHJ-QT.ZYGCZGJHJ", "FX.HJ+FX.JGHZ+CS.HJ+CS.JGHZ+QT.HJ-QT.ZLJEHJ-QT.ZYGCZGJHJ");
        gfReplaceMap.put("FX.HJ+CS.HJ+QT.HJ-QT.ZLJEHJ-QT.ZYGCZGJHJ+GCPWF+LBF+YWSHX+FJGSBF", "FX.HJ+FX.JGHZ+CS.HJ+CS.JGHZ+QT.HJ-QT.ZLJEHJ-QT.ZYGCZGJHJ+GCPWF+LBF+YWSHX+FJGSBF");

        speclistingReplaceMap = new HashMap<>();
        speclistingReplaceMap.put("FXHJ+FX.JG+CS.JG+CSHJ+QT.OTHBHDB-QTZLJEHJ-QTZYGCZGJHJ+GFQYHJ+FJGSBF+QT.RGDJXMDQJC", "FXHJ+FX.JGHZ+CS.JGHZ+CSHJ+QT.OTHBHDB-QTZLJEHJ-QTZYGCZGJHJ+GFQYHJ+FJGSBF+QT.RGDJXMDQJC");
        speclistingReplaceMap.put("FXHJ+FX.JG+CS.JG+CSHJ+QT.OTHBHDB-QTZLJEHJ-QTZYGCZGJHJ+GFHJ+FJGSBF+QT.RGDJXMDQJC", "FXHJ+FX.JGHZ+CS.JGHZ+CSHJ+QT.OTHBHDB-QTZLJEHJ-QTZYGCZGJHJ+GFHJ+FJGSBF+QT.RGDJXMDQJC");
        speclistingReplaceMap.put("FXHJ+CSHJ+QTHJ+GFHJ-QTZLJEHJ-QTZYGCZGJHJ+FJGSBF", "FXHJ+FX.JGHZ+CSHJ+CS.JGHZ+QTHJ+GFHJ-QTZLJEHJ-QTZYGCZGJHJ+FJGSBF");
    }

    private void updateCostTable(Project project) {
        // Projects that fail this check skip the parameter change, every table rewrite and the
        // value refresh. The lock and audit steps in updateProject still run.
        if (!CostQuotaUtil.is13CostQuota(project)) {
            return ;
        }
        //设置后续汇总是否计算JG
        setCalcJGParam(project);

        // The parameter is set before the refresh below, which passes the project parameter into
        // each content summary.
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        updateSpeclistingTable(speclistings);

        List<StepCost> stepcosts = project.getChildrenByClass(StepCost.class);
        updateStepCostTable(stepcosts);

        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        updateQuotaTabel(project, quotas);

        //刷新计算数据
        refreshValueSet(project);
    }

    /**
     * Reads the spec listings again after the rewrites and hands each to the recursive refresh.
     * The sets it returns are discarded. The lasting effect is the writes into each quota's price
     * and result value sets.
     */
    private void refreshValueSet(Project project) {
        //刷新specListing的valueset
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }
        IProjectParam projectParam = project.getProjectParam();
        refreshValueSet(speclistings, projectParam);

    }

    private void refreshValueSet(List<SpecListing> specListings, IProjectParam projectParam) {
        if (CollectionUtil.isEmpty(specListings)) {
            return;
        }
        for (SpecListing specListing : specListings) {
            refreshValueSet(specListing, projectParam);
        }
    }

    /**
     * Builds a new ValueSet holding the summed totals of this item's subtree. Quota children add
     * only the seven summary keys of their result set. Every other child is cast to CostItem and
     * recursed into. An item with no children yields an empty set.
     */
    private ValueSet refreshValueSet(CostItem costItem, IProjectParam projectParam) {
        ValueSet valueSet = new ValueSet();
        List<BaseItem> children = costItem.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return valueSet;
        }

        for (BaseItem bItem : children) {
            if (bItem instanceof Quota) {
                //定额为汇总
                refreshValueSet(valueSet, (Quota) bItem, projectParam);
            } else {
                //非定额
                ValueSet rs;
                rs = refreshValueSet((CostItem) bItem, projectParam);
                if (bItem instanceof Listing) {
                    Listing listing = (Listing) bItem;
                    CalcType calcType = listing.getCalcType();
                    //单价计价的清单按工程量放大
                    if (calcType == CalcType.UNIT_PRICE) {
                        // Unit-price listings scale their subtree totals by quantity. A child
                        // total of RGHZ 10 under a listing of quantity 3 adds 30 to the parent.
                        rs.multiple(listing.getQty());
                    }
                    rs.addTo(valueSet);
                } else {
                    rs.addTo(valueSet);
                }
            }
        }

        return valueSet;
    }

    /**
     * Sums the quota's contents and stores the totals unscaled in the price set and scaled by
     * quantity in the result set. It then adds the result totals to the owner. Example: contents
     * RGHZ 5 and quantity 4 give price RGHZ 5, result RGHZ 20, and the owner gains 20.
     */
    private void refreshValueSet(IValueSet ownerValueSet, Quota quota, IProjectParam projectParam) {

        if (quota.hasChildren()) {
            ValueSet contentValueSet = new ValueSet();
            List<Content> contents = quota.getChildrenByClass(Content.class);
            for (Content content : contents) {
                //获取目录的汇总方式，按汇总方式实时计算
                AbstractSummary summary = CostItemSummaryAdapter.getInstance().getCostItemSummary(Content.class);
                // If no summary is registered, contents add nothing and the quota's seven keys are
                // set to 0.
                if (summary != null) {
                    summary.addToSummary(content, contentValueSet, projectParam);
                }
            }

            //定额计算 此处作用内容价格
            setCostItemValueSet(quota.getPriceValueSet(), contentValueSet, 1);
            //定额计算 作用结果
            setCostItemValueSet(quota.getResultValueSet(), contentValueSet, quota.getQty());

            // Every key added here was just set by setCostItemValueSet, so none is missing when
            // read back.
            addCostQuotaValueSet(ownerValueSet,  quota.getResultValueSet());
        } else {
            //定额无内容 不在这里处理
            return ;
        }
    }

    private void addCostQuotaValueSet(IValueSet targetValueSet, ValueSet sourceValueSet) {
        targetValueSet.add("RGHZ", sourceValueSet.getValue("RGHZ"));
        targetValueSet.add("CLHZ", sourceValueSet.getValue("CLHZ"));
        targetValueSet.add("JXHZ", sourceValueSet.getValue("JXHZ"));
        targetValueSet.add("JGHZ", sourceValueSet.getValue("JGHZ"));
        targetValueSet.add("JGRGHZ", sourceValueSet.getValue("JGRGHZ"));
        targetValueSet.add("JGCLHZ", sourceValueSet.getValue("JGCLHZ"));
        targetValueSet.add("JGJXHZ", sourceValueSet.getValue("JGJXHZ"));
    }

    /**
     * Overwrites the seven summary keys of the target. Keys absent from the source become 0 rather
     * than keeping their old value.
     */
    private void setCostItemValueSet(ValueSet targetValueSet, ValueSet sourceValueSet, double time) {
        targetValueSet.setValue("RGHZ", getValue(sourceValueSet, "RGHZ", time));
        targetValueSet.setValue("CLHZ", getValue(sourceValueSet, "CLHZ", time));
        targetValueSet.setValue("JXHZ", getValue(sourceValueSet, "JXHZ", time));
        targetValueSet.setValue("JGHZ", getValue(sourceValueSet, "JGHZ", time));
        targetValueSet.setValue("JGRGHZ", getValue(sourceValueSet, "JGRGHZ", time));
        targetValueSet.setValue("JGCLHZ", getValue(sourceValueSet, "JGCLHZ", time));
        targetValueSet.setValue("JGJXHZ", getValue(sourceValueSet, "JGJXHZ", time));
    }

    /**
     * A missing tag gives 0. Otherwise the value is multiplied by time: 2.5 with time 4 gives 10.
     */
    private double getValue(ValueSet sourceValueSet, String tag, double time) {
        Double value = sourceValueSet.getValue(tag);
        if (value == null) {
            return 0;
        }

        return time * value;
    }

    private void updateQuotaTabel(Project project, List<Quota> quotas) {
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }

        for (Quota quota : quotas) {
            //模板中的定额不需要处理
            if (quota.isTemplateTab()) {
                continue;
            }

            //替换费用表中的表达式
            applyToCostTabel(quota.getCostTab(), quotaReplaceMap);
        }

    }

    private void updateStepCostTable(List<StepCost> stepcosts) {
        if (CollectionUtil.isEmpty(stepcosts)) {
            return;
        }
        for (StepCost stepCost : stepcosts) {
            applyToCostTabel(stepCost.getCostTab(), stepcostReplaceMap);
        }
    }

    private void updateSpeclistingTable(List<SpecListing> speclistings) {
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }

        for (SpecListing specListing : speclistings) {
            // Each spec listing has three tables rewritten, each with its own map. ZJHZ uses the
            // spec listing map, GF the gf map, and the template the quota map.
            applyToCostTabel(specListing.getCostTabByCode("ZJHZ"), speclistingReplaceMap);
            applyToCostTabel(specListing.getCostTabByCode("GF"), gfReplaceMap);

            applyToCostTabel(specListing.getCostTabTemplate(), quotaReplaceMap);
        }
    }

    private void applyToCostTabel(CostTab costTab, Map<String, String> replaceMap) {
        // An empty table is left unchanged.
        if (!costTab.hasChildren()) {
            return;
        }

        List<BaseItem> children = costTab.getChildren();
        for (BaseItem baseItem : children) {
            // Only direct CalcCostItem children are rewritten. Other item types and deeper levels
            // are not visited.
            if (baseItem instanceof CalcCostItem) {
                CalcCostItem cItem = (CalcCostItem) baseItem;
                applyToCalcCostItem(cItem, replaceMap);
            }
        }
    }

    private void applyToCalcCostItem(CalcCostItem cItem, Map<String, String> replaceMap) {
        Expression base = cItem.getBase();
        if (base != null) {
            String baseExpr = base.getExpr();
            // The whole expression must match a key after upper-casing, so "clf+jg" matches
            // "CLF+JG" and becomes "CLHZ". An expression that only contains a key, or a null or
            // empty mapped value, leaves the base unchanged.
            String newExpr = replaceMap.get(baseExpr.toUpperCase());
            if (StringUtil.isStringEmptyOrNull(newExpr)) {
                return;
            }
            base.setExpr(newExpr);
        }
    }

    /**
     * IS_CALC_JG is written only when the quota name contains "13". It is false for one named rule
     * file and true for all others. A missing name or missing project parameter leaves the flag as
     * it was.
     */
    private void setCalcJGParam(Project project) {
        String ruleFileName = project.getCostQuotaName();
        if (StringUtil.isStringEmptyOrNull(ruleFileName)) {
            return;
        }
        IProjectParam prjParam = project.getProjectParam();
        if (prjParam == null) {
            return;
        }

        if (ruleFileName.contains("13")) {
            prjParam.setBoolParam("IS_CALC_JG", !StringUtil.sameStr("厦门(清单13)", ruleFileName));
        }
    }

}
