/*
 * Builds and keeps in step TreeNode trees that mirror nested Summary lists, where each Summary's
 * group holds its children. ruleToTreeNode builds a fresh subtree, delRuleToTreeNode prunes nodes
 * whose data no longer appears, and addRuleToTreeNode inserts nodes for summaries not yet present.
 * Matching uses Summary.equals against node data, recursing level by level.
 */
package com.drametia.mole.zbfx.util;

import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 指标组成规则构建器
 * 
 */
public class RuleTreeNodeBuilder extends TreeNodeBuilder {
	/**
	 * Returns null for a null list. Returns this level's new nodes; deeper levels are reached only
	 * through parent.addChild, so the recursive call's return value is not needed.
	 */
	public static List<TreeNode> ruleToTreeNode(TreeNode parent,List<Summary> sumList) {
		List<TreeNode> result = null;
		if(sumList == null){
			return result;
		}else{
			result = new ArrayList<>(sumList.size());
		}
		
		for (Summary summary : sumList) {
			TreeNode node = new TreeNode();
			node.setData(summary);
			node.setParent(parent);
			result.add(node);
			
			List<Summary> items = summary.getGroup();
			if(items != null && !items.isEmpty())
				ruleToTreeNode(node, items);
			
			if(parent != null)
				parent.addChild(node);
		}
		return result;
	}

	/**
	 * A null sumList is treated as empty, so every node at that level is removed. Nodes are
	 * removed in place through the iterator, and kept nodes are pruned recursively against their
	 * summary's group.
	 */
	public static List<TreeNode> delRuleToTreeNode(List<TreeNode> srcTreeNodes,List<Summary> sumList) {
		if(sumList == null){
			sumList = new ArrayList<>(1);
		}
		
		if(CollectionUtil.isEmpty(srcTreeNodes)){
			return srcTreeNodes;
		}
		
		Iterator<TreeNode> it = srcTreeNodes.iterator();
		while(it.hasNext()){
			TreeNode node = it.next();
			
			boolean equals = false;
			for (Summary summary : sumList) {
				if(summary.equals(node.getData())){
					
					//递归
					delRuleToTreeNode(node.getChildren(), summary.getGroup());
					equals = true;
					break;
				}
			}
			
			if(!equals){
				it.remove();
			}
		}
		return srcTreeNodes;
	}

	/**
	 * A matched node's children are synced recursively and re-pointed to it. An unmatched summary
	 * gets a new node whose parent is copied from the last node scanned at this level, or null if
	 * the level is empty.
	 */
	public static List<TreeNode> addRuleToTreeNode(List<TreeNode> srcTreeNodes, List<Summary> sumList) {
		if(srcTreeNodes == null){
			srcTreeNodes = new ArrayList<>(1);
		}
		
		if(CollectionUtil.isEmpty(sumList)){
			return srcTreeNodes;
		}
		
		for (Summary summary : sumList) {
			TreeNode parent = null;
			boolean equals = false;
			
			for (TreeNode node : srcTreeNodes) {
				parent = node.getParent();
				
				if(summary.equals(node.getData())){
					List<TreeNode> nodeItem = node.getChildren();
					if(nodeItem == null){
						nodeItem = new ArrayList<>();
						node.setChildren(nodeItem);
					}
					
					//递归
					addRuleToTreeNode(nodeItem, summary.getGroup());
					for (TreeNode child : nodeItem) {
						child.setParent(node);
					}
					equals = true;
					break;
				}
			}
			
			if(!equals){
				TreeNode newNode = new TreeNode();
				newNode.setData(summary);
				newNode.setParent(parent);
				
				//此处保持跟规则属性前后一致
				int index = sumList.indexOf(summary);
				if(index >= 0 && index < srcTreeNodes.size()){
					srcTreeNodes.add(index, newNode);
				}
				else{
					srcTreeNodes.add(newNode);
				}
				
				newNode.setChildren(ruleToTreeNode(newNode,summary.getGroup()));
			}
			
		}
		
		return srcTreeNodes;
	}
}
