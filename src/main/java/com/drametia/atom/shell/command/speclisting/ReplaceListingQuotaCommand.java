/*
 * Replaces the selected row's listing, or the listing that owns a selected quota, with a new
 * listing built from a library element. The new listing takes the old one's features and quantity
 * expression, gets a sub code, and becomes the command's result item.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.PlaceItemCommand;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.Result;

/** Replaces the listing of the row by one taken from a library; its quotas stay with the new listing. */
public class ReplaceListingQuotaCommand extends PlaceItemCommand {

	private Object data;

	private Object element;

	private String sysUnit;

	public ReplaceListingQuotaCommand(Object data, Object element, String sysUnit) {
		this.data = data;
		this.element = element;
		this.sysUnit = sysUnit;
	}

	@Override
	protected Result doExecute() {
		// A selected quota stands for its owner, so a quota row replaces its listing.
		Object row = data instanceof Quota ? ((Quota) data).getOwner() : data;
		ListingDataModel model = toListingModel(element);
		if (!(row instanceof Listing) || model == null) {
			return Result.fail("只能用清单替换清单");
		}
		Listing old = (Listing) row;
		Listing listing = createListing(model, getProject(old), sysUnit);
		listing.setFeatures(old.getFeatures());
		replace(old, listing);
		// The quantity is set after replace, and is "0" when the old listing had no expression.
		listing.setQtyExpr(old.getQtyExprStr() == null ? "0" : old.getQtyExprStr());
		assignSubCode(listing);
		costItem = listing;
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "替换清单";
	}
}
