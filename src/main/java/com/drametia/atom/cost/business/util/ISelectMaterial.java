/*
 * Optional service; when none is registered, or it returns null, the handler takes a material of
 * the same type.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;

import java.util.List;

/** Chooses, among materials of one number, the one a place of the project uses. */
public interface ISelectMaterial {

	public Material selectMaterial(List<Material> materials, String idPath);
}
