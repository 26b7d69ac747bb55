/*
 * Builds full-cost report rows as JSON objects from the items under a spec listing. The public
 * entry points find a named step cost or unit cost, or take a caption, and pass its items to
 * genDataModes. addDataModels then walks captions recursively and emits one caption row or one
 * listing row per item. Listing and quota rows are priced through a single FullCostItem shared by
 * the whole walk: each item is added, calculated, read and removed in turn. A listing row holds
 * its quota rows under the "子项" key, and unit prices are totals divided by quantity.
 */
package com.drametia.mole.reportctrl.datasource;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FullCostDataSourceHelper {
    
    /**
     * 根据步骤项目名称获取步骤下的清单数据
     */
    public static List<JSONObject> getFullCostItemsBySpecCost(String preStepCost, CostItem specListing) {
        // Returns null in three cases: the source is not a SpecListing, the name does not resolve
        // to a CostItem, or ReportFilterUtil excludes the found item.
        if (!(specListing instanceof SpecListing)) {
            return null;
        }
        SpecListing specCostListing = (SpecListing) specListing;
        IScript findStepCost = specCostListing.getObjectByName(preStepCost);
        if (!(findStepCost instanceof CostItem)) {
            return null;
        }
        CostItem userStepCost = (CostItem) findStepCost;
        if (!ReportFilterUtil.isAddItem(userStepCost)) {
            return null;
        }
        // getFullCostItemsByUnitCost passes 0 here instead of 1.
        List<CostItem> tempList = CalcUtil.getItems(userStepCost, 1);
        return genDataModes(specCostListing, tempList);
    }
    
    /**
     * An empty item list yields null, not an empty list. One FullCostItem is created per call and
     * reused for every listing and quota row.
     */
    private static List<JSONObject> genDataModes(SpecListing specListing, List<CostItem> itemList) {
        if (CollectionUtil.isEmpty(itemList)) {
            return null;
        }
        FullCostItem costitem = new FullCostItem(specListing);
        List<JSONObject> result = new ArrayList<>();
        addDataModels(specListing, itemList, costitem, result, "");
       return result;
    }
    
    /**
     * i is the position in the whole list, Listings included, so caption codes count every
     * sibling. In [Listing, Caption] the caption gets code "2".
     */
    private static void addDataModels(SpecListing specListing, List<CostItem> itemList, FullCostItem costitem, List<JSONObject> result, String preCapCode) {
        for (int i = 0; i < itemList.size(); i++) {
            CostItem costItem = itemList.get(i);
            if (costItem instanceof Caption) {
                Caption cap = (Caption) costItem;
                JSONObject obj = null;
                // When chapters are filtered out, no caption row is emitted. The caption's
                // children are still flattened into result, with an empty code prefix.
                if (!SummaryScriptletSource.isFilterChapter()) { // 是否导出章节
                    obj = genCaptionDataModel(cap, preCapCode, i);
                    result.add(obj);
                }
                List<BaseItem> capItems = cap.getDirectChildren();
                // Only CostItem children are recursed into, and the new caption's code becomes the
                // prefix for nested captions.
                addDataModels(specListing, TypeCastUtil.filterAndCastToType(capItems, CostItem.class), costitem, result, obj == null ? "" : obj.getString("编码"));
            } else if (costItem instanceof Listing) {
                JSONObject model = genBaseDataModel(costItem, costitem);
                result.add(model);
            }
        }
    }
    
    /**
     * 生成基础信息
     */
    private static JSONObject genBaseDataModel(CostItem costItem, FullCostItem costitem) {
        Project project = getProject(costItem);
        if (project == null) {
            return null;
        }
        // The item is added to the shared accumulator and calculated with the project's parameters
        // before any totals are read.
        costitem.addCostItem(costItem);
        costitem.calc(project.getProjectParam());
        
        JSONObject object = new JSONObject();
        if (costItem instanceof Listing) {
            object.put("序号", ((Listing) costItem).getDispSNo());
        }
        object.put("标示", costItem.getId());
        object.put("编号", costItem.getDispCode());
        // Anything that is not a Listing is cast to Quota, since only listings and their quotas
        // reach this method.
        object.put("单位", costItem instanceof Listing ? ((Listing) costItem).getCalcUnit() : ((Quota) costItem).getCalcUnit());
        object.put("名称", getReportTagName(costItem));
        object.put("是清单", true);
        double qty     = costItem instanceof Listing ? ((Listing) costItem).getQty() : ((Quota) costItem).getQty();
        object.put("工程量", qty);
        object.put("补零工程量", costItem instanceof Listing ? ((Listing) costItem).getFormatQty() : ((Quota) costItem).getFormatQty());
        object.put("单价", calcCostPrice(costItem, costitem.getTotal(), qty));
        object.put("合价", costitem.getTotal());
        object.put("备注", CostItemUtil.getRemark(costItem));
        
        // Each component below is read by its cost-item name and shown per unit through
        // getValueByName.
        object.put("人工费", getValueByName(costitem, "RGFHJ", qty));
        object.put("材料费", getValueByName(costitem, "CLFHJ", qty));
        object.put("乙供设备费", getValueByName(costitem, "YGSBF", qty));
        object.put("机具费", getValueByName(costitem, "JXFHJ", qty));
        object.put("企业管理费", getValueByName(costitem, "QGF", qty));
        object.put("风险费", getValueByName(costitem, "FXF", qty));
        object.put("利润", getValueByName(costitem, "LR", qty));
        object.put("规费", getValueByName(costitem, "GF", qty));
        object.put("税金", getValueByName(costitem, "SJ", qty));
        object.put("措施项目费", getValueByName(costitem, "CSHJ", qty));
        object.put("其他项目费", getValueByName(costitem, "QTHJ", qty));
        // The item is removed before the quota rows are built, because those rows reuse the same
        // accumulator for each quota in turn.
        costitem.removeCostItem(costItem);
        if (costItem instanceof Listing) {
            object.put("子项", genQuotaDataModel(costitem, (Listing) costItem));
        }
        return object;
    }

    /**
     * 取全费用模式下的值并转换为单价显示
     */
    private static Double getValueByName(FullCostItem costitem, String value, double qty) {
        // A null value stays null. With zero quantity the raw total is returned. Otherwise it is
        // divided by qty, so 300 over 4 gives 75 before rounding.
        Double value_ = costitem.getValueByName(value);
        if (value_ == null) {
            return null;
        }
        if (NumberUtil.doubleIsZero(qty)) {
            return value_;
        }
        return FuncMath.roundFloatTo(value_ / qty, - 2);
    }
    
    /**
     * Uses the item's root when it is a Project, and otherwise falls back to the active project
     * from ProjectHelperManager.
     */
    private static Project getProject(CostItem costItem) {
        IBaseItem od = costItem.getRoot();
        return od instanceof Project ? (Project) od : ProjectHelperManager.getInstance().getActiveProject();
    }
    
    /**
     * 取定额子项
     */
    private static List<JSONObject> genQuotaDataModel(FullCostItem costitem, Listing listing) {
        // A listing without quotas gives null under "子项", not an empty list.
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return null;
        }
        List<JSONObject> result = new ArrayList<>();
        for (Quota quota : quotas) {
            result.add(genBaseDataModel(quota, costitem));
        }
        return result;
    }
    
    private static JSONObject genCaptionDataModel(Caption caption, String preCapCode, int aIdx) {
        JSONObject object = new JSONObject();
        object.put("标示", caption.getId());
        // Top-level captions, or captions without a parent code, get their position plus one. A
        // nested caption at i=2 under parent "2" gets "2.3".
        if (caption.getLevel() == 0 || StringUtil.isStringEmptyOrNull(preCapCode)) {
            object.put("编码", Integer.toString(aIdx + 1));
        } else {
            object.put("编码", String.format("%s.%d", preCapCode, aIdx + 1));
        }
        
        if (SummaryScriptletSource.isChapterHasBracket()) {
            object.put("编号", "[" + object.getString("编码") + "]");
        } else {
            object.put("编号", object.getString("编码"));
        }
        
        object.put("单位", caption.getCalcUnit());
        object.put("名称", getReportTagName(caption));
        object.put("是清单", false);
        // A zero quantity is stored as null so the cell stays blank.
        object.put("工程量", NumberUtil.doubleIsZero(caption.getQty()) ? null : caption.getQty());
        object.put("单价", calcCostPrice(caption, caption.getTotal(), caption.getQty()));
        object.put("合价", caption.getTotal());
        object.put("备注", CostItemUtil.getRemark(caption));
        return object;
    }
    
    public String getCalcTypeToString(Listing listing) {
        if (listing != null) {
            return listing.getCalcType().toString();
        }
        return null;
    }
    
    /**
     * Zero quantity gives 0. Otherwise the result is total / qty, for example 1250 / 4 = 312.5,
     * rounded to the owner's "Total" precision, or to "StepCostListing.Total" when the owner is a
     * StepCost.
     */
    private static Double calcCostPrice(CostItem costItem, double total, double qty) {
        if (NumberUtil.doubleIsZero(qty)) {
            return 0D;
        }
        Project prj = getProject(costItem);
        IProjectParam projectParam = prj.getProjectParam();
        IBaseItem owner = costItem.getOwner();
        int     totalDec = projectParam.getPrecision(owner, "Total");
        if (owner instanceof StepCost) {
            totalDec = projectParam.getPrecision("StepCostListing.Total");
        }
        return FuncMath.roundFloatTo(total / qty, totalDec);
    }
    
    public static String getReportTagName(CostItem costItem) {
        // The tag ID is prefixed only when EXPORT_INCLUDETAG_NAME is true and the tag is
        // non-empty. Tag "A1" with name "Wall" gives "A1Wall", and a null name adds nothing.
        boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
        StringBuilder sb = new StringBuilder();
        if (costItem.getName() != null && ! StringUtil.isStringEmptyOrNull(costItem.getTagID()) && listingTagName) {
            sb.append(costItem.getTagID());
            sb.append(costItem.getName());
        } else if (costItem.getName() != null && ! StringUtil.isStringEmptyOrNull(costItem.getTagID()) && ! listingTagName) {
            sb.append(costItem.getName());
        } else if (costItem.getName() != null && StringUtil.isStringEmptyOrNull(costItem.getTagID())) {
            sb.append(costItem.getName());
        }
        // A listing's feature text is appended on a new line after the name.
        if (costItem instanceof Listing) {
            Listing listing = (Listing) costItem;
            if (! StringUtil.isStringEmptyOrNull(listing.getFeature())) {
                sb.append("\r\n").append(listing.getFeature());
            }
        }
        return sb.toString();
    }
    
    /**
     * 根据项目名称获取单个项目下的单位造价报表数据
     */
    public static List<JSONObject> getFullCostItemsByUnitCost(String preUnitCost, CostItem costItem) {
        if (costItem instanceof SpecListing) {
            SpecListing speclisting = (SpecListing) costItem;
            IScript findUnitCost = speclisting.getObjectByName(preUnitCost);
            if (!(findUnitCost instanceof CostItem)) {
                return null;
            }
            CostItem userUnitCost = (CostItem) findUnitCost;
            if (ReportFilterUtil.isAddItem(userUnitCost)) {
                userUnitCost = (CostItem) findUnitCost;
                // Returns null when the unit cost has no items.
                List<CostItem> tempList = CalcUtil.getItems(userUnitCost, 0);
                if (CollectionUtil.isEmpty(tempList)) {
                    return null;
                }
                return genDataModes(speclisting, tempList);
            }
        } else if (costItem instanceof Caption) {
            Caption cap = (Caption) costItem;
            if (ReportFilterUtil.isAddItem(costItem)) {
                SpecListing speclisting = (SpecListing) cap.getOwnerByClass(SpecListing.class);
                return genDataModes(speclisting, TypeCastUtil.filterAndCastToType(cap.getDirectChildren(), CostItem.class));
            }
        }
        return null;
    }
}
