/*
 * Resolves report grid cell values for a Quota row by matching the field name against a chain of
 * keys and reading the value from the quota, its audit or helper utilities. The dj keys read named
 * values with getValueByName, the hj keys go through CostItemUtil.getTotalValue, and the material
 * and equipment amounts are rounded to DEF_PREC. Keys the chain does not match go to
 * PSBaseItemGetterHelper first and only then to the inherited dispatch viewer, so a key handled
 * here takes precedence over both.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaCostTabService;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.grid.dataviewer.DispatchCommandDataViwer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 报表通用GetValue
 *
 */
public class QuotaGetterDataViewer extends DispatchCommandDataViwer {
    /**
     * Precision passed to FormatUtil.roundDecimal for the material and equipment amounts below.
     */
    private static final int DEF_PREC = 6;

    /**
     * The object is cast to Quota before any key is checked, so only quota rows may be passed in.
     * Some keys match case-insensitively, while others must match exactly, such as qty.expr and
     * the material and equipment keys.
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {

        //取定额基本属性
        Quota quota = (Quota) obj;

        //直接返回的基本属性
        if ("code".equalsIgnoreCase(fieldName)) {

            String strCode;
            // The code is shown only for quotas whose root is a Project; a quota with no root or
            // with another kind of root yields null.
            if (quota.getRoot() == null || !(quota.getRoot() instanceof Project)) {
                return null;
            }
            strCode = quota.getDispCode();
            if (QuotaAdjustDealer.isSysQuota(quota)) {
                // For system quotas the display code is cut at its first L, e.g. 1-23L2 becomes
                // 1-23; a code with no L is returned whole.
                int index = strCode.indexOf("L");
                return index >= 0 ? strCode.substring(0, index) : strCode;
            }
            return quota.getDispCode();

        } else if ("adjustNo".equalsIgnoreCase(fieldName)) {
            // When the adjustment is hidden an empty string is returned, not null.
            if (!quota.adjustVisible()) {
                return "";
            }
            return quota.getAdjustNoString();
        } else if ("totalqty".equalsIgnoreCase(fieldName)) {
            return quota.getFormatQty();
        } else if ("qty".equalsIgnoreCase(fieldName)) {
            return quota.getQty();
        } else if ("qty.expr".equals(fieldName)) {
            return quota.getFormula().getDispExpr();
        } else if ("zcfdj".equals(fieldName)) {
            return ModifyZCOrSBUtil.getMatePriceDisplay(quota, "Z");
        } else if ("sbfdj".equals(fieldName)) {
            return ModifyZCOrSBUtil.getMatePriceDisplay(quota, "SB");
        } else if ("ygsbfdj".equals(fieldName)) {
            return quota.getValueByName("YGSBF");
        } else if ("rgfdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("RGFHJ");
        } else if ("clfdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("CLFHJ");
        } else if ("jxfdj".equalsIgnoreCase(fieldName)) {
            // These quotas read JJFHJ here. All others read JXFHJ.
            if (CostQuotaUtil.is16Or17CostQuota(quota)) {
                fieldName = "JJFHJ";
            } else {
                fieldName = "JXFHJ";
            }
            return quota.getValueByName(fieldName);
        } else if ("glfdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("QGF");
        } else if ("lrdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("LR");
        } else if ("fxfdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("FXF");
        } else if ("gfdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("GF");
        } else if ("sjdj".equalsIgnoreCase(fieldName)) {
            return quota.getValueByName("SJ");
        } else if ("zcf".equals(fieldName)) {
            // The material amount is read from the quota's own value, while zcfhj below reads the
            // same name from the result value set. A missing value stays null and is not rounded.
            Double curValue = quota.getValueByName("ZCF");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("zcfhj".equals(fieldName)) {
            Double curValue = quota.getResultValueSet().getValue("ZCF");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("zcfhjg".equals(fieldName)) {
            Double curValue = quota.getValueByName("ZCFHJG");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("zcfhjghj".equals(fieldName)) {
            Double curValue = quota.getResultValueSet().getValue("ZCFHJG");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("sbf".equals(fieldName)) {
            Double curValue = quota.getValueByName("SBF");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("sbfhj".equals(fieldName)) {
            Double curValue = quota.getResultValueSet().getValue("SBF");
            if (curValue != null) {
                return FormatUtil.roundDecimal(curValue, DEF_PREC);
            }
            return null;
        } else if ("rgfhj".equalsIgnoreCase(fieldName)) {
            return CostItemUtil.getTotalValue(quota, "RGFHJ");
        } else if ("clfhj".equalsIgnoreCase(fieldName)) {
            return CostItemUtil.getTotalValue(quota, "CLFHJ");
        } else if ("jxfhj".equalsIgnoreCase(fieldName)) {
            if (CostQuotaUtil.is16Or17CostQuota(quota)) {
                return CostItemUtil.getTotalValue(quota, "JJFHJ");
            } else {
                return CostItemUtil.getTotalValue(quota, "JXFHJ");
            }
        } else if ("glfhj".equalsIgnoreCase(fieldName)) {
            return CostItemUtil.getTotalValue(quota, "QGF");
        } else if ("fxfhj".equalsIgnoreCase(fieldName)) {
            return CostItemUtil.getTotalValue(quota, "FXF");
        } else if ("lrhj".equalsIgnoreCase(fieldName)) {
            return CostItemUtil.getTotalValue(quota, "LR");
        } else if ("audit.totalDiff".equalsIgnoreCase(fieldName)) {
            // Without a QuotaAudit the difference falls back to the quota's own total rather than
            // to zero.
            QuotaAudit audit = getQuotaAuditByListing(quota);
            if (audit != null) {
                return audit.getTotalDiff(quota);
            } else {
                return quota.getTotal();
            }
        } else if ("audit.auditQty".equals(fieldName)) {
            QuotaAudit audit = getQuotaAuditByListing(quota);
            if (audit != null) {
                // The audited quantity exists only with a QuotaAudit; otherwise the value is null.
                return FormatUtil.roundDecimal(audit.getAuditQty(), -5);
            }
            return null;
        } else if ("calcType".equalsIgnoreCase(fieldName)) {

            // Only the TOTAL_PRICE and CONSULTED_PRICE calc types get a fixed label; every other
            // type yields null.
            if (CalcType.TOTAL_PRICE == quota.getCalcType()) {
                return "合价";
            }
            if (CalcType.CONSULTED_PRICE == quota.getCalcType()) {
                return "议价";
            }
            return null;

        } else if ("costTab".equalsIgnoreCase(fieldName)) {

            return QuotaCostTabService.getQuotaCostTabName(quota);

        } else if ("spec".equalsIgnoreCase(fieldName)) {
            return QuotaDefSingleton.searchQuotaName(quota.getQuotaDef());
        } else if ("fallEffectItems".equalsIgnoreCase(fieldName)) {

            // Merges the fall-effect text and the HNTTZF text into one ';'-separated list, then
            // renders the entries one per line through getCommaText. If only HNTTZF is set, it is
            // returned as is and not formatted.
            String hnttzf = quota.getHNTTZF();
            String fallEffectDiplay = quota.getFallEffectDiplay();
            if (StringUtil.isStringEmptyOrNull(fallEffectDiplay) && StringUtil.isStringEmptyOrNull(hnttzf)) {
                return "";
            } else if (StringUtil.isStringEmptyOrNull(fallEffectDiplay)) {
                return hnttzf;
            } else if (!StringUtil.isStringEmptyOrNull(hnttzf) && !StringUtil.isStringEmptyOrNull(fallEffectDiplay)) {
                // The separator is added only when the text does not already end with ';', so a;
                // with b and a with b both give a;b. If only the fall-effect text is set, it is
                // formatted alone.
                if (fallEffectDiplay.lastIndexOf(";") == fallEffectDiplay.length() - 1) {
                    fallEffectDiplay = fallEffectDiplay + hnttzf;
                } else {
                    fallEffectDiplay = fallEffectDiplay + ";" + hnttzf;
                }
            }
            String[] split = fallEffectDiplay.split(";");
            return StringUtil.getCommaText(Arrays.asList(split), ";\n", 0x2460, true);
        } else if ("QFLB".equalsIgnoreCase(fieldName)) {
            // 取定额对象QFLB
            return quota.getQFLB();
        } else if ("DXXS".equalsIgnoreCase(fieldName)) {
            // 取定额对象DXXS
            IBaseItem root = quota.getRoot();
            // DXXS is given only for quotas under a Project; otherwise the value is an empty
            // string.
            if (root instanceof Project) {
                return quota.getDXXS();
            } else {
                return "";
            }

        } else if ("name".equalsIgnoreCase(fieldName)) {
            StringBuilder sb = new StringBuilder();

            // When a tag ID is present, its first character prefixes the name, e.g. tag Z1 with
            // name Pipe gives ZPipe.
            String tagID = quota.getTagID();
            if (tagID != null) {
                sb.append(tagID.charAt(0));
            }

            sb.append(quota.getDisplayName());

            return sb.toString();
        } else if ("adjustNameList".equalsIgnoreCase(fieldName)) {
            List<String> adjustNameList = quota.getDisplayAdjExprList();
            return StringUtil.getCommaText(adjustNameList, ";\n", 0x2460, true);
        } else if ("bgjType".equalsIgnoreCase(fieldName)) {
            BGJType bgjType = quota.getBgjType();
            // A missing BGJ type is shown with the BGJ_NONE name instead of null.
            if (bgjType == null) {
                return BGJType.BGJ_NONE.getName();
            }
            return bgjType.getName();
        } else if ("listingSource".equalsIgnoreCase(fieldName) && quota.isEnterpriseData()) {
            return "企业库";
        }
        // A null result from the helper means the key was not handled, and the key goes on to the
        // parent viewer.
        Object psValue = PSBaseItemGetterHelper.getPSFieldValue(this, quota, fieldName);
        if (psValue != null) {
            return psValue;
        }

        return super.getFieldValue(obj, fieldName);
    }


    /**
     * Returns the quota's audit only when it is a QuotaAudit; a null audit or any other IAudit
     * gives null, which the callers above treat as no audit.
     */
    protected QuotaAudit getQuotaAuditByListing(Quota quota) {
        IAudit iAudit = quota.getAudit();
        if (!(iAudit instanceof QuotaAudit)) {
            return null;
        }
        QuotaAudit audit = (QuotaAudit) iAudit;
        return audit;
    }


}
