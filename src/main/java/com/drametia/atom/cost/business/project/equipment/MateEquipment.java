/*
 * Wraps a Material so that name, spec, unit, price, provider and quantity are read live from it.
 * Equipment's own values are used only while no material is set. Setting the material also copies
 * the material code into the device code when none is set yet, and takes the material's
 * add-to-total flag.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;

/** Equipment that stands for an equipment material (设备) of the project's material list: its data and quantities are the material's. */
public class MateEquipment extends Equipment {

	private Material material;

	public MateEquipment() {
	}

	public MateEquipment(Material material) {
		setMaterial(material);
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
		if (material != null) {
			// An existing device code is kept, so attaching a material does not overwrite a code
			// already set on the equipment.
			if (getDeviceCode() == null) {
				setDeviceCode(material.getCode());
			}
			// Unlike the device code, this flag is overwritten every time a non-null material is
			// set.
			setNeedsAddToTotal(material.isEquipAddTotal());
		}
	}

	@Override
	public String getName() {
		return material != null ? material.getName() : super.getName();
	}

	@Override
	public String getSpec() {
		return material != null ? material.getMspec() : super.getSpec();
	}

	@Override
	public String getUnit() {
		return material != null ? material.getCalcUnit() : super.getUnit();
	}

	@Override
	public double getPrice() {
		// The material's market price serves as the equipment price.
		return material != null ? material.getMarketPrice() : super.getPrice();
	}

	@Override
	public MateProvider getProvider() {
		return material != null ? material.getMateProv() : super.getProvider();
	}

	/** The material's quantity used in the item of that id (0 for the whole project). */
	@Override
	public double getQty(long id) {
		// Quantities follow the material list, so the equipment's own quantities are ignored once
		// a material is set.
		return material != null ? material.getQty(id) : super.getQty(id);
	}
}
