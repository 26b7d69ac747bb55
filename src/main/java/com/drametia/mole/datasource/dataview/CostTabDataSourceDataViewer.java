/*
 * Extends the cost-tab viewer with a sum-row flag, flat audit total and difference, a fixed blank
 * column and a provisional marker, checking these before the base class runs. The sum flag
 * compares each item's code with sumCode, which is set through the constructor or the setter. The
 * audit total and difference are checked here first, so for these two fields the item's own audit
 * is used and the base's per-quota audit lookup is not reached.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.support.tools.StringUtil;

public class CostTabDataSourceDataViewer extends CostTabGetterDataViewer {
    /**
     * The item code that marks the sum row. The no-argument constructor leaves it unset until
     * setSumCode is called.
     */
    private String sumCode;
    public static final String IS_SUM = "isSumItem";

    public void setSumCode(String sumCode) {
        this.sumCode = sumCode;
    }

    public CostTabDataSourceDataViewer(String sumCode) {
        this.sumCode = sumCode;
    }
    public CostTabDataSourceDataViewer() {
        }
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // Unlike the base, these checks test obj directly without unwrapping a TreeNode. A wrapped
        // item therefore gets false, 0 or "" from these fields.
        if (IS_SUM.equals(fieldName)) {
            return isSumItem(obj);
        }
        // This match comes before super, so the difference comes from the item's own BaseAudit and
        // not from the quota tab audit.
        if (AUDIT_TOTAL_DIFF.equals(fieldName)) {
            return getAuditTotalDiff(obj);
        }
        if (StringUtil.sameStr(AUDIT_TOTAL, fieldName)) {
            return getAuditTotal(obj);
        }
        // This column is blank for every row.
        if (StringUtil.sameStr(fieldName, "zcbfuf_gcl")){
            return "";
        }
        // Items flagged as ZD show "暂定". All other items, and non-FlatCalcCostItem rows, show
        // blank.
        if(StringUtil.sameStr(fieldName,"isZD")){
            if(!(obj instanceof FlatCalcCostItem)) {
                return "";
            }
            FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) obj;
            return flatCalcCostItem.isZDItem() ? "暂定" :"";
        }
        return super.getFieldValue(obj, fieldName);
    }

    private double getAuditTotal(Object obj) {
        if (!(obj instanceof FlatCalcCostItem)) {
            return 0;
        }
        FlatCalcCostItem calcCostItem = (FlatCalcCostItem) obj;
        IAudit audit = calcCostItem.getAudit();
        if (!(audit instanceof BaseAudit)) {
            return 0;
        }
        return ((BaseAudit) audit).getAuditTotal();
    }

    /**
     * Example: total 500 with an audited total of 450 gives 50. Without a BaseAudit, the
     * difference is the full 500.
     */
    private double getAuditTotalDiff(Object obj) {
        if (!(obj instanceof FlatCalcCostItem)) {
            return 0;
        }
        FlatCalcCostItem calcCostItem = (FlatCalcCostItem) obj;
        IAudit audit = calcCostItem.getAudit();
        if (!(audit instanceof BaseAudit)) {
            return calcCostItem.getTotal();
        }
        return calcCostItem.getTotal() - ((BaseAudit) audit).getAuditTotal();
    }

    private boolean isSumItem(Object obj) {
        if (obj instanceof FlatCalcCostItem) {
            return StringUtil.sameStr(sumCode, ((FlatCalcCostItem) obj).getCode());
        }
        return false;
    }
}
