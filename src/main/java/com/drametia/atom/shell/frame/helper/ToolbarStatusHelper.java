/*
 * Reads canUndo and canRedo from the shared command history and enables the two actions registered
 * under these ids. It holds no state of its own, so call it whenever the history changes to keep
 * the items in step.
 */
package com.drametia.atom.shell.frame.helper;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.workbench.ActionInternalUtil;

/** Keeps the undo and redo tool items in step with the active project's command history. */
public class ToolbarStatusHelper {

	public static final String UNDO_ACTION_ID = "com.drametia.atom.shell.UndoAction";

	public static final String REDO_ACTION_ID = "com.drametia.atom.shell.RedoAction";

	public static void refreshUndoRedoAction() {
		CommandHistoryManager manager = CommandHistoryManager.getInstance();
		ActionInternalUtil.setActionEnable(UNDO_ACTION_ID, manager.canUndo());
		ActionInternalUtil.setActionEnable(REDO_ACTION_ID, manager.canRedo());
	}
}
