/*
 * Migrates a project to version 5.5 by setting the bgjType field of each quota to BGJ_NONE through
 * reflection, when that field can be found.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.Field;
import java.util.List;

public class FileV5_5Updater extends AbstractUpdater {
	private static final String VERSION = "5.5";
	private Field bgjField = null;
	
	public FileV5_5Updater() {
		super(VERSION);
		try {
			 // getField finds public fields only. If the lookup fails, the exception is swallowed,
			 // bgjField stays null and no quota is changed.
			 bgjField = Quota.class.getField("bgjType");
		} catch (NoSuchFieldException | SecurityException e) {
		}
		if(bgjField != null) {
			bgjField.setAccessible(true);
		}
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		updateBGJType(project);
	}
	
	/**
	 * Access failures are printed and the loop goes on to the next quota.
	 */
	private void updateQuotaBGJType(Quota quota) {
		if(bgjField != null) {
			try {
				bgjField.set(quota, BGJType.BGJ_NONE);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateBGJType(Project project) {
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) return;
		for(Quota quota : quotas) {
			updateQuotaBGJType(quota);
		}
	}
}
