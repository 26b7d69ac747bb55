/*
 * Checks the shared expression evaluator: operator precedence, brackets and unary minus, names
 * resolved against a cost item's result values, dotted paths into a child found by its code, and
 * the rounding helpers.
 */
package com.drametia.atom.core.costlib.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costlib.costitem.CostItem;

public class CalcObjTest {

	@Test
	public void evaluatesArithmeticOverNamesAndObjectPaths() {
		CostItem spec = new CostItem();
		spec.getResultValueSet().setValue("ZJF", 40);
		CostItem stepCost = new CostItem();
		stepCost.setCode("CS");
		stepCost.getResultValueSet().setValue("AQWMF", 6);
		spec.add(stepCost);

		CalcObj calc = CalcObj.getCalcObjInstance();
		assertEquals(14.0, calc.calc("2+3*4", null), 1e-9);
		assertEquals(20.0, calc.calc("(2+3)*4", null), 1e-9);
		assertEquals(-2.5, calc.calc("-(1+4)/2", null), 1e-9);
		// ZJF is spec's own 40; CS.AQWMF reaches the child coded CS for 6; the sum is 46.
		assertEquals(46.0, calc.calc("ZJF+CS.AQWMF", spec), 1e-9);
		// The bracketed form takes × and %: 40 × 10% = 4.
		assertEquals(4.0, calc.calc("[ZJF×10%]", spec), 1e-9);
		// A name that resolves to nothing counts as 0, so the result is 3.
		assertEquals(3.0, calc.calc("不存在+3", spec), 1e-9);
	}

	@Test
	public void roundsHalfUpToTheDecimalsWhateverTheSign() {
		// The double nearest 2.675 lies just below it, yet half-up gives 2.68; the sign of the
		// decimals argument makes no difference.
		assertEquals(2.68, FuncMath.roundFloatTo(2.675, 2), 0);
		assertEquals(2.68, FuncMath.roundFloatTo(2.675, -2), 0);
		assertEquals(-1.24, FuncMath.roundFloatTo(-1.235, -2), 0);
		// A null value rounds to 0.
		assertEquals(0.0, FuncMath.roundFloatTo((Double) null, 2), 0);
		// The ceiling variant rounds up at the second decimal: 1.001 becomes 1.01.
		assertEquals(1.01, FuncMath.roundCellingTo(1.001, 2), 0);
		// 0.1+0.2 gives 0.30000000000000004, which comes out as exactly 0.3 at five decimals.
		assertEquals(0.3, FuncMath.roundFloatTo2(0.1 + 0.2, -5), 0);
	}
}
