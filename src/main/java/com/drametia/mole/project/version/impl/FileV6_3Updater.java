/*
 * Upgrades a project to file version 6.3, and only for projects under the 17XM cost quota. Each
 * material in the material list is passed to updateMateType with a MateDest built from the
 * project. System materials are looked up by code through the material service and take their type
 * and material number from the first match. All other materials, and system materials with no
 * match, get a null type.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV6_3Updater extends AbstractUpdater {
	private static final String VERSION = "6.3";

	public FileV6_3Updater() {
		super(VERSION);
	}

	/**
	 * Created when the updater is constructed and reused for every lookup in updateMateType.
	 */
	private IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);

	/**
	 * 系统材料按编码查询材料库，更新类型和材料编号；其他材料清空类型
	 */
	private void updateMateType(Material material, MateDest mateDest) {
		// Only materials whose source is SYSMate are looked up in the material library.
		if (material.getMateSrc() == MateSource.SYSMate) {
			List<MaterialDataModel> materials = materialService.queryMaterialsByCode(material.getCode(), mateDest);
			if (!CollectionUtil.isEmpty(materials)) {
				// When several library entries share the code, only the first returned entry is
				// used.
				MaterialDataModel materialDataModel = materials.get(0);

				material.setType(materialDataModel.getType());

				// The material number is replaced only when a match exists; without one the
				// existing number stays and only the type is cleared.
				material.setMateCode(materialDataModel.getMateNumber());
			} else {
				material.setType(null);
			}
		} else {
			material.setType(null);
		}
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if (CostQuotaUtil.is17XMCostQuota(project)) {
			MaterialList mateList = project.getMaterialList();

			// An empty material list ends the update before a MateDest is built.
			if (mateList.subSize() == 0) {
				return;
			}
			// One destination is built per project and shared by all lookups, so every material is
			// queried against the same settings.
			MateDest mateDest = MateDestUtil.createDestFrom(project);
			List<Material> mates = mateList.getChildrenByClass(Material.class);

			for (Material material : mates) {
				updateMateType(material, mateDest);
			}
		}
	}

}
