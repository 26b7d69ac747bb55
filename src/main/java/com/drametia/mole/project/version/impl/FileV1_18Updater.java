/*
 * Brings a project to version 1.18 by having the fee-holder audit of each specialty listing resync
 * its fee backup through syncFee.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 同步专业清单审计中的费用备份信息
 */
public class FileV1_18Updater extends AbstractUpdater {

	private static final String VERSION = "1.18";

	public FileV1_18Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		Class[] types = new Class[] {SpecListing.class};
		List<BaseItem> baseItems = project.getChildItemByClass(types, types);
		
		// Keeps only SpecListing entries, typed as SpecListing, so the loop needs no instanceof
		// check of its own.
		List<SpecListing> specListings = TypeCastUtil.filterAndCastToType(baseItems, SpecListing.class);
		
		if (CollectionUtil.isEmpty(specListings)) {
			return;
		}
		
		for (SpecListing specListing : specListings) {
			IAudit audit = specListing.getAudit();
			// A listing with no audit, or with another audit type, fails this test and is left
			// unchanged.
			if (!(audit instanceof FeeHolderAudit)) {
				continue;
			}
			FeeHolderAudit fha = (FeeHolderAudit) audit;
			fha.syncFee();
		}
		
	}

}
