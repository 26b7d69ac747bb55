/*
 * Checks adding one value set into another: each named value is summed into the target and created
 * there when absent, and an overload scales every value by a factor and rounds to given decimals
 * first.
 */
package com.drametia.atom.core.costlib.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.util.ValueSetUtil;

public class ValueSetTest {

	@Test
	public void addToSumsScaledValuesIntoTheTarget() {
		ValueSet quota = new ValueSet();
		quota.setValue("RGF", 10.005);
		quota.setValue("CLF", 3);
		ValueSet listing = new ValueSet();
		listing.setValue("RGF", 1);

		quota.addTo(listing);
		// 10.005 + 1 = 11.005; CLF was absent from the target, so it becomes 3.
		assertEquals(Double.valueOf(11.005), listing.getValue("RGF"));
		assertEquals(Double.valueOf(3), listing.getValue("CLF"));

		ValueSet perUnit = new ValueSet();
		// 10.005 × 0.5 = 5.0025, which becomes 5.0 at two decimals.
		quota.addTo(0.5, perUnit, -2);
		assertEquals(Double.valueOf(5.0), perUnit.getValue("RGF"));

		assertNull(listing.getValue("JXF"));
		// The raw lookup gives null for a missing name, while the util gives 0.
		assertEquals(0.0, ValueSetUtil.getValue("JXF", listing), 0);
	}
}
