/*
 * Adds two fields for UserEquipment rows to the equipment viewer: isZD, which shows a provisional
 * label for ZD items and an empty string otherwise, and basePrice. Every other object and key goes
 * to EquipmentGetterDataViewer unchanged.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.support.tools.StringUtil;

public class SLEquipmentDataSourceDataViewer extends EquipmentGetterDataViewer {

    public SLEquipmentDataSourceDataViewer(CostItem costItem){
        // The cost item is kept through the inherited setter.
        setCostItem(costItem);
    }


    @Override
    public Object getFieldValue(Object obj, String fieldName) {

        if(!(obj instanceof UserEquipment)){
            return super.getFieldValue(obj,fieldName);
        }

        UserEquipment UserEquipment = (UserEquipment)obj;

        if(StringUtil.sameStr(fieldName,"isZD")){
            //暂定
            return UserEquipment.isZDItem()?"暂定":"";
        }
        if(StringUtil.sameStr(fieldName,"basePrice")){
            return UserEquipment.getBasePrice();
        }
        return super.getFieldValue(obj,fieldName);
    }
}
