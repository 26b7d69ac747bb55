/*
 * Builds a quota from the library model and puts it in place of the selected quota, or of all
 * direct quotas of the selected listing, then keeps it as the command's result item. Any other
 * row, or a null model, fails.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.PlaceItemCommand;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.basic.ui.command.Result;

/** Replaces the quota of the row, or all quotas of the listing row, by an enterprise quota. */
public class ReplaceEnterpriseQuotaCommand extends PlaceItemCommand {

	private Object data;

	private EnterpriseQuotaDataModel model;

	private String sysUnit;

	public ReplaceEnterpriseQuotaCommand(Object data, EnterpriseQuotaDataModel model, String sysUnit) {
		this.data = data;
		this.model = model;
		this.sysUnit = sysUnit;
	}

	@Override
	protected Result doExecute() {
		if (model == null) {
			return Result.fail("没有要替换的定额");
		}
		Quota quota = createQuota(model, sysUnit);
		if (data instanceof Quota && ((Quota) data).getOwner() instanceof BaseItem) {
			Quota old = (Quota) data;
			String qty = old.getQtyExprStr();
			BaseItem owner = (BaseItem) old.getOwner();
			// The index is read before the delete so the new quota lands in the old one's slot.
			// Its quantity expression carries over, or "0" when the old quota had none.
			int index = owner.indexOf(old);
			remember(owner);
			owner.delete(old);
			owner.insert(index, quota);
			quota.setQty(qty == null ? "0" : qty);
		} else if (data instanceof Listing) {
			Listing listing = (Listing) data;
			remember(listing);
			for (Quota old : listing.getChildrenByClass(Quota.class)) {
				// Only quotas owned directly by this listing are deleted; any returned quota with
				// another owner stays.
				if (old.getOwner() == listing) {
					listing.delete(old);
				}
			}
			listing.add(quota);
			// The new quota copies the listing's quantity expression, or "0" when the listing has
			// none.
			quota.setQty(listing.getQtyExprStr() == null ? "0" : listing.getQtyExprStr());
		} else {
			return Result.fail("请选择清单或定额后再替换");
		}
		costItem = quota;
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "替换为企事业定额";
	}
}
