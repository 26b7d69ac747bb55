/*
 * Extends the material price handler with Xiamen categories: after the base price update, each
 * material is given the code of the first category that lists it.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.listing.Material;

/** The Xiamen labour and material price difference categories (厦门人工价差) of the applied policy files. */
public class XMMatePriceDiffPolicyHandler extends MatePriceDiffPolicyHandler {

	/** Also marks each material with its Xiamen category code. */
	@Override
	protected void updateMaterial(Material material) {
		super.updateMaterial(material);
		MatePriceDiffCate cate = getCateByMaterialCode(material.getCode());
		// Set for every material, and cleared to null when no category lists it, so a stale code
		// from an earlier file is removed.
		material.setXmCompareType(cate == null ? null : cate.getCode());
	}
}
