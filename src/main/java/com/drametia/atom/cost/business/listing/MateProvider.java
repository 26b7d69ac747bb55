/*
 * Fixed set of supply parties, each with a full label and a one-letter short name;
 * Material.setMateProvName accepts either form to pick a provider.
 */
package com.drametia.atom.cost.business.listing;

/** Who supplies a material: A 甲供, B 乙供, C 甲定乙供, D 甲控. */
public enum MateProvider {
	PARTY_A("甲供", "A"), PARTY_B("乙供", "B"), PARTY_C("甲定乙供", "C"), PARTY_D("甲控", "D");

	private String name;

	private String simpleName;

	private MateProvider(String name, String simpleName) {
		this.name = name;
		this.simpleName = simpleName;
	}

	public String getName() {
		return name;
	}

	public String getSimpleName() {
		return simpleName;
	}
}
