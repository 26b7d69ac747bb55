/*
 * Removes each caption from its owner. With withChildren set, every item the caption reports as
 * related is first deleted from its own owner. Otherwise the caption's children are reinserted
 * into the owner right after the caption, so they stay when it goes.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.command.ChildrenSnapshotCommand;
import com.drametia.basic.ui.command.Result;

import java.util.List;

/** Deletes captions, with everything under them when withChildren is set, otherwise leaving their items in place. */
public class DeleteCaptionCommand extends ChildrenSnapshotCommand {

	private List<Caption> captions;

	private boolean withChildren;

	public DeleteCaptionCommand(List<Caption> captions, boolean withChildren) {
		this.captions = captions;
		this.withChildren = withChildren;
	}

	@Override
	protected Result doExecute() {
		if (captions == null || captions.isEmpty()) {
			return Result.fail("没有要删除的章节");
		}
		for (Caption caption : captions) {
			// A caption without a BaseItem owner is skipped, and the command still succeeds.
			if (!(caption.getOwner() instanceof BaseItem)) {
				continue;
			}
			BaseItem owner = (BaseItem) caption.getOwner();
			remember(owner);
			List<BaseItem> related = caption.getRelatedChildren();
			if (withChildren) {
				for (BaseItem item : related) {
					if (item.getOwner() instanceof BaseItem) {
						remember((BaseItem) item.getOwner());
						((BaseItem) item.getOwner()).delete(item);
					}
				}
			} else {
				int index = owner.indexOf(caption);
				for (BaseItem child : caption.getChildren()) {
					// The pre-increment puts each child after the previous one and keeps their
					// order. For example, a caption at 2 with children A and B puts A at 3 and B
					// at 4.
					owner.insert(++index, child);
				}
			}
			// The caption is deleted last, after its children are moved out or deleted.
			owner.delete(caption);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "删除章节";
	}
}
