/*
 * Base report data source whose rows are the children of a cost table taken from a project and
 * cloned. Subclasses supply only the table code. buildDatas looks the table up on the project,
 * stores the clone in curCostTab and exposes its children as rows. doDataFilter then runs fee-code
 * handling on whatever rows the base filter keeps.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.mole.datasource.dataview.CostTabDataSourceDataViewer;
import com.drametia.mole.datasource.dataview.CostTabGetterDataViewer;
import com.drametia.mole.reportctrl.datasource.help.CostTabDataSourceHelper;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.Map;

/**
 * 项目费用码数据源(表格框)
 */
public abstract class SLAbstractProjectCostTabDataViewJRDataSource extends DataViewJRDataSource {
    /**
     * Result of the clone made by the last buildDatas call with a Project owner. It becomes null
     * when the lookup or the clone yields null, and keeps its earlier value when the owner is not
     * a Project.
     */
    protected CostTab curCostTab;

    public SLAbstractProjectCostTabDataViewJRDataSource(Object owner) {
        super(owner);

        //注册根据源对象获取单行源对象的显示器
        registDataViewer(CalcCostItem.class, new CostTabGetterDataViewer());
        //注册根据源对象防止克隆临时对象的显示器
        registDataViewer(FlatCalcCostItem.class, new CostTabDataSourceDataViewer());
        setFiledNameMap("costTabDataDict");
    }

    /**
     * Table code that getCostTab passes to the project lookup.
     */
    public abstract String getCostTabCode();

    @Override
    public void buildDatas(Object owner) {
        // A non-Project owner leaves datas and curCostTab unchanged.
        if (!(owner instanceof Project)) {
            return ;
        }
        Project project = (Project)owner;

        //克隆处理
        curCostTab = CostTabAssembler.cloneCostTab(getCostTab(project));
        // When no table clone is obtained, datas keeps its previous value.
        if (curCostTab == null) {
            return ;
        }

        datas = curCostTab.getChildren();
    }

    /**
     * Lookup by code is overridable, so a subclass can fetch its table in another way.
     */
    protected CostTab getCostTab(Project project) {
        return project.getCostTabByCode(getCostTabCode());
    }

    @Override
    protected List<?> doDataFilter(List<?> datas) {
        List<?> result = super.doDataFilter(datas);

        // The rows are cast to FlatCalcCostItem for fee-code assignment. An empty result is
        // returned untouched.
        if (CollectionUtil.isEmpty(result)) {
            return result;
        }

        CostTabDataSourceHelper.autoFeeCodeByFlat((List<FlatCalcCostItem>) result);

        return result;
    }



    /**
     * This source supplies no report parameters.
     */
    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }
}
