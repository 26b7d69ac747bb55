/*
 * Checks that mapping a base expression that contains a constant factor moves the factor into the
 * rate and rescales the stored base value.
 */
package com.drametia.mole.trans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.support.tuple.Tuple;

import org.junit.jupiter.api.Test;

class ZBTBMapHandlerTest {

	@Test
	void aFactorMovedIntoTheRateDividesTheBaseByTheExactFactor() {
		ZBTBMapHandler.initVarMapper(false);
		CostTabSum cci = new CostTabSum();
		cci.setCode("FSJJ");
		cci.setRate(10);
		cci.setBaseExpression("分部分项.SNYL+措施项目.SNYL*0.3");
		cci.setBaseExpressionValue(100);
		Tuple<String, String> result = ZBTBMapHandler.mapBaseExpr(cci, "GF");
		// The rate of 10 times the factor 0.3 gives 0.030. The base value of 100 is divided by
		// exactly 0.3, giving 333.33…, so the product of base and rate is unchanged. Both table
		// references come back bracketed, without the factor.
		assertEquals("0.030", result.left());
		assertEquals("[分部分项.SNYL]+[措施项目.SNYL]", result.right());
		assertEquals(1000.0 / 3, cci.getBaseExpressionValue(), 1e-9);
	}
}
