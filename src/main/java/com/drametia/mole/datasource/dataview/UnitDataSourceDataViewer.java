/*
 * Answers grid values for UnitProject rows, and titleName for Project rows. The total and audit
 * keys read the row itself when the viewer's item is a Project or SubProject, and read that item
 * otherwise. Other unit keys read the unit directly, its first GrpListing or StepCost child, or
 * sums over its listings. Unmatched unit keys go to PSBaseItemGetterHelper and then to
 * EasyDataViewer.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 单位工程数据源
 */
public class UnitDataSourceDataViewer extends EasyDataViewer {

    /**
     * The item the report is built for; it decides whether totals come from this item or from the
     * row.
     */
    private CostItem curItem;

    public UnitDataSourceDataViewer(CostItem curItem) {

        this.curItem = curItem;
    }


    @Override
    public Object getFieldValue(Object obj, String fieldName) {

        if (obj instanceof UnitProject) {

            CostItem item = curItem;

            //当前对象为项目或单项时取数据源行自身的值
            if (this.curItem instanceof Project || this.curItem instanceof SubProject) {
                item = (CostItem) obj;
            }


            if (StringUtil.sameStr(fieldName, "total")) {
                return item.getTotal();
            } else if (StringUtil.sameStr(fieldName, "audit.totalDiff")) {

                // A missing audit gives 0 rather than null; an audit that is present must be a
                // BaseAudit.
                BaseAudit audit = (BaseAudit) item.getAudit();
                if (audit == null) {
                    return 0d;
                }
                return audit.getTotalDiff(item);
            } else if (StringUtil.sameStr(fieldName, "audit.auditTotal")) {
                BaseAudit audit = (BaseAudit) item.getAudit();
                if (audit == null) {
                    return 0d;
                }
                return audit.getAuditTotal();
            }

            UnitProject unit = (UnitProject) obj;
            // The key is matched by prefix, so titleNameBlank and every other titleName variant
            // reach getTitleName.
            if (fieldName.startsWith("titleName")) {
                return getTitleName(unit, fieldName);
            } else if (StringUtil.sameStr(fieldName, "wmsgf")) {
                return unit.getAQWMSGF();
            } else if (StringUtil.sameStr(fieldName, "cshj")) {
                // cshj, cssq and csjc read the unit's step-cost total, its audited total and its
                // difference.
                return unit.getStepCostTotal();
            } else if (StringUtil.sameStr(fieldName, "cssq")) {
                return unit.getStepCostAuditTotal();
            } else if (StringUtil.sameStr(fieldName, "csjc")) {
                return unit.getStepCostAuditDif();
            } else if (StringUtil.sameStr(fieldName, "zlje")) {

                // These three keys use getValueByNameByLevel, unlike FBJHJ and FBJAQWMSGF below,
                // which use getValueByName.
                return unit.getValueByNameByLevel("ZLJE");
            } else if (StringUtil.sameStr(fieldName, "zygczgj")) {

                return unit.getValueByNameByLevel("ZYGCZGJ");
            } else if (StringUtil.sameStr(fieldName, "zcbfwf")) {

                return unit.getValueByNameByLevel("ZCBFWF");

            } else if ("fbrgfdj".equals(fieldName)) {
                // Each fb key asks the listing viewer for the same key without the fb prefix and
                // sums the results over the unit's listings.
                return getListingdj(unit, "rgfdj");
            } else if ("fbclfdj".equals(fieldName)) {
                return getListingdj(unit, "clfdj");
            } else if ("fbjxfdj".equals(fieldName)) {
                return getListingdj(unit, "jxfdj");
            } else if ("fbglfdj".equals(fieldName)) {
                return getListingdj(unit, "glfdj");
            } else if ("fblrdj".equals(fieldName)) {
                return getListingdj(unit, "lrdj");
            } else if ("FXHJ".equals(fieldName)) {

                //只取第一个分部的合价
                List<GrpListing> grpListing = unit.getChildrenByClass(GrpListing.class);
                if (CollectionUtil.isEmpty(grpListing)) {
                    return 0D;
                }
                return grpListing.get(0).getTotal();
            } else if ("csqdhj".equals(fieldName)) {
                // Only the first StepCost child counts; with none the value is 0.
                List<StepCost> stepCosts = unit.getChildrenByClass(StepCost.class);
                if (CollectionUtil.isEmpty(stepCosts)) {
                    return 0D;
                }
                return stepCosts.get(0).getStepCostListingTotal();
            } else if ("FBJHJ".equals(fieldName)) {
                return unit.getValueByName("FBJHJ");
            } else if ("FBJAQWMSGF".equals(fieldName)) {
                return unit.getValueByName("FBJAQWMSGF");
            }

            Object data = PSBaseItemGetterHelper.getPSFieldValue(this, unit, fieldName);

            if (data != null) {
                return data;
            }

        }

        // A Project row answers only the exact key titleName, with its own name; its other keys go
        // to the parent viewer.
        if (obj instanceof Project) {

            Project prj = (Project) obj;
            if (StringUtil.sameStr(fieldName, "titleName")) {
                return prj.getName();
            }
        }

        return super.getFieldValue(obj, fieldName);
    }

    /**
     * Sums the listing-level value for code over every Listing in every GrpListing child, e.g.
     * 10.5 and 4.25 sum to 14.75 before FuncMath.roundFloatTo2 rounds it with 2. A unit with no
     * GrpListing children gives 0. A single ListingDataSourceDataViewer is reused for all
     * listings.
     */
    private double getListingdj(UnitProject unit, String code) {

        List<GrpListing> grpListings = unit.getChildrenByClass(GrpListing.class);
        if (CollectionUtil.isEmpty(grpListings)) {
            return 0D;
        }


        ListingDataSourceDataViewer listingDataSourceDataViewer = new ListingDataSourceDataViewer();
        double sum = 0;
        for (GrpListing grpListing : grpListings) {
            List<Listing> listings = grpListing.getChildrenByClass(Listing.class);
            if (CollectionUtil.isEmpty(listings)) {
                continue;
            }
            for (Listing listing : listings) {

                Object value = listingDataSourceDataViewer.getFieldValue(listing, code);
                // Null values and values that are not a Double are skipped, so they add nothing to
                // the sum.
                if (value == null || !(value instanceof Double)) {
                    continue;
                }

                double dj = (double) value;
                sum += dj;
            }
        }

        return FuncMath.roundFloatTo2(sum, 2);
    }


    private Object getTitleName(UnitProject unit, String fieldName) {
        // The unit's owner is cast to SubProject and its name comes first, e.g. owner Block A and
        // unit Plumbing give Block A_Plumbing, or Block A Plumbing for titleNameBlank. Empty names
        // are dropped.
        SubProject sub = (SubProject) unit.getOwner();

        List<String> names = new ArrayList<>();

        if (!StringUtil.isStringEmptyOrNull(sub.getName())) {
            names.add(sub.getName());
        }

        if (!StringUtil.isStringEmptyOrNull(unit.getName())) {
            names.add(unit.getName());
        }

        if (fieldName.endsWith("Blank")) {
            return StringUtil.join(names, " ");
        } else {
            return StringUtil.join(names, "_");
        }
    }
}
