/*
 * Places a new quota built from the library model beside the row's item, after or before it as the
 * operate type says, and keeps it as the command's result item. A null model, or a row where
 * placeQuota finds no place, makes the command fail before anything is kept.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.PlaceItemCommand;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.widget.intf.OperateType;

/** Cites an enterprise quota (企事业定额) under the listing of the row, after or before the quota of the row. */
public class CiteEnterpriseQuotaCommand extends PlaceItemCommand {

	private Object data;

	private EnterpriseQuotaDataModel model;

	private OperateType type;

	private String sysUnit;

	public CiteEnterpriseQuotaCommand(Object data, EnterpriseQuotaDataModel model, OperateType type, String sysUnit) {
		this.data = data;
		this.model = model;
		this.type = type;
		this.sysUnit = sysUnit;
	}

	@Override
	protected Result doExecute() {
		if (model == null) {
			return Result.fail("没有要引用的定额");
		}
		Quota quota = createQuota(model, sysUnit);
		if (!placeQuota(quota, data, type)) {
			return Result.fail("请选择清单或定额后再引用企事业定额");
		}
		// The quantity is set to "0" only after placement succeeds, so a cited quota always starts
		// empty.
		quota.setQty("0");
		costItem = quota;
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "引用企事业定额";
	}
}
