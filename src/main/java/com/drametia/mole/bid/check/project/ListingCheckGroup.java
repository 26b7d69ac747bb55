/*
 * Holds the listings that share one code as ListingCheckResultItem entries and answers sub-code
 * questions about them: whether a sub-code is taken, whether any repeats, and how often each
 * occurs.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListingCheckGroup {
	private List<ListingCheckResultItem> checkListings = new ArrayList<ListingCheckResultItem>();

	public String getCode() {
		if (CollectionUtil.isEmpty(checkListings)) {
			return "";
		}
		// The first entry's code stands for the group, because fillGroups adds only listings with
		// the same code; an empty group yields an empty string.
		return checkListings.get(0).getListing().getCode();
	}

	public List<ListingCheckResultItem> getCheckListings() {
		return checkListings;
	}

	public void add(Listing listing) {
		checkListings.add(new ListingCheckResultItem(listing,this));
	}

	/**
	 * Counts each sub-code and stores that count on every item using it; for sub-codes 001, 001,
	 * 002 the items get 2, 2 and 1.
	 */
	public void markOccurTimes() {
		Map<String, Integer> subCodeOccurTimesMapping = new HashMap<String, Integer>();
		for (ListingCheckResultItem checkListing : checkListings) {
			String subCode = checkListing.getSubCode();
			Integer occurTimes = subCodeOccurTimesMapping.get(subCode);
			if (occurTimes == null) {
				subCodeOccurTimesMapping.put(subCode, 1);
			} else {
				subCodeOccurTimesMapping.put(subCode, ++occurTimes);
			}
		}
		for (ListingCheckResultItem checkListing : checkListings) {
			checkListing.setOccurTimes(subCodeOccurTimesMapping.get(checkListing.getSubCode()));
		}
	}

	public boolean isSubCodeExist(String subCode) {
		for (ListingCheckResultItem checkListing:checkListings) {
			String scode = checkListing.getSubCode();
			if (scode.equals(subCode)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasRepeatSubCode() {
		// A group of fewer than two items cannot repeat; otherwise the scan stops at the first
		// sub-code already seen.
		if (checkListings.size()<2) {
			return false;
		}
		Set<String> codeSet = new HashSet<String>();
		for (ListingCheckResultItem item:checkListings) {
			if (codeSet.contains(item.getSubCode())) {
				return true;
			}
			codeSet.add(item.getSubCode());
		}
		return false;
	}
}
