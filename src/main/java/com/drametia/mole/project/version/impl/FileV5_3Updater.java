/*
 * Migrates a project to version 5.3 by moving rate tables from spec listings up to their unit
 * project and by calling iniGJUsage on each material. For each unit project, spec listings without
 * their own cond set lose their rate table. A copy of the first such table that the listing owns
 * becomes the unit project's table.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class FileV5_3Updater extends AbstractUpdater {
	private static final String VERSION = "5.3";
	
	public FileV5_3Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		updateRateTab(project);
		updateMateGJUsage(project);
	}
	
	private void updateMateGJUsage(Project project) {
		MaterialList materialList = project.getMaterialList();
		// Every child is cast to Material, so the list must hold only materials.
		if(!materialList.hasChildren()) return;
		for(BaseItem item : materialList.getChildren()) {
			Material mate = (Material)item;
			mate.iniGJUsage();
		}
	}
	
	private void updateRateTab(Project project) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		updateUnitProjectRateTab(unitProjects);
	}
	
	private void updateUnitProjectRateTab(List<UnitProject> unitProjects) {
		if(CollectionUtil.isEmpty(unitProjects)) return;
		for(UnitProject unitProject : unitProjects) {
			List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
			IRateTable rateTable = cancelRateTab(speclistings);
			// When no eligible spec listing had its own table, the unit project's table is left as
			// it was.
			if(rateTable == null) continue;
			unitProject.setRateTable(rateTable);
		}
	}
	
	/**
	 * Listings with their own cond set keep their table. Among the rest, only the first with
	 * hasOwnRateTab is copied into a new LevelRateTable. All of them are then cleared, including
	 * later listings whose own tables are dropped.
	 */
	private IRateTable cancelRateTab(List<SpecListing> speclistings) {
		if(CollectionUtil.isEmpty(speclistings)) return null;
		IRateTable rateTab = null;
		for(SpecListing specListing : speclistings) {
			if(specListing.hasOwnCondSet()) continue;
			if(specListing.hasOwnRateTab() && rateTab == null) {
				IRateTable oldTable = specListing.getRateTable();
				rateTab = new LevelRateTable();
				rateTab.assign(oldTable);
			}
			specListing.setRateTable(null);
		}
		return rateTab;
	}
}
