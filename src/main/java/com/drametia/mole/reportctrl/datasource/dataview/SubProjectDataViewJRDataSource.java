/*
 * Report data source for sub-projects, chosen relative to the print owner derived from the given
 * cost item. When that print owner is the Project, each SubProject child becomes a row. Otherwise
 * the enclosing SubProject, if there is one, is the single row. getParamaters adds the active
 * project's name under 工程名称.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.mole.datasource.dataview.SubDataSourceDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 分项工程数据源
 */
public class SubProjectDataViewJRDataSource extends DataViewJRDataSource {

    public SubProjectDataViewJRDataSource(Object owner) {
        super(owner);

        // The print owner is computed once here for the viewer, so owner must be a CostItem at
        // construction or the cast throws ClassCastException.
        registDataViewer(SubProject.class, new SubDataSourceDataViewer(getPrintOwner((CostItem)owner)));

        setFiledNameMap("subProjectDataDict");
    }

    @Override
    public void buildDatas(Object owner) {
        if (owner == null) {
            return;
        }

        CostItem curOwner = (CostItem)owner;
        curOwner = getPrintOwner(curOwner);
        if (curOwner instanceof Project) {
            datas = curOwner.getChildrenByClass(SubProject.class);
        }
        else {
            // If no enclosing SubProject exists, datas keeps its previous value.
            SubProject subProject = (SubProject)curOwner.getOwnerByClass(SubProject.class);
            if (subProject != null) {
                datas = CollectionUtil.createList(subProject);
            }
        }
    }

    @Override
    public Map<String, Object> getParamaters() {
        Map<String, Object> map = new HashMap<>();
        String projectName = ProjectHelperManager.getInstance().getActiveProject().getName();
        map.put("工程名称", projectName);
        return map;
    }


}
