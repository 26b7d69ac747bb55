/*
 * Resolves progress-settlement values for grid cells from a field name. getPSFieldValue asks the
 * progress settlement service for the current audit name. It maps AT_, JS_ and SGF_ names
 * differently when that name is "监理", "发包人" or absent. Other names fall through, in order, to
 * summary, material fee, ratio, HT/PS constant, unfinished, extended-property and CostItem
 * lookups. Many values are read from the item's "PPROGRESS_SETTLEMENT" extended JSON object.
 * Others are fetched back through dataViewer.getFieldValue, so the viewer can re-enter this helper
 * for other names. Per-declaration values are keyed by the id of the static PrintCons.costItem,
 * which must hold a CostItem before such fields are requested.
 */
package com.drametia.mole.datasource.dataview;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: PSBaseItemGetterHelper.java
 */
public class PSBaseItemGetterHelper {
	/**
	 * 获取汇总字段数值
	 * @param dataViewer
	 * @param obj
	 * @param fieldName
	 * @return
	 */
    public static Double getSummFieldValue(AbstractDataViewer dataViewer, Object obj, String fieldName) {
        // Null is returned for any null argument, meaning "not a summary field", so the caller
        // moves on to other lookups.
        if (CollectionUtil.hasNull(dataViewer, obj, fieldName)) {
            return null;
        }
        if (!fieldName.startsWith("sum")) {
            return null;
        }
        // Caption rows carry no quantity, so their summed quantity is fixed at 0.
        if (obj instanceof Caption && StringUtil.sameStr("sumQty", fieldName)) {
            return 0.0;
        }
        // sumRatio pairs RATIO with PS_RATIO, sumTotal pairs total with PS_TOTAL, and sumQty pairs
        // totalqty with PS_QTY. Any other "sum" name leaves curFieldName empty and returns null.
        String curFieldName = "";
        String hisFieldName = "";
        if (StringUtil.sameStr("sumRatio", fieldName)) {
            curFieldName = "RATIO";
            hisFieldName = "PS_RATIO";
        } else if (StringUtil.sameStr("sumTotal", fieldName)) {
            curFieldName = "total";
            hisFieldName = "PS_TOTAL";
        }
        if (StringUtil.sameStr("sumQty", fieldName)) {
            curFieldName = "totalqty";
            hisFieldName = "PS_QTY";
        }

        if (StringUtil.isStringEmptyOrNull(curFieldName)) {
            return null;
        }
        // Both parts come through the viewer. For RATIO and PS_RATIO that lookup lands back in
        // getPSFieldValue's ratio branches.
        Object curValue = dataViewer.getFieldValue(obj, curFieldName);
        Object hisValue = dataViewer.getFieldValue(obj, hisFieldName);
        // Doubles and numeric strings are added, and anything else counts as 0. For example,
        // current "12.5" plus previous 30.0 gives 42.5, which is then rounded with
        // FuncMath.roundFloatTo to 2 places.
        double value = 0.0;
        if (curValue instanceof Double) {
            value += (Double) curValue;
        }
        if (curValue instanceof String) {
            if (NumberUtil.isDouble((String) curValue)) {
                value += Double.valueOf((String) curValue);
            }
        }
        if (hisValue instanceof Double) {
            value += (Double) hisValue;
        }
        if (hisValue instanceof String) {
            if (NumberUtil.isDouble((String) hisValue)) {
                value += Double.valueOf((String) hisValue);
            }
        }
        return FuncMath.roundFloatTo(value, 2);
    }

