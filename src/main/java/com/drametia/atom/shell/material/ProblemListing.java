/*
 * Holds one decision row for the same-number material dialog: the content, its quota and its
 * listing, the material the content uses, and the material it would switch to. The quota and the
 * listing may be null when the owner chain is not a Quota and then a Listing. merge starts false,
 * so a row keeps its own material unless the user checks it. The dealer reads merge when OK is
 * pressed.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;

/**
 * A quota content that uses one of several materials sharing a number, where more than one of
 * them is in use: the user decides whether it keeps its own material (under a new number) or
 * takes the first one of the number.
 */
public class ProblemListing {

	private Listing listing;

	private Quota quota;

	private Content content;

	private Material material;

	private Material keptMaterial;

	private boolean merge;

	public ProblemListing(Listing listing, Quota quota, Content content, Material material, Material keptMaterial) {
		this.listing = listing;
		this.quota = quota;
		this.content = content;
		this.material = material;
		this.keptMaterial = keptMaterial;
	}

	public Listing getListing() {
		return listing;
	}

	public Quota getQuota() {
		return quota;
	}

	public Content getContent() {
		return content;
	}

	public Material getMaterial() {
		return material;
	}

	public Material getKeptMaterial() {
		return keptMaterial;
	}

	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean merge) {
		this.merge = merge;
	}
}
