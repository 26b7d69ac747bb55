/*
 * Checks audit differences, the grouping of listings by audit mark, that audit clones are
 * independent, and how marks are registered. Each listing gets its own audit from
 * CostAuditManager.
 */
package com.drametia.atom.cost.business.audit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;

import org.junit.jupiter.api.Test;

class AuditDiffAndTagTest {

	private static Listing listing(double total, double auditTotal, String tag) {
		Listing listing = new Listing();
		listing.setTotal(total);
		ListingAudit audit = (ListingAudit) CostAuditManager.getInstance().createAudit(Listing.class);
		audit.setAuditTotal(auditTotal);
		audit.setTag(tag);
		listing.setAudit(audit);
		return listing;
	}

	@Test
	void differenceIsSubmittedMinusAudited() {
		Listing listing = listing(1000, 850, null);
		// The difference is the submitted total minus the audited total: 1000 − 850 = 150.
		assertEquals(150, listing.getAuditTotalDiff(), 1e-9);
		assertEquals(150, ((BaseAudit) listing.getAudit()).getTotalDiff(listing), 1e-9);
	}

	@Test
	void listingsAreGroupedByTheirMarkWithSummedDifferences() {
		Project project = new Project();
		project.add(listing(1000, 850, "重复计算"));
		project.add(listing(500, 450, "重复计算"));
		// The differences are 150, 50, −20 and 100. The unmarked listing forms no group, which
		// leaves two marks.
		project.add(listing(300, 320, "漏项"));
		project.add(listing(200, 100, null));

		TagAuditAnalyze analyze = new TagAuditAnalyze();
		analyze.analyze(project);

		assertEquals(2, analyze.getAuditTags().size());
		// The two listings marked 重复计算 give 150 + 50 = 200.
		assertEquals(200, analyze.getaTagListingMap().get("重复计算").getTotalDiff(), 1e-9);
		assertEquals(2, analyze.getaTagListingMap().get("重复计算").getListings().size());
		AuditTagAnalyzeResult merged = analyze.getaTagListingMap().get("漏项");
		merged.merge(analyze.getaTagListingMap().get("重复计算"));
		// Merging adds both totals and listings: −20 + 200 = 180 over 1 + 2 = 3 listings.
		assertEquals(180, merged.getTotalDiff(), 1e-9);
		assertEquals(3, merged.getListings().size());
	}

	@Test
	void usageAddedToACloneLeavesTheEquipmentAuditAlone() {
		EquipmentAudit audit = new EquipmentAudit();
		audit.addAuditUsage("1", 2.0);
		((EquipmentAudit) audit.clone()).addAuditUsage("1", 3.0);
		// The clone's usage of 3.0 does not reach the original, which keeps 2.0.
		assertEquals(2, audit.getAuditAllQty(0), 1e-9);
	}

	@Test
	void fixedValueSetOnACloneLeavesTheFeeHolderAuditAlone() {
		FeeHolderAudit audit = new FeeHolderAudit();
		((FeeHolderAudit) audit.clone()).setUnchangeableValue("SBF", 100.0);
		assertEquals(0, audit.getUnchangeableValues().size());
	}

	@Test
	void addingAKnownMarkGivesItsIndex() {
		AuditTagManager mgr = new AuditTagManager();
		assertEquals(0, mgr.addTag("重复计算", "同一工作计算两次"));
		assertEquals(1, mgr.addTag("漏项", ""));
		// A known mark returns its first index and keeps its first description, as the array check
		// below shows.
		assertEquals(0, mgr.addTag("重复计算", ""));
		assertArrayEquals(new String[] { "重复计算", "同一工作计算两次" }, mgr.getAuditTagInfo()[0]);
	}
}
