/*
 * One string constant whose value equals its own name.
 */
package com.drametia.atom.cost.business.constant;

/** Tags marking how an item was created. */
public class TagDef {

	public static final String QUOTA_GEN_BY_FALLEFFECT = "QUOTA_GEN_BY_FALLEFFECT";
}
