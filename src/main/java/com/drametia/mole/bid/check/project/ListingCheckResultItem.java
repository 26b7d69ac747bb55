/*
 * Wraps one listing in a conflict group and tracks its state in occurTimes. A value of 1 means the
 * sub-code never conflicted, 0 means it was repaired, and 2 or more is the number of group items
 * sharing the sub-code. modifySubCode gives the listing a sub-code unique within its group and
 * swaps the numbers in the project's sub-code creator. It then lowers the count of the remaining
 * items that still share the old sub-code.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

public class ListingCheckResultItem {
	private static final int ORIGINAL_NONE_CONFLICT = 1;
	private static final int REPAIRED = 0;
	// 表示计算过出现次数，不是修复中的，走到此至少是2次
	private static final int DIVIDING = 2;

	private Listing listing;
	private ListingCheckGroup owner;

	public Listing getListing() {
		return listing;
	}

	public ListingCheckGroup getOwner() {
		return owner;
	}

	public String getSubCode() {
		return StringUtil.getStringWhetherNull(listing.getSubCode());
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}

	private int occurTimes;

	public int getOccurTimes() {
		return occurTimes;
	}

	public void setOccurTimes(int occurTimes) {
		this.occurTimes = occurTimes;
	}

	public ListingCheckResultItem(Listing listing,ListingCheckGroup owner) {
		this.listing = listing;
		this.owner = owner;
		// New items start as non-conflicting until markOccurTimes sets the real count.
		this.occurTimes = ORIGINAL_NONE_CONFLICT;
	}

	public boolean isRepaired() {
		if (occurTimes == REPAIRED) {
			return true;
		}
		return false;
	}

	public boolean isOrigNotConflict() {
		if (occurTimes == ORIGINAL_NONE_CONFLICT) {
			return true;
		}
		return false;
	}

	public boolean isConflictNotRepaired() {
		if (!isOrigNotConflict() && !isRepaired()) {
			return true;
		}
		return false;
	}

	public boolean modifySubCode(String subCode) {
		ListingCheckGroup group = getOwner();
		// The new sub-code must not be used by any item in the group, this one included; otherwise
		// nothing changes and false is returned.
		if (group.isSubCodeExist(subCode)) {
			return false;
		}
		// The old sub-code is captured before fixRepeatCode overwrites it, so the other items
		// using it can be matched afterwards.
		String origSubCode = StringUtil.getStringWhetherNull(listing.getSubCode());

		// 将旧号码重新加入列表以便下次使用，并为新号码登记
		fixRepeatCode(subCode);

		// 修复完此清单后如果其它清单也用到此号码则出现次数均减1
		for (ListingCheckResultItem checkListing:group.getCheckListings()) {
			if (checkListing==this) continue;
			if (origSubCode.equals(checkListing.getSubCode())) {
				checkListing.reduceOccurTime();
			}
		}
		return true;
	}

	private void fixRepeatCode(String subCode) {
		IBaseItem root = listing.getRoot();
		// Without a Project root the creator cannot be reached, so the listing keeps its sub-code
		// and its count.
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project)root;
		String code = listing.getCode();
		project.getListingSubCodeCreator().recyleNumber(code, listing.getSubCode());
		project.getListingSubCodeCreator().registerNumber(code, subCode);
		listing.setSubCode(subCode);
		occurTimes = REPAIRED;
	}

	private void reduceOccurTime() {
		// With three items sharing a sub-code and one repaired, the other two drop from 3 to 2.
		// When one more is repaired, the last drops from 2 straight to 0, since a single holder is
		// no longer a conflict. Counts of 1 or 0 are left untouched.
		if (occurTimes > DIVIDING) {
			occurTimes--;
		} else if (occurTimes == DIVIDING) {
			occurTimes = REPAIRED;
		}
	}
}
