/*
 * Supplies tree rows from a list of TreeNode objects. getElements takes the input list as the top
 * level, getChildren hands each node's child list to the tree as an array, and hasChildren decides
 * expansion from the node's own flag.
 */
package com.drametia.mole.zbfx.contentprovider;

import com.drametia.atom.shell.listingconv.query.select.IChapterTreeNodeFetcher;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 
 * 获取树形TreeNode内容
 * 
 *
 */
public class RuleTreeContentProvider extends CommonContentProvider {
    
    private List<TreeNode> initData = null;
    private IChapterTreeNodeFetcher chapterTreeNodeFetcher;
    
    public RuleTreeContentProvider(IChapterTreeNodeFetcher chapterTreeNodeFetcher) {
        this.chapterTreeNodeFetcher = chapterTreeNodeFetcher;
    }
    
    @Override
    public Object[] getElements(Object inputElement) {
        // The input must be a List. Any other type throws ClassCastException here, and the element
        // type is not checked.
        initData = (List<TreeNode>) inputElement;
        fillSubData(initData);
        return super.getElements(initData);
    }
    
    @SuppressWarnings("unchecked")
    private void fillSubData(List<TreeNode> treeNodes) {
        if (CollectionUtil.isEmpty(treeNodes)) {
            return;
        }
        
        for (TreeNode node : treeNodes) {
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtil.isEmpty(children)) {
            }
        }
    }

    /**
     * Returns null both for elements that are not TreeNode and for nodes with a null or empty
     * child list, so callers get null rather than an empty array.
     */
    public Object[] getChildren(Object parentElement) {
        if (!(parentElement instanceof TreeNode)) {
            return null;
        }
        TreeNode node = (TreeNode) parentElement;
        List<TreeNode> children = node.getChildren();
        fillSubData(children);
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        return children.toArray(new TreeNode[0]);
    }

    /**
     * Answers from the node's hasChild() rather than from the child list that getChildren reads;
     * elements that are not TreeNode never expand.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode)element).hasChild();
        }
        return false;
    }

}
