/*
 * Supplies the tree rows of the listing grid. getElements handles the viewer input: a caption, a
 * collection or array used as it is, or a group item walked at level 1 with a creator row added.
 * getChildren then expands captions and listings. The creator row comes from getCostItemCreator,
 * which here is always a GridItemCreator for Listing. getParent returns an item's owner.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.extend.builder.GridItemCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Rows of a listing grid: a group (分部分项 or 措施) shows its top captions and the listings outside
 * any caption, a caption its direct children, a listing its quotas; a group or caption ends with
 * an empty row for a new listing.
 */
public class ListingGridContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object parent) {
		// Tested first, so a caption input always takes the caption path.
		if (parent instanceof Caption) {
			return getElementsByCaption((Caption) parent);
		}
		if (parent instanceof Collection) {
			return ((Collection<?>) parent).toArray();
		}
		if (parent instanceof Object[]) {
			return (Object[]) parent;
		}
		if (parent instanceof BaseItem) {
			List<Object> elements = getElementsByLevel((BaseItem) parent, 1);
			Object creator = getCostItemCreator((BaseItem) parent);
			if (creator != null) {
				elements.add(creator);
			}
			return elements.toArray();
		}
		return new Object[0];
	}

	/**
	 * Callers check for null, so an override that returns null leaves out the empty row.
	 */
	public Object getCostItemCreator(BaseItem parent) {
		return new GridItemCreator(Listing.class);
	}

	/**
	 * Walks the group's children in order; when a caption of at least the given level is added,
	 * its related children are marked so they are skipped later. With children [C, L1, L2, L3],
	 * where C's related children are L1 and L2, the result is [C, L3]. Only children that come
	 * after the caption can be skipped.
	 */
	protected List<Object> getElementsByLevel(BaseItem group, int level) {
		List<Object> elements = new ArrayList<Object>();
		Set<BaseItem> covered = new HashSet<BaseItem>();
		for (BaseItem child : group.getChildren()) {
			if (covered.contains(child)) {
				continue;
			}
			elements.add(child);
			if (child instanceof Caption && ((Caption) child).getLevel() >= level) {
				covered.addAll(((Caption) child).getRelatedChildren());
			}
		}
		return elements;
	}

	protected Object[] getElementsByCaption(Caption parent) {
		// The direct children are copied into a new list, and the creator row is appended to that
		// list.
		List<Object> result = new ArrayList<Object>(parent.getDirectChildren());
		Object creator = getCostItemCreator(parent);
		if (creator != null) {
			result.add(creator);
		}
		return result.toArray();
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Caption) {
			return getElementsByCaption((Caption) parentElement);
		}
		if (parentElement instanceof Listing) {
			// A listing shows only its Quota children.
			return ((Listing) parentElement).getChildrenByClass(Quota.class).toArray();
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
		// Always true for a caption, because its rows end with the creator row, which is never
		// null here.
		if (element instanceof Caption) {
			return true;
		}
		return element instanceof Listing && ((Listing) element).hasChildren();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
