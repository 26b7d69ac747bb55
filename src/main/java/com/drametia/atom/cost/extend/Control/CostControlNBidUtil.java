/*
 * Sets groups of project lock flags, and copies current prices into control prices. changeLogic
 * locks listings and the two fee items; changeListingNQuota locks listings and quotas. Each takes
 * true to lock and false to unlock, and ignores a null project.
 */
package com.drametia.atom.cost.extend.Control;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

/** Switches a project into control-price (控制价) and bidding (招投标) mode: its locks and its control prices. */
public class CostControlNBidUtil {

	public static final String LOCK_ACCOUNT_PARAM = "LOCK_ACCOUNT";

	public static void lockAccount(Project project, boolean lock) {
		if (project == null) {
			return;
		}
		// Stored only as a project setting under LOCK_ACCOUNT.
		project.getProjectParam().setBoolParam(LOCK_ACCOUNT_PARAM, lock);
	}

	/**
	 * Sets every listing lock flag, from the whole listing to its order, to the same value.
	 */
	private static void lockListing(Project project, boolean lock) {
		project.setListingLock(lock);
		project.setListingCodeLock(lock);
		project.setListingNameLock(lock);
		project.setListingFeatureLock(lock);
		project.setListingUnitLock(lock);
		project.setListingQtyLock(lock);
		project.setListingOrderLock(lock);
	}

	public static void changeLogic(Project project, boolean lock) {
		if (project == null) {
			return;
		}
		lockListing(project, lock);
		changeFee(project, lock);
	}

	public static void changeFee(Project project, boolean lock) {
		if (project == null) {
			return;
		}
		project.setAQWMSGFLock(lock);
		project.setZLJNZGJLock(lock);
	}

	public static void changeListingNQuota(Project project, boolean lock) {
		if (project == null) {
			return;
		}
		lockListing(project, lock);
		project.setQuotaNameLock(lock);
		project.setQuotaUnitLock(lock);
		project.setQuotaQtyLock(lock);
		project.setQuotaOrderLock(lock);
	}

	public static void preToCtrl(Project project) {
		if (project == null) {
			return;
		}
		for (Listing listing : project.getChildrenByClass(Listing.class)) {
			// Copies each listing's price as it is at call time, for every listing in the project.
			listing.setCtrlPrice(listing.getPrice());
		}
	}

	public static void matePriToCtrl(Project project) {
		if (project == null) {
			return;
		}
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		for (Material material : materialList.getChildrenByClass(Material.class)) {
			// Only materials in the project's material list get control prices; a project without
			// such a list is skipped.
			material.setCtrlPrice(material.getMarketPrice());
		}
	}
}
