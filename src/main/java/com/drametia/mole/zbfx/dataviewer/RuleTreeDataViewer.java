/*
 * Shows tree rows by reading each field from the TreeNode's data object instead of from the node;
 * other objects are read directly.
 */
package com.drametia.mole.zbfx.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

/**
 * 
 * 输出目录节点数据
 * 
 *
 */
public class RuleTreeDataViewer extends EasyDataViewer {
    
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (obj instanceof TreeNode) {
            TreeNode tNode = (TreeNode)obj;
            obj = tNode.getData();
        }
        return super.getFieldValue(obj, fieldName);
    }

}
