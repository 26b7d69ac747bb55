/*
 * Swaps a caption's block with the neighbouring block of the same level under the same owner. A
 * block runs from its caption up to the next caption with the same or a smaller level number.
 * blockEnd and previousBlockStart find the bounds, and doExecute rebuilds the owner's children in
 * the new order by deleting them all and adding them back.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand.Direction;
import com.drametia.basic.ui.command.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a caption with everything under it past the neighbouring caption block of the same
 * level; the items following a caption up to the next caption of its level go along with it.
 */
public class MoveCaptionCommand extends ChildrenSnapshotCommand {

	private IBaseItemLevelProvider caption;

	private Direction direction;

	public MoveCaptionCommand(IBaseItemLevelProvider caption, Direction direction) {
		this.caption = caption;
		this.direction = direction;
	}

	@Override
	protected Result doExecute() {
		// Only a Caption with a BaseItem owner can move; anything else fails.
		if (!(caption instanceof Caption) || !(((Caption) caption).getOwner() instanceof BaseItem)) {
			return Result.fail("无法移动");
		}
		Caption moved = (Caption) caption;
		BaseItem owner = (BaseItem) moved.getOwner();
		List<BaseItem> children = owner.getChildren();
		int start = children.indexOf(moved);
		// end is exclusive. For example, in [C1(level 1), L, C2(level 1), Q] with C1 at 0, end is
		// 2.
		int end = blockEnd(children, start, moved.getLevel());
		int otherStart;
		int otherEnd;
		if (direction == Direction.UP) {
			// Moving up needs a same-level caption earlier in the list, with no smaller-level
			// caption between them. Its block ends where this one starts.
			otherStart = previousBlockStart(children, start, moved.getLevel());
			if (otherStart < 0) {
				return Result.fail("无法移动");
			}
			otherEnd = start;
		} else {
			otherStart = end;
			// Moving down needs the item right after this block to be a caption of the same level.
			// The end of the list, or a smaller-level caption, leaves nothing to swap with.
			if (otherStart >= children.size() || !isCaptionOfLevel(children.get(otherStart), moved.getLevel())) {
				return Result.fail("无法移动");
			}
			otherEnd = blockEnd(children, otherStart, moved.getLevel());
		}
		remember(owner);
		// The new order is built before any deletion, because the subList views read the live
		// children. Items before both blocks keep their place. For example, moving C2 up in [X,
		// C1, L, C2, Q] gives [X], then [C2, Q], then [C1, L], then the rest.
		List<BaseItem> reordered = new ArrayList<BaseItem>(children.subList(0, Math.min(start, otherStart)));
		if (direction == Direction.UP) {
			reordered.addAll(children.subList(start, end));
			reordered.addAll(children.subList(otherStart, otherEnd));
			reordered.addAll(children.subList(end, children.size()));
		} else {
			reordered.addAll(children.subList(otherStart, otherEnd));
			reordered.addAll(children.subList(start, end));
			reordered.addAll(children.subList(otherEnd, children.size()));
		}
		// The loop runs over a copy, so it does not depend on the owner's list while that list
		// shrinks.
		for (BaseItem child : new ArrayList<BaseItem>(children)) {
			owner.delete(child);
		}
		for (BaseItem child : reordered) {
			owner.add(child);
		}
		return Result.ok();
	}

	private static boolean isCaptionOfLevel(BaseItem item, int level) {
		return item instanceof Caption && ((Caption) item).getLevel() == level;
	}

	/**
	 * Returns the exclusive end of the block that starts at start. That is the index of the next
	 * caption whose level is not greater than level, or the list size when there is none.
	 */
	private static int blockEnd(List<BaseItem> children, int start, int level) {
		int i = start + 1;
		while (i < children.size()) {
			BaseItem item = children.get(i);
			if (item instanceof Caption && ((Caption) item).getLevel() <= level) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Scans back from start for a caption of the same level. If a caption with a smaller level
	 * comes first, this caption is the first of its level there, so the method returns -1.
	 */
	private static int previousBlockStart(List<BaseItem> children, int start, int level) {
		for (int i = start - 1; i >= 0; i--) {
			BaseItem item = children.get(i);
			if (item instanceof Caption) {
				int itemLevel = ((Caption) item).getLevel();
				if (itemLevel == level) {
					return i;
				}
				if (itemLevel < level) {
					return -1;
				}
			}
		}
		return -1;
	}

	@Override
	public String getDescription() {
		return direction == Direction.UP ? "章节上移" : "章节下移";
	}
}
