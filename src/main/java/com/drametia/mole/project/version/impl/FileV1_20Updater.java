/*
 * Brings a project to version 1.20 in two steps. First, it refreshes the material type handler of
 * each last-used policy file and sets the source of every material whose monCode is POLICY from
 * the policy executor. Then it moves the MainMaterialCHARS project parameter onto main materials
 * as their tag ID and removes the parameter.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.mole.project.version.inf.AbstractUpdater;

import java.util.List;

public class FileV1_20Updater extends AbstractUpdater {

	private static final String VERSION = "1.20";

	public FileV1_20Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		
		// 更新材料表中政策材料的来源
		updateMaterialTypeHanlder(project);
		
		// 更新主材特征
		String tag = this.getMainMateTag(project);
		// 判断是否是需要设置的参数
		if (tag == null || "".equals(tag.trim())) {
			// A missing or blank tag stops here, after the policy step has already run.
			return;
		}
		MaterialList mateList = project.getMaterialList();
		// Only top-level entries of the material list are visited.
		for (int i = 0; i < mateList.subSize(); i++) {
			BaseItem bItem = mateList.getItem(i);
			if (!(bItem instanceof Material)) {
				continue;
			}
			Material mate = (Material) bItem;
			if (!mate.isMainMate()) {
				continue;
			}
			mate.setTagID(tag);
		}
	}

	private void updateMaterialTypeHanlder(Project project) {
		PolicyExecutor executor = project.getExecutor();
		List<PolicyFile> lastPolicyFiles = executor.getLastPolicyFiles();
		// With no last policy files, material sources are not updated either.
		if (lastPolicyFiles == null) {
			return;
		}
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		// With no factory for the cost quota name, handlers are left as they are, but sources are
		// still set below.
		if (factory != null) {
			for (PolicyFile policyFile : lastPolicyFiles) {
				PolicyFile file = factory.getPolicyByName(policyFile.getName());
				executor.updateMateTypeHanlder(file);
			}
		}
		
		MaterialList materialList = project.getMaterialList();
		if (!materialList.hasChildren()) {
			return;
		}
		List<BaseItem> children = materialList.getChildren();
		for(BaseItem baseItem : children) {
			if (!(baseItem instanceof Material)) {
				continue;
			}
			Material material = (Material) baseItem;
			if ("POLICY".equals(material.getMonCode())) {
				material.setSource(executor.getMaterialSource(material.getCode()));
			}
		}
	}

	/**
	 * Reads the key and then clears it, so a second call returns null; null also comes back when
	 * the project has no parameters.
	 */
	private String getMainMateTag(Project project) {
		IProjectParam projParam = project.getProjectParam();
		if (projParam != null && projParam.hasKey("MainMaterialCHARS")) {
			String result = projParam.getStringParam("MainMaterialCHARS");
			projParam.clearKey("MainMaterialCHARS");
			return result;
		}
		return null;
	}

}
