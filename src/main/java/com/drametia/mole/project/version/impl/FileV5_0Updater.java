/*
 * For projects where CostQuotaUtil.is16CostQuota is true and an equipment list exists, migrates to
 * version 5.0 by flagging every MateEquipment as added to the total and every UserEquipment as not
 * added. Other projects are left unchanged.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV5_0Updater extends AbstractUpdater {

	private static final String VERSION = "5.0";

	public FileV5_0Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project,boolean withProcess) {
		unpdate16CostQuotaUserEquipment(project);
	}
	protected void unpdate16CostQuotaUserEquipment(Project project){
		if(!CostQuotaUtil.is16CostQuota(project)){
			return;
		}
		EquipmentList equipmentList = project.getEquipmentList();
		if(equipmentList==null){
			return;
		}
		List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
		if(!CollectionUtil.isEmpty(mateEquipments)){
			for (MateEquipment mateEquipment : mateEquipments) {
				mateEquipment.setNeedsAddToTotal(true);
			}
		}
		List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
		// This early return happens after material equipment has already been flagged, so an empty
		// user list still leaves those changes in place.
		if(CollectionUtil.isEmpty(userEquipments)){
			return;
		}
		for (UserEquipment userEquipment : userEquipments) {
			userEquipment.setNeedsAddToTotal(false);
		}
	}
}