    /**
     * 根据字段名称获取进度结算字段数值
     * @param dataViewer 数据提供者
     * @param baseItem
     * @param fieldName 字段名称
     * @return
     */
    public static Object getPSFieldValue(AbstractDataViewer dataViewer, BaseItem baseItem, String fieldName) {
        // The service supplies the audit name here and, further down, the ratios and material
        // price differences.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        String curAuditname = service.getCurAuditName(baseItem);
        // Only these three prefixes go through the audit-stage mapping. Names that no branch
        // claims still fall through to the generic lookups below.
        if (fieldName.startsWith("AT_") || fieldName.startsWith("JS_") || fieldName.startsWith("SGF_")) {
            // With no current audit, the item's own values are shown. BQ totals need a CostItem,
            // the JS_ and ratio names plus AT_JSDJ and AT_CLJC give null, and AT_sumTotal is
            // renamed so getSummFieldValue handles it below.
            if (curAuditname == null) {
                // 没有当前审核流程，返回原始值
                if ("AT_BQ_TOTAL".equals(fieldName) || "SGF_TOTAL".equals(fieldName)) {
                    CostItem item = (CostItem) baseItem;
                    return item.getTotal();
                }
                if ("AT_sumTotal".equals(fieldName)) {
                    fieldName = "sumTotal";
                }
                if ("AT_BQ_AQWMSGF".equals(fieldName) || "SGF_AQWMSGF".equals(fieldName)) {
                    return getAQWMSGF(baseItem);
                }
                if ("AT_BQ_QTY".equals(fieldName) || "SGF_QTY".equals(fieldName)) {
                    return getQty(baseItem);
                }
                if ("AT_BQ_JSDJ".equals(fieldName) || "SGF_JSDJ".equals(fieldName)) {
                    return getExtendPropDouble(baseItem, "JSDJ");
                }
                if ("AT_BQ_CLJC".equals(fieldName) || "SGF_CLJC".equals(fieldName)) {
                    return getBQCLJC(baseItem, service);
                }
                if (("JS_QTY".equals(fieldName)) || ("JS_TOTAL".equals(fieldName)) || "_RATIO".equals(fieldName)
                    || "AT_JSDJ".equals(fieldName) || "AT_CLJC".equals(fieldName)) {
                    return null;
                }
            }
            // These current-period fields resolve the same way whatever the audit name is.
            if ("AT_BQ_TOTAL".equals(fieldName)) {
                CostItem item = (CostItem) baseItem;
                return item.getTotal();
            }
            if ("AT_BQ_AQWMSGF".equals(fieldName)) {
                return getAQWMSGF(baseItem);
                // 汇总的锁定
            } else if ("AT_sumTotal".equals(fieldName)) {
                return getATSumTotal(dataViewer, baseItem);
            } else if ("AT_BQ_QTY".equals(fieldName)) {
                return getQty(baseItem);
            } else if ("AT_BQ_JSDJ".equals(fieldName)) {
                return getExtendPropDouble(baseItem, "JSDJ");
            } else if ("AT_BQ_CLJC".equals(fieldName)) {
                return getBQCLJC(baseItem, service);
            }
            // SGF_ fields read the values stored under "监理_" keys. SGF_CLJC takes the current
            // declaration's entry from the "监理_JC" object.
            if ("SGF_QTY".equals(fieldName)) {
                return getExtendPropDouble(baseItem, "监理_QTY");
            }
            if ("SGF_TOTAL".equals(fieldName)) {
                return getExtendPropDouble(baseItem, "监理_TOTAL");
            }
            if ("SGF_JSDJ".equals(fieldName)) {
                return getExtendPropDouble(baseItem, "监理_JSDJ");
            }
            if ("SGF_CLJC".equals(fieldName)) {
                return getCurrentValue(getExtendPropJsonObject(baseItem, "监理_JC"));
            }

            // The rename lets the "_AQWMSGF" suffix step below sum the "监理" prefix through
            // summaryAQWMSGF.
            if ("SGF_AQWMSGF".equals(fieldName)) {
                fieldName = "监理_AQWMSGF";
            }

            // At the "监理" stage, JS_ fields stay blank and AT_ fields show the item's own
            // quantity, total, unit price and material price difference.
            if ("监理".equals(curAuditname)) {
                if (("JS_QTY".equals(fieldName)) || ("JS_TOTAL".equals(fieldName)) || ("JS_RATIO".equals(fieldName))) {
                    return null;
                }

                if ("AT_QTY".equals(fieldName)) {
                    return getQty(baseItem);
                }
                if ("AT_TOTAL".equals(fieldName)) {
                    CostItem item = (CostItem) baseItem;
                    return item.getTotal();
                }
                if ("AT_AQWMSGF".equals(fieldName)) {
                    return getAQWMSGF(baseItem);
                }
                if ("AT_JSDJ".equals(fieldName)) {
                    return getExtendPropDouble(baseItem, "JSDJ");
                }
                if ("AT_CLJC".equals(fieldName)) {
                    return getBQCLJC(baseItem, service);
                }
            }
            // At the "发包人" stage, JS_ fields show the item's own values and AT_ fields read "发包人_"
            // keys. JS_RATIO and AT_AQWMSGF are renamed so the generic steps below resolve them.
            if ("发包人".equals(curAuditname)) {
                if ("JS_QTY".equals(fieldName)) {
                    return getQty(baseItem);
                }
                if ("JS_TOTAL".equals(fieldName)) {
                    CostItem item = (CostItem) baseItem;
                    return item.getTotal();
                }
                if ("JS_RATIO".equals(fieldName)) {
                    fieldName = "RATIO";
                }

                if ("AT_QTY".equals(fieldName)) {
                    return getExtendPropDouble(baseItem, "发包人_QTY");
                }
                if ("AT_TOTAL".equals(fieldName)) {
                    return getExtendPropDouble(baseItem, "发包人_TOTAL");
                }
                if ("AT_AQWMSGF".equals(fieldName)) {
                    fieldName = "发包人_AQWMSGF";
                }
                if ("AT_JSDJ".equals(fieldName)) {
                    return getExtendPropDouble(baseItem, "发包人_JSDJ");
                }
                if ("AT_CLJC".equals(fieldName)) {
                    return getCurrentValue(getExtendPropJsonObject(baseItem, "发包人_JC"));
                }
            }
        }
        // Names not starting with "sum" get null here and continue down the chain.
        Double summFieldValue = getSummFieldValue(dataViewer, baseItem, fieldName);
        if (summFieldValue != null) {
            return summFieldValue;
        }
        // This suffix test comes before the HT/PS prefix test, so "HT_AQWMSGF" is summed across
        // spec listings rather than read as a single constant.
        if (fieldName.endsWith("_AQWMSGF")) {
            return summaryAQWMSGF(baseItem, fieldName);
        }

        // These three names match case-insensitively, and each ratio stays 0 if there is no
        // service. LJ_RATIO adds finished and current, for example 40 + 15 = 55.
        if ("RATIO".equalsIgnoreCase(fieldName)) {
            double curRatio = 0;
            if (service != null) {
                curRatio = service.getCurrentRatio(baseItem);
            }
            return curRatio;
        }
        if ("PS_RATIO".equalsIgnoreCase(fieldName)) {
            double FinishRatio = 0;
            if (service != null) {
                FinishRatio = service.getFinishRatio(baseItem);
            }
            return FinishRatio;
        }
        if ("LJ_RATIO".equalsIgnoreCase(fieldName)) {
            double LJRatio = 0;
            if (service != null) {
                LJRatio = service.getFinishRatio(baseItem) + service.getCurrentRatio(baseItem);
            }
            return LJRatio;
        }
        // The remaining HT- and PS-prefixed names, including PS_RATIO-like variants that missed
        // the checks above, are read through PSConstantUtil.
        if (fieldName.startsWith("HT") || fieldName.startsWith("PS")) {
            return PSConstantUtil.getDoubleValue(baseItem, fieldName);
        }
        // UF-prefixed names are derived from contract values minus accumulated sums. Null means
        // the name was not a UF field.
        Double ufFieldValue = getUnFinishedFieldValue(dataViewer, baseItem, fieldName);
        if (ufFieldValue != null) {
            return ufFieldValue;
        }

        if ("JSDJ".equals(fieldName)) {
            return getExtendPropDouble(baseItem, fieldName);
        }
        // CLJC casts the item to Material inside getBQCLJC.
        if ("CLJC".equals(fieldName)) {
            return getBQCLJC(baseItem, service);
        }

        if ("ADJUSTPRICE".equals(fieldName)) {
            return getExtendPropBooleanValue(baseItem, fieldName);
        }

        // Only these three price-difference summary names are read by name. Anything else returns
        // null so the calling viewer can fall back.
        if (baseItem instanceof CostItem) {
            CostItem item = (CostItem) baseItem;
            if ("AQWMSGFJCHZ".equals(fieldName) || "RGJCHZ".equals(fieldName) || "CLJCHZ".equals(fieldName)) {
                return item.getValueByName(fieldName);
            }
        }
        return null;
    }

