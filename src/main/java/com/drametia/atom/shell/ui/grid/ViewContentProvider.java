/*
 * Supplies a tree viewer with the children of BaseItems, following owner links up and child lists
 * down.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of a grid tree over cost items: the input's rows (a collection, an array or the
 * children of an item) and below each item its children. Subclasses narrow what expands.
 */
public class ViewContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			// A Collection is copied into an array, an Object[] is passed on as it is, a BaseItem
			// gives its children, and anything else gives no rows.
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		if (inputElement instanceof BaseItem) {
			return ((BaseItem) inputElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof BaseItem) {
			return ((BaseItem) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		if (element instanceof BaseItem) {
			// The owner is the parent, which lets the viewer walk up from an item.
			return ((BaseItem) element).getOwner();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Only BaseItems can expand, and only when they report children.
		return element instanceof BaseItem && ((BaseItem) element).hasChildren();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
