/*
 * Checks pricing from contents up through quotas to listings. A content's quantity times its
 * material's market price builds the quota unit price, and the quota quantity can be an expression
 * over the listing quantity. Unit-priced and agreed-price listings, percentage contents and quota
 * adjustments are covered too. Each content is added to its quota before its material and quantity
 * are set.
 */
package com.drametia.atom.cost.business.listing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drametia.atom.cost.business.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ListingQuotaTotalsTest {

	private static Material material(String code, String type, double price) {
		Material m = new Material();
		m.setCode(code);
		m.setRCJType(type);
		m.setMarketPrice(price);
		return m;
	}

	private static Content content(Quota quota, Material m, String qty) {
		Content c = new Content();
		quota.add(c);
		c.setMaterial(m);
		c.setQtyExpr(qty);
		return c;
	}

	@Test
	void quotaPriceComesFromContentsAndListingPriceFromQuotas() {
		Material labour = material("R1", "R", 100);
		Material cement = material("C1", "C", 20);
		Listing listing = new Listing();
		Quota quota = new Quota();
		listing.add(quota);
		content(quota, labour, "0.5");
		content(quota, cement, "2");
		listing.setQtyExpr("10");
		// QDL stands for the listing quantity here: 10 × 3 = 30.
		quota.setQtyExpr("QDL*3");

		listing.calc(null);

		assertEquals(30, quota.getQty(), 1e-9);
		// 0.5 × 100 + 2 × 20 = 90.
		assertEquals(90, quota.getPrice(), 1e-9);
		assertEquals(2700, quota.getTotal(), 1e-9);
		assertEquals(50, quota.getValueByName("RGF"), 1e-9);
		// RGF per quota unit is 0.5 × 100 = 50; the result set holds 50 × 30 = 1500.
		assertEquals(1500, quota.getResultValueSet().getValue("RGF"), 1e-9);
		// The listing price is 2700 / 10 = 270.
		assertEquals(270, listing.getPrice(), 1e-9);
		assertEquals(2700, listing.getTotal(), 1e-9);
		// every content counts its quantity into its material
		assertEquals(15, labour.getAllQty(0), 1e-9);
		assertEquals(60, cement.getAllQty(0), 1e-9);
	}

	@Test
	void percentageLineTakesItsShareOfTheLinesThatCount() {
		Quota quota = new Quota();
		// Only flagged lines feed the percentage base.
		content(quota, material("R1", "R", 100), "1").setCalcPercent(true);
		content(quota, material("Z1", "Z", 50), "1");
		Material other = material("CS1", "C", 0);
		other.setCalcUnit("%");
		Content percent = content(quota, other, "5");
		quota.setQtyExpr("2");

		quota.calc(null);

		// 100 + 50 + 5% of 100 = 155; had the Z line counted, it would be 157.5.
		assertEquals(155, quota.getPrice(), 1e-9);
		assertEquals(10, percent.getTotal(), 1e-9);
		// Five per unit over a quota quantity of 2 gives 10, and the same 10 goes into the
		// material.
		assertEquals(10, other.getAllQty(0), 1e-9);
	}

	@Test
	void unitPricedListingTakesItsQuotasPerUnitAndAgreedPriceIsKept() {
		Listing listing = new Listing();
		Quota quota = new Quota();
		listing.add(quota);
		content(quota, material("C1", "C", 20), "1");
		listing.setCalcType(CalcType.UNIT_PRICE);
		listing.setQtyExpr("4");
		quota.setQtyExpr("0.5");

		listing.calc(null);
		// Unit price: 0.5 quota units per listing unit × 20 = 10; total 10 × 4 = 40.
		assertEquals(10, listing.getPrice(), 1e-9);
		assertEquals(40, listing.getTotal(), 1e-9);

		listing.setCalcType(CalcType.CONSULTED_PRICE);
		listing.setPrice(12.5);
		listing.calc(null);
		// The agreed price survives recalculation: 12.5 × 4 = 50.
		assertEquals(12.5, listing.getPrice(), 1e-9);
		assertEquals(50, listing.getTotal(), 1e-9);
	}

	@Test
	void adjustmentsApplyFromTheOriginalContentsEachTime() throws Exception {
		final Quota quota = new Quota();
		Content labour = content(quota, material("R1", "R", 100), "1");
		Content cement = content(quota, material("C1", "C", 10), "1");
		quota.setQtyExpr("1");
		// The adjustment scales the R-type contents by 1.2.
		quota.getQuotaAdjustList().addAdjust("R*1.2", null, null);

		quota.doAdjust();
		quota.doAdjust();

		// Two runs give 1.2, not 1.44, so each run starts from the unadjusted quantities.
		assertEquals(1.2, labour.getQty(), 1e-9);
		assertEquals(1, cement.getQty(), 1e-9);
		quota.calc(null);
		// 1.2 × 100 + 10 = 130.
		assertEquals(130, quota.getPrice(), 1e-9);

		// A malformed adjustment expression makes doAdjust throw a BusinessException.
		quota.getQuotaAdjustList().addAdjust("[a]|[b]", null, null);
		assertThrows(BusinessException.class, new Executable() {
			public void execute() throws Throwable {
				quota.doAdjust();
			}
		});
	}
}
