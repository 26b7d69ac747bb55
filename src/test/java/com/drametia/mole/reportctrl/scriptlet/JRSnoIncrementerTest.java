/*
 * Drives one incrementer through a real pass, an estimated pass and another real pass, and checks
 * the number each pass returns.
 */
package com.drametia.mole.reportctrl.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.fill.AbstractValueProvider;

/** Sequence numbers of report rows: estimation passes do not advance them. */
class JRSnoIncrementerTest {

	@Test
	void numbersRowsAndSkipsEstimation() throws Exception {
		JRSnoIncrementer inc = new JRSnoIncrementer();
		inc.setIndex(1);
		assertEquals(1, inc.increment(null, null, AbstractValueProvider.getCurrentValueProvider()));
		// The estimated pass returns 0 and does not advance the count, so the next real pass
		// returns 2 and not 3.
		assertEquals(0, inc.increment(null, null, AbstractValueProvider.getEstimatedValueProvider()));
		assertEquals(2, inc.increment(null, null, AbstractValueProvider.getCurrentValueProvider()));
	}
}
