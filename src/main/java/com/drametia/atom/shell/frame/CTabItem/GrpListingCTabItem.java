/*
 * Fills the 分部分项 tab with the selected node's direct children. The inherited content provider then
 * opens each of them further down.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.List;

import org.eclipse.swt.custom.CTabFolder;

/** The 分部分项 tab: the spec listings, captions, listings and quotas below the selected node. */
public class GrpListingCTabItem extends ItemTreeCTabItem {

	public GrpListingCTabItem(CTabFolder parent, int style) {
		super(parent, style, "分部分项");
	}

	@Override
	protected List<?> getItems(CostItem selected) {
		return selected.getChildren();
	}
}
