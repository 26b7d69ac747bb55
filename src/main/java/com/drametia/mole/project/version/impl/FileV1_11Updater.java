/*
 * Brings a project to version 1.11 by giving an audit item to each extended cost of a specialty
 * listing that lacks one, then copying an audited total into some of those costs. Nothing happens
 * unless the project itself has an audit. For each extended cost of type CostDetail, the listing's
 * QT cost tab is searched for a calc row whose base expression names the cost's fee tag. That
 * row's audit base value is written to the cost's audit and down its first-child chain.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 
 * ClassName: FileV1_11Updater 
 * Function:  工程文件1.11版本升级转换器，为专业清单的扩展费用补建审计项并回填审计值
 */
public class FileV1_11Updater extends AbstractUpdater {

    // 工程文件版本
    private static final String VERSION = "1.11";

    public FileV1_11Updater() {
        super(VERSION);
    }

    /**
     * @see com.drametia.mole.project.version.inf.AbstractUpdater#updateProject(com.drametia.atom.cost.business.project.Project, boolean)
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project.getAudit() == null) {
            return;
        }
        Class[] findType = new Class[] { SpecListing.class };
        List<BaseItem> bList = project.getChildItemByClass(findType, findType);
        if (CollectionUtil.isEmpty(bList)) {
            return;
        }
        for (BaseItem bItem : bList) {
            if (!(bItem instanceof SpecListing)) {
                continue;
            }
            SpecListing spec = (SpecListing) bItem;
            List<CostItem> extCosts = spec.getExtendCosts();
            // The QT tab is looked up once per listing. When it is null, audit items are still
            // built but no totals are copied.
            CostTab ct = spec.getCostTabByCode("QT");
            if (CollectionUtil.isEmpty(extCosts)) {
                continue;
            }
            for (CostItem ext : extCosts) {
                // 只处理尚无审计项的扩展费用
                if (ext.getAudit() != null) {
                    continue;
                }
                // This runs before the type checks below, so RGPriceDiffSum costs also get an
                // audit item, only without a copied total.
                CostAuditManager.getInstance().buildAuditItem(ext, false);
                if (ct == null || ext instanceof RGPriceDiffSum) {
                    continue;
                }
                if (ext instanceof CostDetail) {
                    Double total = getAuditTotal(ct, ((CostDetail) ext).getFeeTag());
                    // A null total means no usable QT row was found, so the new audit keeps
                    // whatever buildAuditItem set.
                    if (total != null) {
                        ((BaseAudit) ext.getAudit()).setAuditTotal(total);
                        setAuditTotalFirstChild(ext, total);
                    }
                }
            }
        }
    }

    /**
     * Walks down the first child only. Each first child that is a CostItem with an audit gets the
     * same total if its audit is a BaseAudit, and the walk stops at the first child lacking
     * either; with ext → A (audit) → B (no audit), only A is set.
     */
    private void setAuditTotalFirstChild(CostItem costItem, double auditTotal) {
        if (costItem.subSize() > 0) {
            BaseItem bItem = costItem.getItem(0);
            if (bItem instanceof CostItem && ((CostItem) bItem).getAudit() != null) {
                IAudit audit = ((CostItem) bItem).getAudit();
                if (audit instanceof BaseAudit) {
                    ((BaseAudit) audit).setAuditTotal(auditTotal);
                }
                setAuditTotalFirstChild((CostItem) bItem, auditTotal);
            }
        }
    }

    /**
     * Returns null when the tab has no audit or no children. The first CalcCostItem whose base
     * expression equals feeCode, ignoring case, decides the result, so if its audit is not a
     * NormalCalcCostItemAudit the search ends with null instead of trying later rows.
     */
    private Double getAuditTotal(CostTab ct, String feeCode) {
        if ((ct.getAudit() == null) || (ct.subSize() == 0)) {
            return null;
        }
        for (BaseItem bItem : ct.getChildren()) {
            if (!(bItem instanceof CalcCostItem)) {
                continue;
            }
            CalcCostItem cItem = (CalcCostItem) bItem;
            if (!feeCode.equalsIgnoreCase(cItem.getBaseExpression())) {
                continue;
            }
            if (cItem.getAudit() instanceof NormalCalcCostItemAudit) {
                NormalCalcCostItemAudit ncAudit = (NormalCalcCostItemAudit) cItem.getAudit();
                return ncAudit.getAuditBaseValue();
            }
            break;
        }
        return null;
    }
}
