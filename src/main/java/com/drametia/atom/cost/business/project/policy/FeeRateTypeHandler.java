/*
 * Sets fee rate rules in the project's cost quota from the backups it holds, and restores them on
 * undo. Each FeeRateBackup names a rule list of the cost quota and maps rule codes to new rules.
 * apply saves a copy of every rule it overwrites into that backup's old map. undo writes the saved
 * copies back, so it relies on apply having filled the old maps first.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;

/** Sets the fee rate rules of the applied policy files in the cost quota, keeping the replaced rules to undo. */
public class FeeRateTypeHandler implements IPolicyTypeHandle {

	/**
	 * The backups in list order; apply walks them forwards and undo backwards.
	 */
	private List<FeeRateBackup> backups = new ArrayList<FeeRateBackup>();

	public List<FeeRateBackup> getBackups() {
		if (backups == null) {
			backups = new ArrayList<FeeRateBackup>();
		}
		return backups;
	}

	/**
	 * Returns the first rule whose code equals code, or null when none does; code must not be
	 * null.
	 */
	private static Rule findByCode(RuleList ruleList, String code) {
		for (Rule rule : ruleList.getItems()) {
			if (code.equals(rule.getCode())) {
				return rule;
			}
		}
		return null;
	}

	public void apply(Project project) {
		CostQuota costQuota = project.getCostQuota();
		if (costQuota == null) {
			return;
		}
		for (FeeRateBackup backup : getBackups()) {
			RuleList ruleList = costQuota.getRateRules(backup.getRuleListName());
			if (ruleList == null) {
				continue;
			}
			// Cleared on each apply, so the old map only holds the values replaced by the latest
			// apply.
			backup.getOldRuleMap().clear();
			for (Map.Entry<String, Rule> entry : backup.getNewRuleMap().entrySet()) {
				Rule target = findByCode(ruleList, entry.getKey());
				if (target == null || entry.getValue() == null) {
					continue;
				}
				// The copy is taken before the assign below, because after it target already holds
				// the new values.
				Rule old = new Rule();
				old.assign(target);
				backup.getOldRuleMap().put(entry.getKey(), old);
				target.assign(entry.getValue());
			}
		}
	}

	public void undo(Project project) {
		CostQuota costQuota = project.getCostQuota();
		if (costQuota == null) {
			return;
		}
		// Walking backwards restores stacked changes in the right order: if backup A sets LBF from
		// 2 to 3 and backup B sets it from 3 to 4, undoing B gives 3 and then A gives 2.
		for (int i = getBackups().size() - 1; i >= 0; i--) {
			FeeRateBackup backup = getBackups().get(i);
			RuleList ruleList = costQuota.getRateRules(backup.getRuleListName());
			if (ruleList == null) {
				continue;
			}
			for (Map.Entry<String, Rule> entry : backup.getOldRuleMap().entrySet()) {
				Rule target = findByCode(ruleList, entry.getKey());
				if (target != null) {
					target.assign(entry.getValue());
				}
			}
			// Emptied so a second undo changes nothing until apply saves again.
			backup.getOldRuleMap().clear();
		}
	}
}
