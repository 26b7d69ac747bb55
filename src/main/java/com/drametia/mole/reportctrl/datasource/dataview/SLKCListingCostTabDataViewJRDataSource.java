/*
 * Report data source whose rows are the project's SLKCListing models, with a custom field viewer
 * for the audit columns. buildDatas takes the list straight from the project. At fill time, each
 * field request goes through the anonymous viewer, which answers XMNR and four audit names itself
 * and hands every other name to the base viewer.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.FormatUtil;

import java.util.List;
import java.util.Map;

/**
 * 项目费用码数据源(表格框)
 */
public class SLKCListingCostTabDataViewJRDataSource extends DataViewJRDataSource {
    /**
     * Project from the last buildDatas call with a Project owner.
     */
    private Project project ;


    public SLKCListingCostTabDataViewJRDataSource(Object owner) {
        super(owner);

        setFiledNameMap("sl_kcListingDataDict");

        // Every audit lookup goes through getSLKCListingAudit. A listing without an
        // SLKCListingAudit therefore falls back: totalDiff returns the listing's own total, while
        // auditQty, auditPrice and auditTotal return null.
        registDataViewer(SLKCListing.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (!(obj instanceof SLKCListing)) {
                    return super.getFieldEditValue(obj, fieldName);
                }

                SLKCListing sListingModel = (SLKCListing)obj;

                if ("XMNR".equals(fieldName))
                {
                    return sListingModel.getXMNR();
                }

                // Only this name is matched ignoring case; the other names must match exactly.
                if ("audit.totalDiff".equalsIgnoreCase(fieldName)) {
                    SLKCListingAudit audit = getSLKCListingAudit(sListingModel);
                    if (audit != null) {
                        return audit.getTotalDiff(sListingModel);
                    }
                    return sListingModel.getTotal();
                }

                if ("audit.auditQty".equals(fieldName)) {
                    SLKCListingAudit audit = getSLKCListingAudit(sListingModel);
                    if (audit != null) {
                        // Quantity, price and total all pass through the same
                        // FormatUtil.roundDecimal call before reaching the report.
                        return FormatUtil.roundDecimal(audit.getAuditQty(), -5);
                    }
                    return null;
                }

                if ("audit.auditPrice".equals(fieldName)) {
                    SLKCListingAudit audit = getSLKCListingAudit(sListingModel);
                    if (audit != null) {
                        return FormatUtil.roundDecimal(audit.getAuditPrice(), -5);
                    }
                    return null;
                }

                if ("audit.auditTotal".equals(fieldName)) {
                    SLKCListingAudit audit = getSLKCListingAudit(sListingModel);
                    if (audit != null) {
                        return FormatUtil.roundDecimal(audit.getAuditTotal(), -5);
                    }
                    return null;
                }
                return super.getFieldValue(obj, fieldName);
            }
        });
    }

    /**
     * Returns null when the audit is of another type or is null, since instanceof is false for
     * null.
     */
    private SLKCListingAudit getSLKCListingAudit(SLKCListing sListingModel) {
        IAudit iAudit = sListingModel.getAudit();
        if (!(iAudit instanceof SLKCListingAudit)) {
            return null;
        }
        return (SLKCListingAudit)iAudit;
    }

    @Override
    public void buildDatas(Object owner) {
        // A non-Project owner leaves datas and project unchanged.
        if (!(owner instanceof Project)) {
            return ;
        }
        project = (Project)owner;

        List<SLKCListing> slkcListingModels = project.getSlkcListingModels();

        datas = slkcListingModels;
    }

    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }

}
