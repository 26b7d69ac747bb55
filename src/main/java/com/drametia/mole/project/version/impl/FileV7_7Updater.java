/*
 * Upgrades a project to version 7.7 in four ordered steps. Content adjustment coefficients are
 * reset to 1, component material quantities are recalculated, FIRST_IN_BID is set true on
 * in-controlling projects, and audited totals of certain quotas are summed into a YCPWF value on
 * each listing. The YCPWF step writes the listing's result, then walks the owner chain through
 * addToOwner and addToAncestors, adding the value to each CostItem ancestor up to and including
 * the Project.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class FileV7_7Updater extends AbstractUpdater {
    private static final String VERSION = "7.7";

    public FileV7_7Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project == null) {
            return;
        }
        // 1、重置子目调整系数为1
        updateAdjustCoef(project);
        // 2、重算构件工料机数量
        recalcGJContainMateQty(project);
        // 3、内控项目设置首次投标为勾选
        if (project.isInControlling()) {
            IProjectParam projectParam = project.getProjectParam();
            projectParam.setBoolParam("FIRST_IN_BID", true);
        }
        //4、汇总相关定额的审核合计到YCPWF并逐级累加
        updateYCPWFAudit(project);
    }

    private void updateYCPWFAudit(Project project) {
        // Projects without an audit skip this step entirely; listings or quotas without an audit
        // are skipped one by one.
        if (project.getAudit() != null) {
            List<Listing> listings = project.getChildrenByClass(Listing.class);
            for (Listing listing : listings) {
                if (listing.getAudit() == null) {
                    continue;
                }
                ListingAudit audit = (ListingAudit) listing.getAudit();
                List<Quota> quotas = listing.getChildrenByClass(Quota.class);
                double ycpwf = 0;
                for (Quota quota : quotas) {
                    String name = quota.getName();
                    if (quota.getAudit() == null) {
                        continue;
                    }
                    if (name == null) {
                        continue;
                    }
                    // Only quotas whose name equals one of these three Quota name constants
                    // contribute their audit total.
                    if (Quota.YCPLXTAZF.equals(name) || Quota.YCPLXTRCSYF.equals(name) || Quota.YDSPWJSYF.equals(name)) {
                        QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
                        ycpwf += quotaAudit.getAuditTotal();
                    }
                }
                // Example: matching quotas with audit totals 100 and 50 give 150, and a unit-price
                // listing with quantity 2 stores 300. A zero sum writes and propagates nothing.
                if (!NumberUtil.doubleIsZero(ycpwf)) {
                    if (listing.getCalcType() == CalcType.UNIT_PRICE) {
                        ycpwf *= listing.getQty();
                    }
                    audit.getResultValueSet().setValue("YCPWF", ycpwf);
                    addToOwner(listing);
                }
            }
        }
    }

    /**
     * Reads YCPWF from the item's audit value set. When present, it adds the value to the direct
     * owner and hands that owner to addToAncestors. It stops at a Project or at an owner that is
     * not a CostItem.
     */
    private void addToOwner(CostItem item) {
        if (!(item instanceof CostItem)) {
            return;
        }
        if (item instanceof Project) {
            return;
        }
        IBaseItem owner = item.getOwner();
        if (!(owner instanceof CostItem)) {
            return;
        }
        CostItem parent = (CostItem) owner;
        IValueSet vs = item.getAudit().getValueSet();
        IValueSet parentVS = parent.getAudit().getValueSet();
        Double value = vs.getValue("YCPWF");
        if (value != null) {
            parentVS.add("YCPWF", value);
            addToAncestors(parent, value);
        }
    }

    /**
     * Adds the same value one level up per call. The check comes before adding, so the Project
     * receives the value from its child but passes it no further. For listing, then section, then
     * project, the section is updated in addToOwner and the project in addToAncestors(section).
     */
    private void addToAncestors(CostItem item, double value) {
        if (item instanceof Project || !(item.getOwner() instanceof CostItem)) {
            return;
        }
        CostItem parent = (CostItem) item.getOwner();
        parent.getAudit().getValueSet().add("YCPWF", value);
        addToAncestors(parent, value);
    }

    /**
     * Coefficients are reset in two groups: every Content in the project tree, then contents
     * hanging under the material list's materials. A material with direct content children
     * contributes only those; otherwise its component quotas' contents are collected. A content
     * reached both ways is simply set to 1 twice.
     */
    private void updateAdjustCoef(Project project) {
        List<Content> contents = project.getChildrenByClass(Content.class);
        updateContentsCoef(contents);
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(mates)) {
            return;
        }
        List<Content> mateContents = new ArrayList<Content>();
        for (Material material : mates) {
            if (material.hasContent()) {
                mateContents.addAll(TypeCastUtil.filterAndCastToType(material.getChildren(), Content.class));
                continue;
            }
            if (material.hasQuota()) {
                List<ComponentQuota> quotas = TypeCastUtil
                        .filterAndCastToType(material.getQuotaChildren(), ComponentQuota.class);
                for (ComponentQuota quota : quotas) {
                    List<Content> children = quota.getChildrenByClass(Content.class);
                    if (!CollectionUtil.isEmpty(children)) {
                        mateContents.addAll(children);
                    }
                }
            }
        }
        updateContentsCoef(mateContents);
    }

    private void updateContentsCoef(List<Content> contents) {
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            // The NoCalc setter stores the value without triggering a recalculation for each
            // content.
            content.setAdjustCoefNoCalc(1);
        }
    }

    private void recalcGJContainMateQty(Project project) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        // A missing material list skips the recalculation.
        materialList.reGJMateQty();
    }
}
