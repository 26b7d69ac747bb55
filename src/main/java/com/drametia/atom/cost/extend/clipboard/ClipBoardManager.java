/*
 * A process-wide singleton holding copied items with the project they came from. Every method is
 * synchronized, and lists are copied in and out so callers never hold the stored list.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.List;

/** Items copied from a project, kept until pasted or until that project closes. */
public class ClipBoardManager {

	private static ClipBoardManager instance = new ClipBoardManager();

	private Project project;
	private List<BaseItem> items = new ArrayList<BaseItem>();

	public static ClipBoardManager getInstance() {
		return instance;
	}

	public synchronized void setContents(Project project, List<BaseItem> items) {
		this.project = project;
		this.items = new ArrayList<BaseItem>(items);
	}

	public synchronized List<BaseItem> getContents() {
		return new ArrayList<BaseItem>(items);
	}

	/**
	 * Compares by identity; a null project is never current.
	 */
	public synchronized boolean isCurrentProject(Project project) {
		return project != null && this.project == project;
	}

	public synchronized void clear() {
		project = null;
		items.clear();
	}
}
