package com.drametia.atom.cost.business.listing;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Members that the tender-property command and the EQD import reach by name, not by call. */
class ReflectedMembersTest {

	@Test
	void listingAndQuotaDeclareTheSettersTheTenderCommandInvokes() throws Exception {
		for (Class<?> clazz : new Class<?>[] { Listing.class, Quota.class }) {
			assertNotNull(clazz.getDeclaredMethod("setName", String.class, boolean.class));
			assertNotNull(clazz.getDeclaredMethod("setFeatures", List.class, boolean.class));
			assertNotNull(clazz.getDeclaredMethod("setCalcUnit", String.class, boolean.class));
			assertNotNull(clazz.getDeclaredMethod("recalcQty"));
			assertNotNull(clazz.getDeclaredMethod("setQtyExpr", String.class, boolean.class));
			assertNotNull(clazz.getDeclaredMethod("setQtySumRatio", double.class));
			assertNotNull(clazz.getDeclaredMethod("setMainCtrlItem", boolean.class));
			assertNotNull(clazz.getDeclaredMethod("setDispCode", String.class));
		}
	}

	@Test
	void importedFieldsExistUnderTheNamesTheImportWrites() throws Exception {
		for (String name : new String[] { "price", "calcType", "features" }) {
			assertNotNull(Listing.class.getDeclaredField(name));
		}
		for (String name : new String[] { "price", "calcType", "quotaMemoto", "priceValueSet" }) {
			assertNotNull(Quota.class.getDeclaredField(name));
		}
		assertNotNull(Quota.class.getField("bgjType"));
		assertNotNull(Material.class.getDeclaredField("RCJType"));
		assertNotNull(Material.class.getDeclaredField("marketPrice"));
	}
}
