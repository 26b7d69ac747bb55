/*
 * Produces the rows of a unit-project summary report. In normal mode the rows are the project's
 * direct children, with zero-valued ones removed when the global REPORT_FILTER_UNIT_TOTAL flag is
 * on. In single mode, chosen by the summary scriptlet and the config flag together, it builds a
 * virtual project, sub-project and unit-project chain: the first kept unit project is cloned, and
 * every other kept one adds its total, result values and childless listing copies to the clone.
 * The real project's audit total goes onto all three virtual levels, and the virtual project
 * replaces the shared PrintCons.costItem.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 主要用于处理单位工程汇总表
 */
public class SubProjectDataSource extends SubProjectUFDataSource {

    public Collection<?> getDSCollection(Object data, ReportConfig config) {
        if (!(data instanceof Project)) {
            return null;
        }
        Project project = (Project) data;
        if (SummaryScriptletSource.isSingle()
                && config.getBooleanValue("单表方式打印报表")) {
            return getDSCollectionBySingle(project);
        }

        List<BaseItem> list = project.getChildrenbyItem();
        if (CollectionUtil.isEmpty(list)) {
            return list;
        }
        if (!GlobalParams.getParams().getBoolParam("REPORT_FILTER_UNIT_TOTAL", false)) {
            return list;
        }
        // Zero items are removed through the iterator of the list getChildrenbyItem returned; each
        // child is cast to CostItem.
        Iterator<BaseItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            CostItem cItem = (CostItem) iterator.next();
            if (isZeroItem(project, cItem)) {
                iterator.remove();
            }
        }
        // If every child was zero the result is null, not an empty list.
        if (CollectionUtil.isEmpty(list)) {
            return null;
        }
        return list;
    }

    /**
     * An item counts as zero only when it lacks a BaseAudit with a nonzero audit total and either
     * its ZJHZQY value is null or zero (XM cost quota projects) or its total is zero (other
     * projects). For example, a non-XM item with total 0 and audit total 500 is kept.
     */
    private boolean isZeroItem(Project project, CostItem costItem) {
        Double zjhzQY = costItem.getValueByName("ZJHZQY");
        IAudit audit = costItem.getAudit();
        boolean hasAudit = audit instanceof BaseAudit
                && !NumberUtil.doubleIsZero(((BaseAudit) audit).getAuditTotal());
        if (!hasAudit
                && ((CostQuotaUtil.isXMCostQuota(project) && (zjhzQY == null || NumberUtil
                        .doubleIsZero(zjhzQY)))
                        || !CostQuotaUtil.isXMCostQuota(project) && NumberUtil.doubleIsZero(costItem
                                .getTotal()))) {
            return true;
        }
        return false;
    }

    private Collection<?> getDSCollectionBySingle(Project project) {
        Project virtualProject = new Project();
        // The virtual project takes the id of the current print item when it is a CostItem;
        // otherwise it keeps the new Project's default id.
        if (PrintCons.costItem instanceof CostItem) {
            CostItem ci = (CostItem) PrintCons.costItem;
            virtualProject.setId(ci.getId());
        }
        virtualProject.setCostQuota(project.getCostQuota());
        try {
            virtualProject.assignForReport(project);
            SubProject virtualSubProject = new SubProject();
            virtualProject.add(virtualSubProject);

            List<BaseItem> subProjects = project.getChildrenbyItem();
            // Returning here leaves PrintCons.costItem untouched, since it is replaced only after
            // the whole tree is built.
            if (CollectionUtil.isEmpty(subProjects)) {
                return null;
            }
            List<UnitProject> unitProjects = collectionUnitProjects(subProjects);
            if (CollectionUtil.isEmpty(unitProjects)) {
                return null;
            }

            // The first kept unit project becomes the base clone and is removed from the list so
            // its values are not added a second time.
            UnitProject tempUnitProject = unitProjects.get(0);
            UnitProject virtualUnitProject = tempUnitProject
                    .cloneForReport();

            virtualSubProject.add(virtualUnitProject);
            unitProjects.remove(0);
            if (!CollectionUtil.isEmpty(unitProjects)) {
                // Merging follows sub-project order, then child order. Kept unit projects with
                // totals 10, 20 and 30 give 60, but if the one with 20 has no children the total
                // is 40.
                for (UnitProject unitProject : unitProjects) {
                    this.fillUnitProjectData(virtualUnitProject, unitProject);
                }
            }
            // The same source audit total is copied to the virtual project, sub-project and unit
            // project, so all three print the project-wide figure.
            IAudit targetAudit = virtualProject.getAudit();
            IAudit srcAudit = project.getAudit();
            setAuditTotal(targetAudit, srcAudit);
            targetAudit = virtualSubProject.getAudit();
            setAuditTotal(targetAudit, srcAudit);
            targetAudit = virtualUnitProject.getAudit();
            setAuditTotal(targetAudit, srcAudit);
            // Later readers of the shared print item now see the virtual project, whose id was
            // taken from the previous item.
            PrintCons.costItem = virtualProject;

            return CollectionUtil.createList(new SubProject[]{virtualSubProject});
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    private void setAuditTotal(IAudit targetAudit, IAudit srcAudit) {
        if (targetAudit instanceof BaseAudit && srcAudit instanceof BaseAudit) {
            (((BaseAudit) targetAudit)).setAuditTotal((((BaseAudit) srcAudit)).getAuditTotal());
        }
    }

    private void fillUnitProjectData(UnitProject des, UnitProject src)
            throws CloneNotSupportedException {
        List<BaseItem> children = src.getChildrenbyItem();
        // A unit project without children contributes nothing, not even its total.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        des.setTotal(src.getTotal() + des.getTotal());
        ValueSet vs = des.getResultValueSet();
        // The result value set of src is handed to addTo with the value set of des as the target,
        // next to the summed total.
        src.getResultValueSet().addTo(vs);

        for (BaseItem baseItem : children) {
            if (!(baseItem instanceof SpecListing)) {
                continue;
            }
            SpecListing specListing = (SpecListing) baseItem;
            // Only specialty listings are copied, without their children, so the merged unit
            // project lists every listing but none of their contents.
            SpecListing desSpecListing = specListing.cloneWithoutChildren();
            des.add(desSpecListing);
        }
    }

    private List<UnitProject> collectionUnitProjects(List<BaseItem> subProjects) {
        boolean filterUnitTotal = GlobalParams.getParams()
                .getBoolParam("REPORT_FILTER_UNIT_TOTAL", false);
        List<UnitProject> unitProjects = new ArrayList<UnitProject>();
        if (CollectionUtil.isEmpty(subProjects)) {
            return unitProjects;
        }
        // The root of the first sub-project is cast to Project and used for every zero check.
        Project prj = (Project) subProjects.get(0).getRoot();
        for (BaseItem baseItem : subProjects) {
            SubProject subProject = (SubProject) baseItem;
            // When the global filter flag is on, a zero sub-project is skipped with all its unit
            // projects, and each zero unit project is skipped on its own.
            if (filterUnitTotal && isZeroItem(prj, subProject)) {
                continue;
            }
            List<BaseItem> children = subProject.getChildrenbyItem();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }
            for (BaseItem child : children) {
                UnitProject unitProject = (UnitProject) child;
                if (filterUnitTotal && isZeroItem(prj, unitProject)) {
                    continue;
                }
                unitProjects.add(unitProject);
            }
        }
        return unitProjects;
    }

    /**
     * 把来源费用表的子项按编号合并到目标费用表中
     * <p>
     * 目标中找不到对应编号的子项先存进未找到列表，在下一个合并位置插入目标
     * 
     * @param virtualCostTab
     * @param costTab
     */
    @Deprecated
    private void combineCostTab(FlatCostTab virtualCostTab, FlatCostTab costTab) {
        if (costTab == null || !costTab.hasChildren()) {
            return;
        }
        List<BaseItem> children = costTab.getChildren();
        List<FlatCalcCostItem> notFindItems = new ArrayList<FlatCalcCostItem>();
        int findIndex = 0;
        for (BaseItem baseItem : children) {
            if (!(baseItem instanceof FlatCalcCostItem)) {
                continue;
            }
            FlatCalcCostItem item = (FlatCalcCostItem) baseItem;
            int index = virtualCostTab.getItemIndexByCode(item.getCode());
            // A code missing from the target parks the item in the pending list until a later
            // match.
            if (index < 0) {
                this.addItem2NotFindList(item, notFindItems);
                continue;
            }
            FlatCalcCostItem curItem = (FlatCalcCostItem) virtualCostTab
                    .getItem(index);
            if (StringUtil.sameStr(curItem.getName(), item.getName())) {
                this.addItem2NotFindList(item, notFindItems);
                continue;
            }
            findIndex = index;
            this.addValue2VirtualItem(curItem, item);
            // Pending items go in at the matched position, then the list is cleared; items still
            // pending when the loop ends are not inserted.
            for (FlatCalcCostItem notFindItem : notFindItems) {
                virtualCostTab.insert(findIndex, notFindItem);
            }
            notFindItems.clear();
        }

    }

    private void addItem2NotFindList(FlatCalcCostItem item,
            List<FlatCalcCostItem> notFindItems) {
        // A pending item with the same code and name absorbs the new item's values, so duplicates
        // across the source collapse into one entry.
        if (CollectionUtil.isEmpty(notFindItems)) {
            notFindItems.add(item);
            return;
        }
        for (FlatCalcCostItem curItem : notFindItems) {
            if (StringUtil.sameStr(item.getCode(), curItem.getCode())
                    && StringUtil.sameStr(item.getName(), curItem.getName())) {
                this.addValue2VirtualItem(curItem, item);
                return;
            }
        }
        notFindItems.add(item);

    }

    private void addValue2VirtualItem(FlatCalcCostItem virtualItem,
            FlatCalcCostItem item) {
        // Totals always add. Without a source audit nothing more happens; a target without an
        // audit receives a clone of the source's, and otherwise audit totals add, e.g. 100 and 40
        // give 140.
        virtualItem.setTotal(virtualItem.getTotal() + item.getTotal());
        BaseAudit audit = (BaseAudit) item.getAudit();
        if (audit == null) {
            return;
        }
        double auditTotal = audit.getAuditTotal();
        BaseAudit virtualAudit = (BaseAudit) virtualItem.getAudit();
        if (virtualAudit == null) {
            try {
                virtualAudit = (BaseAudit) item.getAudit().clone();
            } catch (CloneNotSupportedException e) {
            }
            virtualItem.setAudit(virtualAudit);
            return;
        }
        virtualAudit.setAuditTotal(virtualAudit.getAuditTotal() + auditTotal);

    }
}
