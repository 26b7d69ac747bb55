/*
 * Feeds the navigation tree. getElements accepts any of the three input shapes, while getChildren
 * and hasChildren open only project, sub project and unit project nodes. Items under a unit
 * project therefore show as leaves, and their own children are left to the tabs.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree of an open project: the project, its sub projects, their unit projects and the items of
 * each unit project. The input is a collection or array of roots, or a virtual root whose
 * children are shown.
 */
public class ProjectContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			// An array input is returned as is, not copied.
			return (Object[]) inputElement;
		}
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof BaseItem) {
			// A BaseItem input is a virtual root: its children become the top rows and it is not
			// shown itself.
			return ((BaseItem) inputElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object[] getChildren(Object parentElement) {
		if (isStructureNode(parentElement)) {
			return ((BaseItem) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		if (element instanceof BaseItem) {
			return ((BaseItem) element).getOwner();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Uses the same test as getChildren, so leaves never get an expand arrow.
		return isStructureNode(element) && ((BaseItem) element).hasChildren();
	}

	private boolean isStructureNode(Object element) {
		return element instanceof Project || element instanceof SubProject || element instanceof UnitProject;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
