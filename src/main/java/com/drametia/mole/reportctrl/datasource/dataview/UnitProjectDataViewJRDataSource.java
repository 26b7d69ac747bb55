/*
 * Report data source for unit projects, with rows chosen from the print owner of the given cost
 * item. In single mode, where the global flag and the current report setting are both on, a
 * Project or SubProject print owner is itself the only row. Otherwise a Project or SubProject
 * yields its UnitProject children, and any other item yields its enclosing UnitProject.
 * getParamaters reads the pricing type, the name and the LR rate from the active project.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.mole.datasource.dataview.SubDataSourceDataViewer;
import com.drametia.mole.datasource.dataview.UnitDataSourceDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.ReportConfig;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * 单位工程数据源
 */
public class UnitProjectDataViewJRDataSource extends DataViewJRDataSource {
    public UnitProjectDataViewJRDataSource(Object owner) {
        super(owner);
        registDataViewer(UnitProject.class, new UnitDataSourceDataViewer(getPrintOwner((CostItem)owner)));
        // A SubProject viewer is registered too, because single mode can put a SubProject itself
        // into the rows.
        registDataViewer(SubProject.class, new SubDataSourceDataViewer(getPrintOwner((CostItem) owner)));
        setFiledNameMap("unitdataDataDict");
    }

    @Override
    public void buildDatas(Object owner) {
        if (!(owner instanceof CostItem)) {
            return ;
        }

        CostItem curOwner = (CostItem)owner;
        curOwner = getPrintOwner(curOwner);

        // Example: with both flags on and a SubProject print owner, datas becomes a one-element
        // list of that SubProject and the child lookup below is skipped.
        if (GlobalParamsUtils.isSingle() &&  ReportConfig.getCurrentRptSingleMode()) {
            if (curOwner instanceof Project || curOwner instanceof SubProject) {
                datas = CollectionUtil.createList(curOwner);
                return ;
            }
        }



        if (curOwner instanceof Project || curOwner instanceof SubProject) {
            datas = curOwner.getChildrenByClass(UnitProject.class);
        }
        else {
            // If no enclosing UnitProject exists, datas keeps its previous value.
            UnitProject unitProject = (UnitProject)curOwner.getOwnerByClass(UnitProject.class);
            if (unitProject != null) {
                datas = CollectionUtil.createList(unitProject);
            }
        }
    }

    @Override
    public Map<String, Object> getParamaters() {
        Map<String, Object> map = new HashMap<>();
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        // 清单计价 is true whenever the project is not of the quota pricing type.
        boolean isListingCalc = !project.isQuotaPricingType();
        map.put("清单计价", isListingCalc);
        String projectName = project.getName();
        map.put("工程名称", projectName);
        map.put("利润汇率", project.getRate("LR"));
        return map;
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        return super.getFieldValue(jrField);
    }


}
