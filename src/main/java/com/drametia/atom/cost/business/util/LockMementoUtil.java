/*
 * Saves a project's listing and quota quantity locks, clears both, and later writes the saved
 * values back.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.project.Project;

/** Lifts a project's quantity locks for a while and puts them back as they were. */
public class LockMementoUtil {

	private final Project project;

	private boolean listingQtyLock;

	private boolean quotaQtyLock;

	public LockMementoUtil(Project project) {
		this.project = project;
	}

	/**
	 * Call this once before restoreStatus. Restoring without it unlocks both, and a second call
	 * saves the already cleared state.
	 */
	public void openLockStatus() {
		listingQtyLock = project.isListingQtyLock();
		quotaQtyLock = project.isQuotaQtyLock();
		project.setListingQtyLock(false);
		project.setQuotaQtyLock(false);
	}

	public void restoreStatus() {
		project.setListingQtyLock(listingQtyLock);
		project.setQuotaQtyLock(quotaQtyLock);
	}
}
