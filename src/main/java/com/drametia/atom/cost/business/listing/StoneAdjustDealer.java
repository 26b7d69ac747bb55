/*
 * Reads the stone value of the quota's condition set and writes it into the concrete type string
 * of each content's material through ConcreteAdjustDealer.replaceCtypePart, optionally
 * recalculating the quota once at the end. A single shared instance does the work.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;

/** Sets the stone kind (碎石/砾石) a quota's condition chooses into the concrete type of its concrete contents. */
public class StoneAdjustDealer {

	public static final String STONE_COND = "碎砾石";

	/**
	 * Has no fields, so the one eagerly created instance can be shared.
	 */
	private static final StoneAdjustDealer INSTANCE = new StoneAdjustDealer();

	public static StoneAdjustDealer getInstance() {
		return INSTANCE;
	}

	/** Applies the quota's stone condition to its concrete contents; with recalc the quota is calculated again. */
	public void doQuotaStoneTypeChange(Quota quota, boolean recalc) {
		CondSet condSet = quota.getCondSet();
		String stone = condSet == null ? null : condSet.getCondValue(STONE_COND);
		// With no condition set or an empty value, nothing changes and no recalculation happens.
		if (stone == null || stone.length() == 0) {
			return;
		}
		ConcreteAdjustDealer dealer = ConcreteAdjustDealer.getInstance();
		boolean changed = false;
		for (BaseItem item : quota.getChildren()) {
			if (!(item instanceof Content)) {
				continue;
			}
			Material material = ((Content) item).getMaterial();
			// Contents without a material or without a concrete type are left alone.
			if (material == null || material.getCType() == null) {
				continue;
			}
			String newType = dealer.replaceCtypePart(material.getCType(), STONE_COND, stone);
			// Only real changes count, so a type that already holds the value does not cause a
			// recalculation.
			if (!newType.equals(material.getCType())) {
				material.setCType(newType);
				changed = true;
			}
		}
		// Recalculates once after all contents, and only when something changed and the caller
		// asked for it; with recalc false the caller has to start the calculation itself.
		if (changed && recalc) {
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
	}
}
