/*
 * The flags are fixed at construction and read through the getters; for example, SelectionDialog
 * asks for a tool bar, no menu bar and multiple picks.
 */
package com.drametia.atom.shell.listingconv.query;

/** What a selection panel shows: its tool bar, its menu bar, and whether several items may be picked. */
public class OptionParams {

	private boolean toolBar;

	private boolean menuBar;

	private boolean multi;

	public OptionParams(boolean toolBar, boolean menuBar, boolean multi) {
		this.toolBar = toolBar;
		this.menuBar = menuBar;
		this.multi = multi;
	}

	public boolean hasToolBar() {
		return toolBar;
	}

	public boolean hasMenuBar() {
		return menuBar;
	}

	public boolean isMulti() {
		return multi;
	}
}
