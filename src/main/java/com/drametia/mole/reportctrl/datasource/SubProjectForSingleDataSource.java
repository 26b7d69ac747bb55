/*
 * Runs the parent's data source first and, in single mode only, makes sure the report has a
 * sub-project with at least one unit project under it. If the project has unit projects but the
 * parent gave no rows, a placeholder chain of project, sub-project, unit project and specialty
 * listing, with totals and ZJHZQY of 100, is built and published as PrintCons.costItem. If the
 * parent's first row is a sub-project without children, an empty unit project is added to it.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 单位工程汇总表合并专用数据源
 */
public class SubProjectForSingleDataSource extends SubProjectDataSource {
    @Override
    public Collection<?> getDSCollection(Object data, ReportConfig config) {
        // The parent runs first; it replaces PrintCons.costItem only when it returns rows, so the
        // placeholder branch below still sees the original item.
        Collection<?> dsCollection = super.getDSCollection(data, config);
        if (SummaryScriptletSource.isSingle()
                && config.getBooleanValue("单表方式打印报表")) {
            if (!(data instanceof Project)) {
                return null;
            }
            Project project = (Project) data;
            // With no unit projects anywhere under the project, the parent's result, possibly
            // null, is returned as it is.
            List<UnitProject> unitPrjs = project.getChildrenByClass(UnitProject.class);
            if (CollectionUtil.isEmpty(unitPrjs)) {
                return dsCollection;
            }
            if (CollectionUtil.isEmpty(dsCollection)) {
                Project prj = new Project();
                SubProject sub = new SubProject();
                UnitProject unit = new UnitProject();
                SpecListing spec = new SpecListing();
                unit.add(spec);
                sub.add(unit);
                prj.add(sub);
                prj.setTotal(100D);
                prj.getResultValueSet().setValue("ZJHZQY", 100D);
                sub.setTotal(100D);
                sub.getResultValueSet().setValue("ZJHZQY", 100D);
                unit.setTotal(100D);
                unit.getResultValueSet().setValue("ZJHZQY", 100D);
                if (PrintCons.costItem instanceof CostItem) {
                    CostItem ci = (CostItem) PrintCons.costItem;
                    prj.setId(ci.getId());
                }
                PrintCons.costItem = prj;
                return CollectionUtil.createList(new SubProject[]{sub});
            }
            Iterator<?> iterator = dsCollection.iterator();
            // Only the first row is examined.
            Object cData = iterator.next();
            if (cData instanceof SubProject) {
                SubProject sub = (SubProject) cData;
                if (!sub.hasChildren()) {
                    UnitProject unit = new UnitProject();
                    sub.add(unit);
                }
            }
        }
        return dsCollection;
    }
}
