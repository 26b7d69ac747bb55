/*
 * Supplies grid cell values for check-result rows. A row may be a TreeNode wrapping a
 * BidCheckResultItem or the item itself. Three column names are answered from the item, and
 * everything else goes to the base viewer.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.shell.project.check.BidCheckResultItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

/** 清单校对结果显示 */
public class CheckResultDataViewer extends EasyDataViewer {
    /** 取字段值 */
    @Override
    public Object getFieldValue(Object o, String field) {
        // A null or blank column name returns null before any lookup.
        if (field == null || "".equals(field))
            return null;

        Object element = o;
        // Tree rows are unwrapped to their payload, so both wrapped and bare items resolve the
        // same way.
        if (o instanceof TreeNode) {
            TreeNode node = (TreeNode)o;
            element = node.getData();
        }

        if (element instanceof BidCheckResultItem) {
            BidCheckResultItem item = (BidCheckResultItem)element;
            if ("dispCode".equals(field)) {
                return item.getCode();
            }
            if ("name".equals(field)) {
                return item.getName();
            }
            if ("result".equals(field)) {
                return item.getResult();
            }
        }

        // Unknown columns and non-item payloads fall through to the base viewer, which receives
        // the unwrapped element rather than the node.
        return super.getFieldValue(element, field);
    }
}
