/*
 * Subclasses implement doExecute and call remember on each owner before changing its children.
 * execute clears the snapshots of the previous run, runs doExecute and rolls back if it fails;
 * undo restores every remembered list.
 */
package com.drametia.atom.shell.command;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An undoable edit of the child lists of some items: before the edit each list it touches is
 * copied, undo puts the copies back and redo runs the edit again.
 */
public abstract class ChildrenSnapshotCommand extends UndoableCommand {

	/**
	 * Keeps insertion order, so restore visits the owners in the order they were first remembered.
	 */
	private Map<BaseItem, List<BaseItem>> snapshots = new LinkedHashMap<BaseItem, List<BaseItem>>();

	protected void remember(BaseItem owner) {
		// Only the first call for an owner copies its children, so the list from before any change
		// survives later calls.
		if (owner != null && !snapshots.containsKey(owner)) {
			snapshots.put(owner, new ArrayList<BaseItem>(owner.getChildren()));
		}
	}

	protected abstract Result doExecute();

	@Override
	public Result execute() {
		snapshots.clear();
		Result result = doExecute();
		if (!result.success()) {
			restore();
		}
		return result;
	}

	@Override
	public Result undo() {
		if (snapshots.isEmpty()) {
			return Result.fail("没有可撤销的操作");
		}
		restore();
		return Result.ok();
	}

	private void restore() {
		for (Map.Entry<BaseItem, List<BaseItem>> entry : snapshots.entrySet()) {
			BaseItem owner = entry.getKey();
			// Iterates over a copy because delete changes the child list being read.
			for (BaseItem child : new ArrayList<BaseItem>(owner.getChildren())) {
				owner.delete(child);
			}
			for (BaseItem child : entry.getValue()) {
				owner.add(child);
			}
		}
	}
}
