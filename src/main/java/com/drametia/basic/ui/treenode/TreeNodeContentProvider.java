/*
 * Adapts TreeNode trees to JFace tree viewers: nodes expose their child lists and parent links,
 * and any element that is not a node is a leaf with no parent.
 */
package com.drametia.basic.ui.treenode;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/** Tree content of TreeNodes; the input is a node (its children are shown), a collection or an array of nodes. */
public class TreeNodeContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof TreeNode) {
			// A single root node is not shown itself; its children become the top-level rows.
			return getChildren(inputElement);
		}
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return new Object[0];
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof TreeNode && ((TreeNode) parentElement).hasChild()) {
			return ((TreeNode) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		return element instanceof TreeNode ? ((TreeNode) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		// Agrees with getChildren, which returns items only for a node that has children.
		return element instanceof TreeNode && ((TreeNode) element).hasChild();
	}
}
