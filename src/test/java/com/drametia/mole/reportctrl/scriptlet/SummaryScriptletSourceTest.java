/*
 * Checks that adjustExpr breaks a long expression with a carriage return after the operator, so
 * the number that reaches the given limit moves whole to the next line.
 */
package com.drametia.mole.reportctrl.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Wrapping of long expressions in report cells. */
class SummaryScriptletSourceTest {

	@Test
	void aNumberReachingTheEdgeMovesWholeToTheNextLine() {
		assertEquals("1+\r23", SummaryScriptletSource.adjustExpr("1+23", 15));
		// Under the smaller limit even a one-digit operand moves down.
		assertEquals("1+\r2", SummaryScriptletSource.adjustExpr("1+2", 10));
	}
}
