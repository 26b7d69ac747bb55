/*
 * Supplies a task name and a work count for each direction, and takes the progress tool that the
 * command reports to.
 */
package com.drametia.basic.ui.command;

import com.drametia.support.progress.IProgressTool;

/** A command that reports its progress while it is undone or redone. */
public interface IProgressCommand {

	String getRedoTaskName();

	int getRedoWorkCount();

	String getUndoTaskName();

	int getUndoWorkCount();

	void setProgressTool(IProgressTool tool);
}