    /**
     * 根据自定义字段名称获取布尔值
     * @param baseItem
     * @param fieldName
     * @return
     */
    private static boolean getExtendPropBooleanValue(BaseItem baseItem, String fieldName) {
        // A missing JSON object gives false. For an absent key, fastjson's getBooleanValue also
        // yields false.
        JSONObject obj = baseItem.getExtendProp("PPROGRESS_SETTLEMENT");
        if (obj == null) {
            return false;
        }
        return obj.getBooleanValue(fieldName);
    }

    /**
     * 根据自定义字段名称获取Json对象
     * @param baseItem
     * @param key
     * @return
     */
    private static JSONObject getExtendPropJsonObject(BaseItem baseItem, String key) {
        JSONObject obj = baseItem.getExtendProp("PPROGRESS_SETTLEMENT");
        if (obj == null) {
            return null;
        }
        return obj.getJSONObject(key);
    }

    /**
     * 获取审核合计
     * @param dataViewer 数据提供者
     * @param baseItem
     * @return
     */
    private static Object getATSumTotal(AbstractDataViewer dataViewer, BaseItem baseItem) {
        // Adds the "监理_TOTAL" JSON value to the viewer's PS_TOTAL, and returns the other when one
        // is null. PS_TOTAL must come back as a Double for the addition.
        Double value = getExtendPropDouble(baseItem, "监理_TOTAL");
        Object valueTotal = dataViewer.getFieldValue(baseItem, "PS_TOTAL");
        if (value == null) {
            return valueTotal;
        }
        if (valueTotal == null) {
            return value;
        }
        return value + (Double) valueTotal;
    }

