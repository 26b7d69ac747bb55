/*
 * Labels every node by its name, with null names as empty text and no level marks, unlike
 * ProjectTreeCelllRender.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import org.eclipse.jface.viewers.LabelProvider;

/** Labels the nodes of a project tree by their names. */
public class ProjectLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof BaseItem) {
			String name = ((BaseItem) element).getName();
			return name == null ? "" : name;
		}
		return element == null ? "" : element.toString();
	}
}
