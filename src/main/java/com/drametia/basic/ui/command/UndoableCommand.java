/*
 * Subclasses implement execute and undo. redo, getDescription and dispose have defaults, and the
 * receiver is any object that the manager passes on to listeners.
 */
package com.drametia.basic.ui.command;

/** A command that can be executed, undone and redone through the CommandHistoryManager. */
public abstract class UndoableCommand {

	private Object receiver;

	public abstract Result execute();

	public abstract Result undo();

	/** Redo repeats the execution unless a command keeps its own redo state. */
	public Result redo() {
		return execute();
	}

	public String getDescription() {
		// An empty description makes the undo or redo label show only its prefix.
		return "";
	}

	/** Releases what the command holds once it leaves the history. */
	public void dispose() {
	}

	public Object getReceiver() {
		return receiver;
	}

	public void setReceiver(Object receiver) {
		this.receiver = receiver;
	}
}
