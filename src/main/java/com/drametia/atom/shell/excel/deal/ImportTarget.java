/*
 * Finds or creates the cost item that imported rows are added to, and caches it in the context as
 * the current spec so later rows reuse it.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.excel.SheetContext;

import java.util.List;

/** Where imported rows go: the group (分部分项 or 措施) of the import position under the root. */
public class ImportTarget {

	static final String DEFAULT_SPEC_NAME = "分部分项工程";

	public static CostItem getContainer(SheetContext context) {
		if (context.getCurrentSpec() != null) {
			return context.getCurrentSpec();
		}
		CostItem root = context.getRoot();
		// The cases are tried in order: a root already of the position's class, then the group
		// under the root's owning spec listing, then the group under a unit project's last spec,
		// else the root itself. A UnitProject root with specs A and B and no position gives B's
		// GrpListing.
		Class<?> position = context.getImportPosition() == null ? GrpListing.class : context.getImportPosition();
		CostItem container;
		if (position.isInstance(root)) {
			container = root;
		} else if (root.getOwner() instanceof SpecListing) {
			container = groupOf((SpecListing) root.getOwner(), position);
		} else if (root instanceof UnitProject) {
			container = groupOf(lastSpec((UnitProject) root), position);
		} else {
			container = root;
		}
		context.setCurrentSpec(container);
		return container;
	}

	public static SpecListing lastSpec(UnitProject unitProject) {
		List<SpecListing> specs = unitProject.getChildrenByClass(SpecListing.class);
		if (!specs.isEmpty()) {
			return specs.get(specs.size() - 1);
		}
		// A unit project without specs gets a default one, so there is always a spec to hold the
		// group.
		return new DocumentDirector().addSpecListingWithNoCaption(unitProject, DEFAULT_SPEC_NAME, -1);
	}

	public static CostItem groupOf(SpecListing spec, Class<?> position) {
		for (BaseItem child : spec.getChildren()) {
			if (position.isInstance(child)) {
				return (CostItem) child;
			}
		}
		// Any position other than StepCost gets a GrpListing.
		CostItem group = position == StepCost.class ? new StepCost() : new GrpListing();
		group.setName(position == StepCost.class ? "措施项目" : "分部分项");
		spec.add(group);
		return group;
	}
}
