/*
 * Finds listings under one cost item that share a code but collide on sub-code, and can renumber
 * them through the project's ListingSubCodeCreator. The constructor builds the groups at once
 * unless the root project uses quota pricing; in that case the list stays empty until
 * checkListingData is called. checkListingData groups all descendant listings by code, drops
 * groups without a repeated sub-code and records each item's occurrence count. The reset methods
 * then rewrite sub-codes and zero the counts of items still in conflict.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListingCheckDataHelper {

	public List<ListingCheckGroup> getListingGroupList() {
		return listingGroupList;
	}

	private CostItem costItem;
	
	private List<ListingCheckGroup> listingGroupList;

	public ListingCheckDataHelper(CostItem costItem) {
		this.costItem = costItem;
		this.listingGroupList = new ArrayList<ListingCheckGroup>();
		// The root is cast to Project, so a cost item whose root is not a Project throws
		// ClassCastException here.
		Project project = (Project) costItem.getRoot();
		if (!project.isQuotaPricingType()) {
			checkListingData();
		}
	}

	private void filterNoRepeatListing() {
		Iterator<ListingCheckGroup> iterator = listingGroupList.iterator();
		while (iterator.hasNext()) {
			ListingCheckGroup group =  iterator.next();
			// A group whose sub-codes are all distinct is not a conflict; it is removed through
			// the iterator so the list is not modified during a plain for-each.
			if (!group.hasRepeatSubCode()) {
				iterator.remove();
			}
		}
	}

	private void buildListingGroupList() {
		if (costItem==null) {
			return;
		}
		Class<?>[] queryTypes = new Class<?>[] { Listing.class };
		List<BaseItem> baseItemList = costItem.getChildItemByClass(queryTypes,
				queryTypes);
		if (baseItemList!=null) {
			fillGroups(baseItemList);
		}
	}

	private void fillGroups(List<BaseItem> baseItemList) {
		Map<String, ListingCheckGroup> codeGroupMapping = new HashMap<String, ListingCheckGroup>();
		// Clearing first lets a repeated checkListingData call rebuild the groups instead of
		// appending to old ones. Groups keep the order in which each code is first seen, and
		// listings with a null code share one group because HashMap accepts a null key.
		listingGroupList.clear();
		for (BaseItem item:baseItemList) {
			Listing listing = (Listing)item;
			String code = listing.getCode();
			ListingCheckGroup group = codeGroupMapping.get(code);
			if (group==null) {
				group = new ListingCheckGroup();
				listingGroupList.add(group);
				codeGroupMapping.put(code, group);
			}
			group.add(listing);
		}
	}

	public void autoResetSubCode() {
		Project project = (Project) costItem.getRoot();
		ListingSubCodeCreator creator = project.getListingSubCodeCreator();
		// Within each group, all unresolved conflicting sub-codes are handed back to the creator
		// before new ones are drawn, so released numbers can be reused in the same pass. Items
		// that never conflicted or are already repaired are left alone.
		for (ListingCheckGroup group:listingGroupList) {
			recyleSubCode(creator,group);
			setNewSubCode(creator,group);
		}
		refreshListingGroupList();
	}

	private void setNewSubCode(ListingSubCodeCreator creator,
			ListingCheckGroup group) {
		List<ListingCheckResultItem> checkListings = group.getCheckListings();
		for (ListingCheckResultItem item:checkListings) {
			if (item.isConflictNotRepaired()) {
				Listing listing = item.getListing();
				String listingCode = StringUtil.getStringWhetherNull(listing.getCode());
				listing.setSubCode(creator.getListingSubCode(listingCode));
			}
		}
	}

	private void recyleSubCode(ListingSubCodeCreator creator,
			ListingCheckGroup group) {
		List<ListingCheckResultItem> checkListings = group.getCheckListings();
		for (ListingCheckResultItem item:checkListings) {
			if (item.isConflictNotRepaired()) {
				Listing listing = item.getListing();
				String listingCode = StringUtil.getStringWhetherNull(listing.getCode());
				creator.recyleNumber(listingCode, item.getSubCode());
			}
		}
	}

	public void autoResetProjectSubCode() {
		// Unlike autoResetSubCode, this casts the held item itself to Project, so it works only
		// when the helper was built for a project. After the creator is reset, every listing gets
		// a freshly drawn sub-code, not just the conflicting ones.
		Project project = (Project)costItem;
		ListingSubCodeCreator creator = project.getListingSubCodeCreator();
		creator.reset();
		Class<?>[] types = new Class<?>[] { Listing.class };
		List<BaseItem> baseItems = project.getChildItemByClass(types, types);
		if (CollectionUtil.isEmpty(baseItems)) {
			return;
		}
		for (BaseItem baseItem:baseItems) {
			Listing listing = (Listing)baseItem;
			String subCode = creator.getListingSubCode(listing.getCode());
			listing.setSubCode(subCode);
		}
		refreshListingGroupList();
	}

	private void refreshListingGroupList() {
		for (ListingCheckGroup group:listingGroupList) {
			for (ListingCheckResultItem item:group.getCheckListings()) {
				if (item.isConflictNotRepaired()) {
					// Zero is the repaired marker in ListingCheckResultItem, so after renumbering
					// these items report isRepaired.
					item.setOccurTimes(0);
				}
			}
		}
	}

	public List<ListingCheckGroup> checkListingData() {
		buildListingGroupList();
		filterNoRepeatListing();
		for (ListingCheckGroup group:listingGroupList) {
			group.markOccurTimes();
		}
		return listingGroupList;
	}
}
