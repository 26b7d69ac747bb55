/*
 * Pins how autoMarkListing sets each listing's ZBJSLB mark from a chapter template name, a unit
 * and a flag. With the unit m3 or empty, two of the three sample listings get 量价 and the third
 * gets 价; m2 reverses this. With the flag set, or with a template that has no unit list, all three
 * stay at 价. getMultiUnits maps 土石方工程 to "m3,m2" and has no entry for 模板工程.
 */
package com.drametia.mole.zbfx.basic.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZBListingAnalyzeUtilTest {

	private static Listing listing(String name) {
		Listing listing = new Listing();
		listing.setName(name);
		return listing;
	}

	/**
	 * Fresh listings on each call, so marks never carry over between cases.
	 */
	private static String marks(String zbmb, String unit, boolean cs) {
		List<Listing> listings = Arrays.asList(listing("挖一般土方"), listing("平整场地"), listing("回填方"));
		ZBListingAnalyzeUtil.autoMarkListing(zbmb, unit, cs, listings);
		return listings.get(0).getZbjslb() + "," + listings.get(1).getZbjslb() + "," + listings.get(2).getZbjslb();
	}

	@Test
	void listingsMatchingTheTemplateKeywordsArePricedByQuantityTheRestByPrice() {
		assertEquals("量价,价,量价", marks("土石方工程", "m3", false));
		assertEquals("价,量价,价", marks("土石方工程", "m2", false));
		assertEquals("量价,价,量价", marks("土石方工程", "", false));
		assertEquals("价,价,价", marks("土石方工程", "m3", true));
		assertEquals("价,价,价", marks("桩基工程", "", false));
		assertEquals("m3,m2", ZBListingAnalyzeUtil.getMultiUnits().findFirstByLeft("土石方工程").right());
		assertEquals(null, ZBListingAnalyzeUtil.getMultiUnits().findFirstByLeft("模板工程"));
	}
}
