/*
 * Deletes each given item from its owner, recording the owner before the change. It also keeps the
 * cost item whose grid the items belong to, for callers to read through getCostItem. A null or
 * empty list fails.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.basic.ui.command.Result;

import java.util.List;

/** Deletes items (listings, quotas ...) from their owners in the grid of one cost item. */
public class CostItemDeleteCommand extends ChildrenSnapshotCommand {

	private List<BaseItem> items;

	private CostItem costItem;

	public CostItemDeleteCommand(List<BaseItem> items, CostItem costItem) {
		this.items = items;
		this.costItem = costItem;
	}

	@Override
	protected Result doExecute() {
		if (items == null || items.isEmpty()) {
			return Result.fail("没有要删除的项");
		}
		for (BaseItem item : items) {
			// Items whose owner is not a BaseItem are skipped silently, and the command still
			// reports success.
			if (item.getOwner() instanceof BaseItem) {
				BaseItem owner = (BaseItem) item.getOwner();
				remember(owner);
				owner.delete(item);
			}
		}
		return Result.ok();
	}

	public CostItem getCostItem() {
		return costItem;
	}

	@Override
	public String getDescription() {
		return "删除";
	}
}
