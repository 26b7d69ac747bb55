/*
 * getText unwraps a TreeNode to its data and shows a Summary as its name followed by its node in
 * 【】 brackets. Any other value prints through toString, and null prints as an empty string.
 */
package com.drametia.mole.zbfx;

import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.zbfx.basic.model.Summary;

import org.eclipse.nebula.widgets.grid.GridColumn;

/** Renders the name column of the rule chapter tree: the rule's name, followed by the XML node it reads. */
public class ChapterTreeCelllRender implements GridColumn.CellRenderer {

	public String getText(Object element) {
		Object data = element instanceof TreeNode ? ((TreeNode) element).getData() : element;
		if (!(data instanceof Summary)) {
			return data == null ? "" : data.toString();
		}
		Summary summary = (Summary) data;
		String name = summary.getName() == null ? "" : summary.getName();
		// A null or empty node shows the name alone; with name A and node B the cell reads A【B】.
		if (summary.getNode() != null && summary.getNode().length() > 0) {
			return name + "【" + summary.getNode() + "】";
		}
		return name;
	}
}
