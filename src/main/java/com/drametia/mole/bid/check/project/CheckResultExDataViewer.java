/*
 * Supplies grid cell values for the editable check-result grid. It unwraps TreeNode rows to their
 * payload and answers seven column names directly from a BidCheckResultItemEx. Any other column or
 * payload type is resolved by the base EasyDataViewer.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.shell.project.check.BidCheckResultItemEx;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

/** 清单校对结果显示（附带可修改信息） */
public class CheckResultExDataViewer extends EasyDataViewer {
    /** 取字段值 */
    @Override
    public Object getFieldValue(Object o, String field) {
        // A null or blank column name yields null without touching the element.
        if (field == null || "".equals(field))
            return null;

        Object element = o;
        if (o instanceof TreeNode) {
            TreeNode node = (TreeNode)o;
            element = node.getData();
        }

        // Only BidCheckResultItemEx payloads get the extra idPath, feature, unit and qty columns;
        // a plain BidCheckResultItem falls through to the base viewer for every column.
        if (element instanceof BidCheckResultItemEx) {
            BidCheckResultItemEx item = (BidCheckResultItemEx)element;
            if ("dispCode".equals(field)) {
                return item.getCode();
            }
            if ("name".equals(field)) {
                return item.getName();
            }
            if ("result".equals(field)) {
                return item.getResult();
            }
            if ("idPath".equals(field)) {
                return item.getIdPath();
            }
            if ("feature".equals(field)) {
                return item.getFeature();
            }
            if ("unit".equals(field)) {
                return item.getUnit();
            }
            if ("qty".equals(field)) {
                return item.getQty();
            }
        }

        // Receives the unwrapped element, so the base viewer sees the payload rather than the tree
        // node.
        return super.getFieldValue(element, field);
    }
}
