/*
 * Every registered listener is asked, and one false blocks the undo or redo; calc follows each
 * undo or redo that was allowed.
 */
package com.drametia.basic.ui.command;

/** Decides whether undo/redo is allowed for its key, and recalculates after an undo or redo. */
public interface IContrlListener {

	/** @return true when undo/redo may run now */
	boolean unRedo();

	void calc();
}
