/*
 * Converts the picked library element to a listing model and builds a listing for the row's
 * project. It places the listing after or before the row according to the operate type, assigns
 * its sub code and keeps it as the command's result item.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.command.PlaceItemCommand;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.widget.intf.OperateType;

/** Adds (after the row) or inserts (before it) a listing taken from the listing library or an enterprise library. */
public class InsertListingQuotaCommand extends PlaceItemCommand {

	private Object data;

	private Object element;

	private OperateType type;

	private String sysUnit;

	public InsertListingQuotaCommand(Object data, Object element, OperateType type, String sysUnit) {
		this.data = data;
		this.element = element;
		this.type = type;
		this.sysUnit = sysUnit;
	}

	@Override
	protected Result doExecute() {
		ListingDataModel model = toListingModel(element);
		// A null model means the element did not convert to a listing, so the command fails before
		// anything is built.
		if (model == null) {
			return Result.fail("只允许插入清单");
		}
		Listing listing = createListing(model, getProject(data), sysUnit);
		if (!placeListing(listing, data, type)) {
			return Result.fail("无法确定清单的位置");
		}
		// The sub code is assigned only after placement succeeds.
		assignSubCode(listing);
		costItem = listing;
		return Result.ok();
	}

	@Override
	public String getDescription() {
		// INSERT gives the insert text; any other type gives the add text.
		return type == OperateType.INSERT ? "插入清单" : "添加清单";
	}
}
