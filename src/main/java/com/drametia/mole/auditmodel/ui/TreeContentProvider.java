/*
 * Supplies a JFace tree of cost items that shows only children for which util.hasHZHJ is true.
 * Descent stops at SpecListing for non-unit-cost items and at UnitProject for unit-cost items.
 * hasChildren applies the same stops and also hides the expander of any item failing hasHZHJ.
 * getElements accepts a collection, a cost item or an array as input.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TreeContentProvider implements IStructuredContentProvider,
		ITreeContentProvider {

	/**
	 * Source of the hasHZHJ test used by filterChildren and hasChildren.
	 */
	private AuditAnalysisUtil util;

	public TreeContentProvider(AuditAnalysisUtil util) {
		this.util = util;
	}

	/**
	 * Nothing is cached per input, so dispose and inputChanged have no work to do.
	 */
	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getChildren(Object parentElement) {

		// Non-cost-item elements are always leaves.
		if (!(parentElement instanceof CostItem)) {
			return new Object[0];
		}
		CostItem parent = (CostItem) parentElement;
		List<BaseItem> children = parent.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return new Object[0];
		}
		// Unit-cost items stop at UnitProject; other items stop at SpecListing; all other items
		// return their filtered children.
		if (!CostItemUtil.isUnitCost(parent)) {
			if (parent instanceof SpecListing) {
				return new Object[0];
			}
			return filterChildren(children);
		} else {
			if (parent instanceof UnitProject) {
				return new Object[0];
			} else {
				return filterChildren(children);
			}
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof CostItem) {
			return ((CostItem) element).getOwner();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (!(element instanceof CostItem)) {
			return false;
		}
		CostItem item = (CostItem) element;

		// The item itself must pass hasHZHJ before its children are considered.
		if (!util.hasHZHJ(item))
			return false;

		if (CostItemUtil.isUnitCost(item) && item instanceof UnitProject) {
			return false;
		} else if (!CostItemUtil.isUnitCost(item)
				&& element instanceof SpecListing) {
			return false;
		} else {
			// Counts the raw children, before filterChildren is applied.
			return item.hasChildren();
		}
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Collection) {
			// Collection members become roots without the hasHZHJ filter.
			return ((Collection<?>) input).toArray();
		} else if (input instanceof CostItem) {
			// A single cost item as input shows its filtered children as roots, not the item
			// itself.
			return getChildren(input);
		} else if (input instanceof Object[]) {
			// The array is returned as given, not copied.
			return (Object[]) input;
		} else {
			return new Object[0];
		}
	}

	/**
	 * 过滤子节点，只保留 hasHZHJ 为真的造价项
	 */
	public Object[] filterChildren(List<BaseItem> children) {
		// Keeps child order. For example, children [A passes, B fails, a non-CostItem BaseItem]
		// give [A].
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem baseItem : children) {
			if (baseItem instanceof CostItem) {
				CostItem item = (CostItem) baseItem;
				if (!util.hasHZHJ(item)) {
					continue;
				}
				result.add(item);
			}
		}
		return result.toArray();
	}

}
