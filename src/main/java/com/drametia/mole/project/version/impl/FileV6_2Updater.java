/*
 * Upgrades a project to file version 6.2. When the project's listing library resolves to
 * GBLISTING13, every listing that already has a listing rule is switched to that library's rule.
 * Listings with no rule, and projects on any other library, are left as they are.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 项目清单库为13规则时，将已设清单规则的清单统一设为该清单库规则
 *
 */
public class FileV6_2Updater extends AbstractUpdater {
	private static final String VERSION = "6.2";

	public FileV6_2Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		List<Listing> allListings = project.getChildrenByClass(Listing.class);
		if (CollectionUtil.isEmpty(allListings)) {
			return;
		}
		// The library is looked up only after confirming there are listings, and any other library
		// definition ends the update.
		IListingService.ListingDBDef listingDBDef = ListingDBCodeUtil.getListingDBDef(project);
		if (listingDBDef != IListingService.ListingDBDef.GBLISTING13) {
			return;
		}
		for (Listing listing : allListings) {
			String listingDef = listing.getListingDef();
			// Null or empty rules are skipped, so listings without a rule stay without one.
			if (StringUtil.isStringEmptyOrNull(listingDef)) {
				continue;
			}
			// Overwrites the listing's rule whatever its previous value was, as long as it was
			// non-empty.
			listing.setListingDef(listingDBDef.getListingDBDef());
		}
	}

}
