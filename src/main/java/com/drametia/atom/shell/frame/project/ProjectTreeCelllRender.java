/*
 * Turns a tree node into its label. Project, sub project and unit project names get a bracketed
 * level mark in front, other BaseItems show their bare name, and any other object shows its
 * toString.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

import org.eclipse.nebula.widgets.grid.GridColumn;

/** Renders the name column of a project tree: the node's name, marked by its level. */
public class ProjectTreeCelllRender implements GridColumn.CellRenderer {

	public String getText(Object element) {
		if (!(element instanceof BaseItem)) {
			return element == null ? "" : element.toString();
		}
		String name = ((BaseItem) element).getName();
		// A null name still yields the mark; for example, a Project with no name shows just
		// 【建设项目】.
		if (name == null) {
			name = "";
		}
		if (element instanceof Project) {
			return "【建设项目】" + name;
		}
		if (element instanceof SubProject) {
			return "【单项工程】" + name;
		}
		if (element instanceof UnitProject) {
			return "【单位工程】" + name;
		}
		return name;
	}
}