    /**
     *  根据自定义字段名称获取数值
     * @param baseItem
     * @param fieldName
     * @return
     */
    private static Double getExtendPropDouble(BaseItem baseItem, String fieldName) {
        // Null is returned when either the JSON object or the key is missing, so callers can tell
        // "no data" from 0.
        JSONObject obj = baseItem.getExtendProp("PPROGRESS_SETTLEMENT");
        if (obj == null) {
            return null;
        }
        return obj.getDouble(fieldName);
    }

    /**
     * 获取本期材料价差
     * @param baseItem
     * @param service
     * @return
     */
    private static Object getBQCLJC(BaseItem baseItem, IProgressSettlementService service) {
        // The item must be a Material whose root is a Project, otherwise the result is null. The
        // tax rate is passed only when the CL_JC_JS parameter, default true, is on; otherwise 0 is
        // passed.
        Material material = (Material) baseItem;
        IBaseItem item = material.getRoot();
        if (!(item instanceof Project)) {
            return null;
        }
        Project project = (Project) item;
        IProjectParam projectParam = project.getProjectParam();
        boolean calcSJ = projectParam.getBoolParam("CL_JC_JS", true);
        double sj = 0;
        if (calcSJ) {
            sj = getSJRate(project);
        }
        return service.getCLJC(material, getCurrentId(), sj);
    }

    /**
     * 从json对象中获得当前申报版本的数值
     * @param jsonObject
     * @return
     */
    private static Double getCurrentValue(JSONObject jsonObject) {
        // Keys are declaration ids as strings, so id 17 reads the entry "17". A null or empty
        // object gives null.
        if (jsonObject == null || jsonObject.isEmpty()) {
            return null;
        }
        String key = String.valueOf(getCurrentId());
        return jsonObject.getDouble(key);
    }

    /**
     * 获取当前申报版本
     * @return
     */
    private static long getCurrentId() {
        // Reads shared static state: PrintCons.costItem must already hold a CostItem when this
        // runs.
        CostItem costItem = (CostItem) PrintCons.costItem;
        return costItem.getId();
    }

    /**
     * 获取未完成字段的数值
     * @param dataViewer 数据提供者
     * @param baseItem
     * @param fieldName 字段名称
     * @return
     */
    private static Double getUnFinishedFieldValue(AbstractDataViewer dataViewer, BaseItem baseItem, String fieldName) {
        // Only UF-prefixed names are handled. Null tells the caller to keep looking.
        if (CollectionUtil.hasNull(dataViewer, baseItem, fieldName)) {
            return null;
        }
        if (!fieldName.startsWith("UF")) {
            return null;
        }
        if ((baseItem instanceof Caption) && StringUtil.sameStr("UF_QTY", fieldName)) {
            return 0.0;
        }

        // UF_QTY is HT_QTY minus sumQty, and UF_TOTAL works the same way with totals; for example
        // 100 − 35.456 = 64.544, rounded to 64.54. UF_RATIO is 100 − sumRatio. Negative results
        // clamp to 0, and other UF names give 0.0.
        double value = 0;
        if ("UF_QTY".equals(fieldName)) {
            Object htValue = dataViewer.getFieldValue(baseItem, "HT_QTY");
            Object sumValue = dataViewer.getFieldValue(baseItem, "sumQty");
            double htQty = getDoubleValue(htValue);
            double sumQty = getDoubleValue(sumValue);
            value = htQty - sumQty;
        } else if ("UF_TOTAL".equals(fieldName)) {
            Object htValue = dataViewer.getFieldValue(baseItem, "HT_TOTAL");
            Object sumValue = dataViewer.getFieldValue(baseItem, "sumTotal");
            double htTotal = getDoubleValue(htValue);
            double sumTotal = getDoubleValue(sumValue);
            value = htTotal - sumTotal;
        } else if ("UF_RATIO".equals(fieldName)) {
            Object sumRadioValue = dataViewer.getFieldValue(baseItem, "sumRatio");
            double sumRadio = getDoubleValue(sumRadioValue);
            value = 100 - sumRadio;
        }
        if (value < 0) {
            value = 0;
        }
        return FuncMath.roundFloatTo(value, 2);
    }

