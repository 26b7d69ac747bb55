/*
 * Declares one lookup from a tree node to the chapter nodes below it, with the opened node passed
 * as parent.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

/** Supplies the chapter nodes below a node of a library chapter tree, read when the node opens. */
public interface IChapterTreeNodeFetcher {

	List<TreeNode> getChapterTreeNodes(TreeNode parentNode);
}
