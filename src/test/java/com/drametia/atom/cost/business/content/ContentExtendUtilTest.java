/*
 * Checks that quantities copied into a content's extended properties are not stored as plain text,
 * and that the getters read them back from there rather than from the private fields. Reflection
 * overwrites the fields so the two sources differ.
 */
package com.drametia.atom.cost.business.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ContentExtendUtilTest {

	/**
	 * Writes a private field directly, so a getter that reads the field would return the planted
	 * value instead of the stored one.
	 */
	private static void scramble(Content content, String field, Object value) throws Exception {
		Field f = Content.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(content, value);
	}

	@Test
	void securedQuantitiesAreEncryptedWithTheQuotaNumberAndReadBackPlain() throws Exception {
		Quota quota = new Quota();
		quota.setCode("1-23");
		Content content = new Content();
		quota.add(content);
		// The quota quantity is set first, so the stored all-quantity is 2 × 0.5 = 1.
		quota.setQtyExpr("2");
		content.setQtyExpr("0.5");

		ContentExtendUtil.setQty(content, content.getQty());
		ContentExtendUtil.setQtyExpr(content, content.getQtyExp());
		ContentExtendUtil.setAllQty(content, content.getAllQty());
		scramble(content, "qty", 0.47);
		scramble(content, "qtyExp", "0.47");
		scramble(content, "allQty", 0.94);

		assertFalse(content.getExtendProps().getString(ContentExtendUtil.QTY).contains("0.5"));
		assertEquals(0.5, content.getQty(), 1e-9);
		assertEquals("0.5", content.getQtyExp());
		// The getters give 0.5 and 1.0, not the planted 0.47 and 0.94.
		assertEquals(1.0, content.getAllQty(), 1e-9);

		quota.setQtyExpr("4");
		// With the quota at 4 the getter gives 4 × 0.5 = 2, so it is derived from the quota
		// quantity while the private field keeps 0.94.
		assertEquals(2.0, content.getAllQty(), 1e-9);
		assertEquals(0.94, ((Double) field(content, "allQty")).doubleValue(), 1e-9);
	}

	private static Object field(Content content, String name) throws Exception {
		Field f = Content.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(content);
	}
}
