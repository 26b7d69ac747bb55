/*
 * Answers grid values for a SpecListing row, reading the total and the audited total from the
 * child object that the constructor's type name selects. That child is used as a GrpListing when
 * it is one and as a StepCost otherwise. Two more keys read named values from the listing's result
 * value set. Other keys go to PSBaseItemGetterHelper and then to EasyDataViewer.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

public class SpecAndZeroCapDataViewer extends EasyDataViewer {

    /**
     * Name looked up with getObjectByName on each listing for the total and audit-total keys.
     */
    private String type;

    public SpecAndZeroCapDataViewer(String type) {
        this.type = type;
    }

    @Override
    public Object getFieldValue(Object obj, String fieldName) {

        SpecListing listing = (SpecListing) obj;

        if (StringUtil.sameStr(fieldName, "total")) {
            IScript objectByName = listing.getObjectByName(type);
            if (objectByName instanceof GrpListing) {
                return ((GrpListing) objectByName).getTotal();
            } else {
                return ((StepCost) objectByName).getStepCostListingTotal();
            }
        } else if (StringUtil.sameStr(fieldName, "audit.auditTotal")) {
            return getAuditTotal(listing);
        } else if (StringUtil.sameStr(fieldName, "aqwmsgf")) {
            return ValueSetUtil.getValue("AQWMSGFHJ", listing.getResultValueSet());
        } else if (StringUtil.sameStr(fieldName, "ZJHZ")) {
            return ValueSetUtil.getValue("ZJHZ", listing.getResultValueSet());
        }

        Object data = PSBaseItemGetterHelper.getPSFieldValue(this, listing, fieldName);
        if (data != null) {
            return data;
        }

        return super.getFieldValue(obj, fieldName);
    }

    /**
     * A GrpListing whose audit is not a BaseAudit, including one with no audit, gives 0; a
     * StepCost supplies its own audit total.
     */
    private Object getAuditTotal(SpecListing listing) {

        IScript objectByName = listing.getObjectByName(type);

        if (objectByName instanceof GrpListing) {
            IAudit audit = ((GrpListing) objectByName).getAudit();
            if (!(audit instanceof BaseAudit)) {
                return 0D;
            }
            BaseAudit baseAudit = (BaseAudit) audit;
            return baseAudit.getAuditTotal();
        } else {
            return ((StepCost) objectByName).getStepCostAuditTotal();
        }
    }
}
