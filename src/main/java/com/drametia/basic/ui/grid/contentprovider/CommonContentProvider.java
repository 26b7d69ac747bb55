/*
 * Tree content provider for nested arrays and collections: an element's children are its own
 * items, and any other object is a leaf with no children.
 */
package com.drametia.basic.ui.grid.contentprovider;

import java.util.Collection;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class CommonContentProvider implements ITreeContentProvider {
	public Object[] getElements(Object inputElement) {
		return toArray(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		return toArray(parentElement);
	}

	private static Object[] toArray(Object parentElement) {
		// The array itself is returned, not a copy.
		if (parentElement instanceof Object[]) {
			return (Object[]) parentElement;
		}
		if (parentElement instanceof Collection) {
			return ((Collection<?>) parentElement).toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		// Always null, since elements carry no parent link; a viewer cannot walk up from an
		// element.
		return null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
