/*
 * Decides whether an item may move up or down among its owner's children, with captions moving
 * only past captions of their own level.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand.Direction;

import java.util.List;

/** Rules of the listing grid: whether an item may move up or down among its owner's children. */
public class ListingGridCompositeUtil {

	public static boolean canMove(BaseItem item, Direction direction) {
		// Group listings, step costs and items whose owner is not a BaseItem never move.
		if (item == null || item instanceof GrpListing || item instanceof StepCost || !(item.getOwner() instanceof BaseItem)) {
			return false;
		}
		List<BaseItem> siblings = ((BaseItem) item.getOwner()).getChildren();
		int index = siblings.indexOf(item);
		// A caption may move only if a caption of the same level lies that way before any caption
		// with a lower level number; deeper captions and other items in between are passed over.
		// With siblings [C1 level 1, C2 level 2, L, C3 level 2], C2 may move down (L is skipped
		// and C3 matches) but not up (C1 is level 1).
		if (item instanceof Caption) {
			int level = ((Caption) item).getLevel();
			int step = direction == Direction.UP ? -1 : 1;
			for (int i = index + step; i >= 0 && i < siblings.size(); i += step) {
				BaseItem sibling = siblings.get(i);
				if (sibling instanceof Caption) {
					int siblingLevel = ((Caption) sibling).getLevel();
					if (siblingLevel == level) {
						return true;
					}
					if (siblingLevel < level) {
						return false;
					}
				}
			}
			return false;
		}
		// Any other item moves one place: up needs an index above 0, and down needs an index
		// before the last one; an item that is not found (-1) can move neither way.
		return direction == Direction.UP ? index > 0 : index >= 0 && index < siblings.size() - 1;
	}
}
