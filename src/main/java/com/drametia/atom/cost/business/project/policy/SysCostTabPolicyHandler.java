/*
 * Replaces cost quota tables of a given type and name with clones of a policy file's tables.
 * Before each replacement it keeps a clone of the old table in backAdjusts. undo restores those
 * clones in reverse order. apply must come before undo, since undo only works from the backups
 * that apply filled.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;

/** Replaces cost quota tables by a policy file's tables, keeping copies of the replaced ones to undo. */
public class SysCostTabPolicyHandler implements IPolicyTypeHandle {

	private List<SysCostTabPolicyAdjust> adjusts = new ArrayList<SysCostTabPolicyAdjust>();

	/**
	 * One backup per adjust, in the same order and with the same type, holding copies of the
	 * tables that were actually replaced.
	 */
	private List<SysCostTabPolicyAdjust> backAdjusts = new ArrayList<SysCostTabPolicyAdjust>();

	public List<SysCostTabPolicyAdjust> getAdjusts() {
		if (adjusts == null) {
			adjusts = new ArrayList<SysCostTabPolicyAdjust>();
		}
		return adjusts;
	}

	public List<SysCostTabPolicyAdjust> getBackAdjusts() {
		if (backAdjusts == null) {
			backAdjusts = new ArrayList<SysCostTabPolicyAdjust>();
		}
		return backAdjusts;
	}

	/**
	 * Returns the first backup of the type, or null; a null type always gives null.
	 */
	public SysCostTabPolicyAdjust getBackupAjustByType(String type) {
		for (SysCostTabPolicyAdjust adjust : getBackAdjusts()) {
			if (type != null && type.equals(adjust.getType())) {
				return adjust;
			}
		}
		return null;
	}

	public void apply(Project project) {
		CostQuota costQuota = project.getCostQuota();
		if (costQuota == null) {
			return;
		}
		// Only the latest apply is kept, so undo restores the tables as they were right before it.
		getBackAdjusts().clear();
		for (SysCostTabPolicyAdjust adjust : getAdjusts()) {
			SysCostTabPolicyAdjust backup = new SysCostTabPolicyAdjust(adjust.getType());
			for (CostTab tab : adjust.getCostTabs()) {
				CostTab target = costQuota.getCostTabByName(adjust.getType(), tab.getName());
				// A policy table with no same-named quota table is skipped and gets no backup.
				if (target == null) {
					continue;
				}
				backup.getCostTabs().add(copy(target));
				target.clear();
				// The target is cleared before the assign. A clone is assigned so that the quota
				// never shares objects with the policy's own tab, which stays reusable for later
				// applies.
				target.assign(copy(tab));
			}
			// Added even when it holds no tables, so backups line up one-to-one with adjusts.
			getBackAdjusts().add(backup);
		}
	}

	public void undo(Project project) {
		CostQuota costQuota = project.getCostQuota();
		if (costQuota == null) {
			return;
		}
		// Reverse order means that, when two adjusts replaced the same table, the copy taken first
		// is written back last.
		for (int i = getBackAdjusts().size() - 1; i >= 0; i--) {
			SysCostTabPolicyAdjust backup = getBackAdjusts().get(i);
			for (CostTab tab : backup.getCostTabs()) {
				CostTab target = costQuota.getCostTabByName(backup.getType(), tab.getName());
				if (target != null) {
					target.clear();
					target.assign(copy(tab));
				}
			}
		}
		getBackAdjusts().clear();
	}

	/**
	 * Turns the checked CloneNotSupportedException into an IllegalStateException.
	 */
	private static CostTab copy(CostTab tab) {
		try {
			return tab.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
