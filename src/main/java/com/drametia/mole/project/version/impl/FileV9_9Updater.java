/*
 * Upgrades a project to version 9.9 by filling in missing usage objects. Each material in the
 * material list gets an empty JX usage when it has none. Each material audit gets an empty audit
 * JX usage when it has none.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;

/**
 * 文件版本更新
 * 
 */
public class FileV9_9Updater extends AbstractUpdater {

	private static final String VERSION = "9.9";

	/**
	 * 构造函数，构建版本更新器
	 */
	public FileV9_9Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		MaterialList materialList = project.getMaterialList();
		if (materialList == null || !materialList.hasChildren()) {
			return;
		}
		materialList.getChildrenByClass(Material.class).forEach(mate -> {
			// Existing usages are kept; only null ones are replaced with a new empty
			// MaterialUsage.
			if(mate.getJxUsage() == null) {
				mate.setJxUsage(new MaterialUsage());
			}
			MaterialAudit materialAudit = mate.getMaterialAudit();
			if(materialAudit == null) {
				// return only ends this material's lambda, so the loop moves on. A material
				// without an audit still gets its JX usage.
				return;
			}
			MaterialUsage auditJXUsage = materialAudit.getAuditJXUsage();
			if(auditJXUsage == null) {
				materialAudit.setAuditJXUsage(new MaterialUsage());
			}
		});
	}
}
