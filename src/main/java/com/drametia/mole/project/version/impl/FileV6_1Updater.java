/*
 * Upgrades a project to file version 6.1 by passing each material's VAT rate back through
 * setZzsRate. An empty material list ends the update at once.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 重新设置各材料的增值税税率
 *
 */
public class FileV6_1Updater extends AbstractUpdater {
	private static final String VERSION = "6.1";

	public FileV6_1Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		MaterialList materialList = project.getMaterialList();
		List<Material> materials = materialList.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		for (Material material : materials) {
			double zzsRate = material.getZzsRate();
			// The rate is written back unchanged, so any work setZzsRate does besides storing the
			// value is redone from the stored rate.
			material.setZzsRate(zzsRate);
		}
	}

}
