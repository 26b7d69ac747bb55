/*
 * Returns a value for a field based on the field's declared type, taken from the active project
 * view: the detail view, its project tree composite, the active project, or the selected cost
 * item. Any other type yields null.
 */
package com.drametia.mole.molemanager.frame.inject;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.widget.inject.IHInjectProvider;

import java.lang.reflect.Field;

public class ProjectTreeInjectProvider implements IHInjectProvider {

	@Override
	public Object getValue(Field filed) {
		Class fCls = filed.getType();
		if (fCls == ProjectDetailView.class) {
			return ProjectViewUtils.getActiveProjectDetailView();
		} else if (ProjectTreeComposite.class.isAssignableFrom(fCls)) {
			return ProjectViewUtils.getActiveProjectDetailView().getProjectTreeComposite();
		} else if (Project.class == fCls) {
			return ProjectViewUtils.getActiveProject();
		} else if (CostItem.class.isAssignableFrom(fCls)) {
			CostItem co = ProjectDetailViewUtil.getProjectDetailView().getSelectedItem();
			// The selected item is returned only if it is an instance of the field's type, so a
			// field typed as a narrower CostItem subclass gets null when another kind of item is
			// selected.
			if (fCls.isAssignableFrom(co.getClass())) {
				return co;
			}
		}
		return null;
	}
}
