/*
 * A mutable tree node linking data to its parent and children; addChild sets both links, while
 * setParent and setChildren each change one side only.
 */
package com.drametia.basic.ui.treenode;

import java.util.ArrayList;
import java.util.List;

/** A node of a display tree: some data, a parent and children. */
public class TreeNode {

	private Object data;
	private TreeNode parent;
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode() {
	}

	public TreeNode(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	/** Appends the child and makes this node its parent. */
	public void addChild(TreeNode child) {
		// children is null after setChildren(null), so the list is recreated before adding.
		if (children == null) {
			children = new ArrayList<TreeNode>();
		}
		children.add(child);
		child.setParent(this);
	}

	public boolean hasChild() {
		// A null list and an empty list both count as having no children.
		return children != null && !children.isEmpty();
	}
}
