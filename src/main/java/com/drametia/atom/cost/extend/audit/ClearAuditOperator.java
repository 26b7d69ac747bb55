/*
 * Gathers every cost item of the project, then the own cost tables of each item together with
 * those tables' cost items. It clears the audit of each gathered item that has one and marks that
 * item uncalculated, with one progress step per gathered item. The project's own audit is cleared
 * last.
 */
package com.drametia.atom.cost.extend.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.progress.IProgressTool;

import java.util.ArrayList;
import java.util.List;

/** Clears the pre-audit quantities and prices (审前量价) of every item of a project and of their fee tables. */
public class ClearAuditOperator {

	/**
	 * Optional; when null, no progress is reported.
	 */
	private IProgressTool progress;

	public ClearAuditOperator(IProgressTool progress) {
		this.progress = progress;
	}

	public void clearAudits(Project project) {
		if (project == null) {
			return;
		}
		List<CostItem> items = project.getChildrenByClass(CostItem.class);
		// Loops over a copy because the loop appends tables and their items to items, and
		// iterating the growing list itself would throw ConcurrentModificationException.
		for (CostItem item : new ArrayList<CostItem>(items)) {
			for (CostTab tab : CostAuditManager.getOwnCostTabs(item)) {
				items.add(tab);
				items.addAll(tab.getChildrenByClass(CostItem.class));
			}
		}
		if (progress != null) {
			progress.startProgress(items.size());
		}
		for (CostItem item : items) {
			if (item.hasAudit()) {
				item.setAudit(null);
				item.setCalced(false);
			}
			if (progress != null) {
				progress.updateProgress(1);
			}
		}
		project.setAudit(null);
	}
}
