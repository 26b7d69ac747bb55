/*
 * Answers grid values for SubProject rows. The total and audit keys read the row itself when the
 * viewer's item is a Project, and read that item otherwise. The titleName, wmsgf and cshj keys
 * always read the row. Unmatched SubProject keys go to PSBaseItemGetterHelper, and anything still
 * unanswered, including every object that is not a SubProject, goes to EasyDataViewer.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SubDataSourceDataViewer extends EasyDataViewer {

    /**
     * The item the report is built for; it decides which object supplies the total and audit
     * values.
     */
    private CostItem curItem;

    public SubDataSourceDataViewer(CostItem curItem) {
        this.curItem = curItem;
    }


    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (obj instanceof SubProject) {


            CostItem item = curItem;

            if (this.curItem instanceof Project) {
                item = (CostItem) obj;
            }


            if (StringUtil.sameStr(fieldName, "total")) {
                return item.getTotal();
            } else if (StringUtil.sameStr(fieldName, "audit.totalDiff")) {

                // The audit is cast to BaseAudit; a missing audit gives 0 rather than null.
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

            SubProject sub = (SubProject) obj;
            // Any key that begins with titleName is handled here: titleNameBlank joins the parts
            // with a space and every other variant joins them with an underscore.
            if (fieldName.startsWith("titleName")) {
                return getTitleName(sub, fieldName);
            } else if (StringUtil.sameStr(fieldName, "wmsgf")) {
                return sub.getAQWMSGF();
            } else if (StringUtil.sameStr(fieldName, "cshj")) {
                return sub.getValueByName("ZJCSXMHJ");
            }


            Object data = PSBaseItemGetterHelper.getPSFieldValue(this, sub, fieldName);

            if (data != null) {
                return data;
            }

        }


        return super.getFieldValue(obj, fieldName);
    }


    private Object getTitleName(SubProject sub, String fieldName) {

        List<String> names = new ArrayList<>();

        // An empty or null name is left out, which gives an empty title.
        if (!StringUtil.isStringEmptyOrNull(sub.getName())) {
            names.add(sub.getName());
        }


        if (fieldName.endsWith("Blank")) {
            return StringUtil.join(names, " ");
        } else {
            return StringUtil.join(names, "_");
        }

    }
}
