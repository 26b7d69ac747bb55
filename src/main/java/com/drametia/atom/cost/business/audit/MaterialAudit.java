/*
 * Holds the audited price, supplier and four separate quantity maps of a material, all seeded from
 * the material by assignAuditData. Quantities are read per id: the consumed sum adds the direct,
 * mix and machine maps, the full quantity also adds the hand-added map, and the total price
 * multiplies the full quantity by the audited price. Each step rounds, so each total is taken of
 * already rounded quantities.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialUsage;

/** The audited price, supplier and used quantities of a material. */
public class MaterialAudit extends BaseAudit {

	private double auditPrice;

	private MateProvider auditProvider;

	/**
	 * All four maps start empty rather than null, but the setters accept null, which qtyOf reads
	 * as zero.
	 */
	private MaterialUsage auditDirectUsage = new MaterialUsage();

	private MaterialUsage auditBCPUsage = new MaterialUsage();

	private MaterialUsage auditJXUsage = new MaterialUsage();

	private MaterialUsage auditSPTUsage = new MaterialUsage();

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public MateProvider getAuditProvider() {
		return auditProvider;
	}

	public void setAuditProvider(MateProvider auditProvider) {
		this.auditProvider = auditProvider;
	}

	public MaterialUsage getAuditDirectUsage() {
		return auditDirectUsage;
	}

	public void setAuditDirectUsage(MaterialUsage auditDirectUsage) {
		this.auditDirectUsage = auditDirectUsage;
	}

	public MaterialUsage getAuditBCPUsage() {
		return auditBCPUsage;
	}

	public void setAuditBCPUsage(MaterialUsage auditBCPUsage) {
		this.auditBCPUsage = auditBCPUsage;
	}

	public MaterialUsage getAuditJXUsage() {
		return auditJXUsage;
	}

	public void setAuditJXUsage(MaterialUsage auditJXUsage) {
		this.auditJXUsage = auditJXUsage;
	}

	public MaterialUsage getAuditSPTUsage() {
		return auditSPTUsage;
	}

	public void setAuditSPTUsage(MaterialUsage auditSPTUsage) {
		this.auditSPTUsage = auditSPTUsage;
	}

	private static double qtyOf(MaterialUsage usage, long id) {
		return usage == null ? 0 : usage.getQty(id);
	}

	/** Audited quantity consumed directly, in mixes and by machines. */
	public double getAuditSumQty(long id) {
		// Example: 2 direct, 1 in mixes and 0.5 by machines give 3.5 before rounding to the
		// material's display precision.
		return FuncMath.roundFloatTo(qtyOf(auditDirectUsage, id) + qtyOf(auditBCPUsage, id) + qtyOf(auditJXUsage, id),
				Material.DISPLAY_DEC);
	}

	/** All audited quantity: consumed plus added by hand. */
	public double getAuditAllQty(long id) {
		return FuncMath.roundFloatTo(getAuditSumQty(id) + qtyOf(auditSPTUsage, id), Material.DISPLAY_DEC);
	}

	public double getAuditTotalPrice(long id) {
		// Example: price 10 and a full quantity of 4 (3.5 consumed plus 0.5 added) give 40.0.
		return FuncMath.roundFloatTo(auditPrice * getAuditAllQty(id), 2);
	}

	@Override
	public void assignAuditData(CostItem item) {
		super.assignAuditData(item);
		if (item instanceof Material) {
			Material material = (Material) item;
			auditPrice = material.getMarketPrice();
			auditProvider = material.getMateProv();
			// Each map is copied, so later changes to the audited maps leave the material's own
			// usages as they were.
			auditDirectUsage = copy(material.getDirectUsage());
			auditBCPUsage = copy(material.getBcpUsage());
			auditJXUsage = copy(material.getJxUsage());
			auditSPTUsage = copy(material.getSptUsage());
		}
	}

	/**
	 * Returns a fresh usage holding the same entries; a null usage gives an empty one, never null.
	 */
	static MaterialUsage copy(MaterialUsage usage) {
		MaterialUsage result = new MaterialUsage();
		if (usage != null) {
			result.getUsages().putAll(usage.getUsages());
		}
		return result;
	}
}
