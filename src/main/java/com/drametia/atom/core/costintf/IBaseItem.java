/*
 * The node contract builds on IScript, adding owner and root navigation, the child list, and
 * identity by id, name and code.
 */
package com.drametia.atom.core.costintf;

import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/** A node of the project tree. */
public interface IBaseItem extends IScript {

	public IBaseItem getOwner();

	public IBaseItem getRoot();

	public List<BaseItem> getChildren();

	public long getId();

	public String getName();

	public String getCode();
}
