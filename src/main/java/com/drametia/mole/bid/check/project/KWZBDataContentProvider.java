/*
 * Shows a two-level tree: the input's elements at the top and the quotas of each
 * CheckZBListingData beneath it.
 */
package com.drametia.mole.bid.check.project;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** Tree content of the bid-file listing grid: the listings of the input list, each with its quotas. */
public class KWZBDataContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		// An array input is returned as it is, and any other input gives an empty tree.
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof CheckZBListingData) {
			List<CheckZBData> quotaDatas = ((CheckZBListingData) parentElement).getQuotaDatas();
			if (quotaDatas != null) {
				return quotaDatas.toArray();
			}
		}
		// Quota rows, and listings whose quota list is null or empty, have no children.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Derived from getChildren, so only listings with at least one quota show as expandable.
		return getChildren(element).length > 0;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
