/*
 * Moves an item one place among its owner's children, recording the owner before the move. It
 * fails when the item has no BaseItem owner or is already at the edge in the chosen direction.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.basic.ui.command.Result;

/** Moves an item one place up or down among its owner's children. */
public class MoveUpAndDownCommand extends ChildrenSnapshotCommand {

	/** Which way an item moves. */
	public enum Direction {
		UP, DOWN
	}

	private BaseItem item;

	private Direction direction;

	public MoveUpAndDownCommand(BaseItem item, Direction direction) {
		this.item = item;
		this.direction = direction;
	}

	@Override
	protected Result doExecute() {
		if (!(item.getOwner() instanceof BaseItem)) {
			return Result.fail("无法移动");
		}
		BaseItem owner = (BaseItem) item.getOwner();
		int index = owner.indexOf(item);
		int target = direction == Direction.UP ? index - 1 : index + 1;
		// index < 0 covers an item the owner does not list. For example, the first item moving UP
		// gives a target of -1 and fails.
		if (index < 0 || target < 0 || target >= owner.subSize()) {
			return Result.fail("无法移动");
		}
		remember(owner);
		owner.move(index, target);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return direction == Direction.UP ? "上移" : "下移";
	}
}