    /**
     * 获取数据表格字段值
     * @param value
     * @return
     */
    private static double getDoubleValue(Object value) {
        // Non-numeric or null values count as 0, so missing cells do not break the subtraction.
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof String) {
            if (NumberUtil.isDouble((String) value)) {
                return Double.valueOf((String) value);
            }
        }
        return 0;
    }

    /**
     * 获取工程量属性获取(清单子目)
     * @param baseItem
     * @return
     */
    private static Double getQty(BaseItem baseItem) {
        // Only Listing and Quota rows carry a quantity here. Other types give null.
        if (baseItem instanceof Listing) {
            Listing listing = (Listing) baseItem;
            return listing.getQty();
        }
        if (baseItem instanceof Quota) {
            Quota quota = (Quota) baseItem;
            return quota.getQty();
        }
        return null;
    }

    /**
     * 获取安全文明施工费属性
     * @param baseItem
     * @return
     */
    private static Double getAQWMSGF(BaseItem baseItem) {
        // Only SubProject and UnitProject rows carry this fee directly. Other types give null.
        if (baseItem instanceof SubProject) {
            SubProject subProject = (SubProject) baseItem;
            return subProject.getAQWMSGF();
        }
        if (baseItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) baseItem;
            return unitProject.getAQWMSGF();
        }
        return null;
    }

    /**
     * 汇总安全文明施工费
     * @param baseItem
     * @param fieldName 字段名称
     * @return
     */
    public static Double summaryAQWMSGF(BaseItem baseItem, String fieldName) {
        // Project-level items sum all their SpecListing children, and other items use their
        // enclosing SpecListing. No spec listing gives null, while specs lacking a "CS" StepCost
        // or an AQWMSGF row add nothing, so the sum can be 0.0.
        List<SpecListing> specs = new ArrayList<>();
        if (baseItem instanceof Project || baseItem instanceof SubProject || baseItem instanceof UnitProject) {
            specs = baseItem.getChildrenByClass(SpecListing.class);
        } else {
            SpecListing spcOwner = (SpecListing) baseItem.getOwnerByClass(SpecListing.class);
            if (spcOwner != null) {
                specs.add(spcOwner);
            }
        }
        if (CollectionUtil.isEmpty(specs)) {
            return null;
        }
        double result = 0.0;
        for (SpecListing specListing : specs) {
            IScript findObj = specListing.getObjectByName("CS");
            if (!(findObj instanceof StepCost)) {
                continue;
            }
            StepCost stepCost = (StepCost) findObj;
            CostTab csCostTab = stepCost.getCostTab();
            int index = csCostTab.getItemIndexByCode("AQWMSGF");
            if (index < 0) {
                continue;
            }
            BaseItem item = csCostTab.getItem(index);
            // The prefix is HT or PS when the name starts with one, otherwise the text before the
            // first underscore. For example, "发包人_AQWMSGF" reads the "发包人" TOTAL of the AQWMSGF
            // row.
            String prefix = "HT";
            if (fieldName.startsWith("HT")) {
                prefix = "HT";
            } else if (fieldName.startsWith("PS")) {
                prefix = "PS";
            } else {
                String[] keys = fieldName.split("_");
                prefix = keys[0];
            }

            result += PSConstantUtil.getDoubleValue(item, prefix, "TOTAL");

        }
        return result;
    }

    /**
     * 获取税金费率
     * @param project
     * @return
     */
    private static double getSJRate(Project project) {
        // SJ is either a plain number, so "9" gives 9.0, or an expression that is evaluated
        // against the project.
        String rateStr = project.getSJ();
        if (NumberUtil.isDouble(rateStr)) {
            return Double.valueOf(rateStr);
        }
        Expression expr = new Expression();
        expr.setExpr(rateStr);
        expr.calc(project);
        return expr.getValue();
    }
}
