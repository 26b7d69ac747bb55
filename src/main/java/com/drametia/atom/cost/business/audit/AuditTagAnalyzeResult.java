/*
 * Collects listings with the difference each one adds, keeping the two lists index-aligned and the
 * total equal to their sum.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

/** The listings carrying one audit mark and the sum of their audit differences. */
public class AuditTagAnalyzeResult {

	private List<Listing> listings = new ArrayList<Listing>();

	private List<Double> diffs = new ArrayList<Double>();

	private double totalDiff;

	public List<Listing> getListings() {
		return listings;
	}

	public double getTotalDiff() {
		return totalDiff;
	}

	/**
	 * Listings added here are not checked for duplicates; only merge skips them.
	 */
	public void addListing(Listing listing, double diff) {
		listings.add(listing);
		diffs.add(diff);
		totalDiff += diff;
	}

	/**
	 * Takes over the other result's listings not yet present, each with its own difference, so a
	 * listing found in both counts once; merging with itself does nothing.
	 */
	public void merge(AuditTagAnalyzeResult other) {
		if (other == null || other == this) {
			return;
		}
		for (int i = 0; i < other.listings.size(); i++) {
			Listing listing = other.listings.get(i);
			if (!listings.contains(listing)) {
				listings.add(listing);
				diffs.add(other.diffs.get(i));
				totalDiff += other.diffs.get(i);
			}
		}
	}
}
