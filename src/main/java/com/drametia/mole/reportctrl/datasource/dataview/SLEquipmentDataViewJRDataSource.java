/*
 * Report data source whose rows are the user equipment of the project that owns the given cost
 * item. buildDatas resolves the project from the owner's root, then asks the project's equipment
 * list for its filtered user equipment. When no project or no list is found, the rows are left
 * unchanged.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.mole.datasource.dataview.SLEquipmentDataSourceDataViewer;

import java.util.List;
import java.util.Map;

public class SLEquipmentDataViewJRDataSource extends DataViewJRDataSource{

    /**
     * Set by initProject. It is never reset, so a later owner that yields no project keeps the
     * earlier one.
     */
    public Project project ;



    public SLEquipmentDataViewJRDataSource(Object owner) {
        super(owner);
        registDataViewer(UserEquipment.class, new SLEquipmentDataSourceDataViewer(project));
        setFiledNameMap("sl_equipmentDataDict");
    }

    @Override
    public void buildDatas(Object owner) {
        initProject(owner);
        if (project == null) {
            return;
        }
        EquipmentList equipmentList = project.getEquipmentList();
        if (equipmentList == null) {
            return;
        }
        List<UserEquipment> userEquipments = equipmentList.filterUserEquipments(project);

        datas = userEquipments;
    }

    /**
     * Assigns project only when the owner is a CostItem whose root is a Project.
     */
    private void initProject(Object owner) {
        if (!(owner instanceof CostItem)) {
            return ;
        }
        IBaseItem root = ((CostItem) owner).getRoot();
        if (root instanceof Project) {
            project = (Project)root;
        }
    }

    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }
}
