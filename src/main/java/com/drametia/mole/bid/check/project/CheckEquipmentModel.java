/*
 * Pairs one project Equipment with the imported CheckZBData it is checked against, as a leaf entry
 * of the check model.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.project.equipment.Equipment;

public class CheckEquipmentModel extends CheckZBDataModel {

    /** 待比较的工程项目--设备 */
    private Equipment equipment;

    /** 需要和我们的数据进行核查的其余同类数据 */
    private CheckZBData equipmentData;



    public Equipment getEquipment() {
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    public CheckZBData getEquipmentData() {
        return equipmentData;
    }

    public void setEquipmentData(CheckZBData equipmentData) {
        this.equipmentData = equipmentData;
    }

    /**
     * Always false, which marks this model as a single record rather than a group.
     */
    @Override
    public boolean isGroup() {
        return false;
    }
}
