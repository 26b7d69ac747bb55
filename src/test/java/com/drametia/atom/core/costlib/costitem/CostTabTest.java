/*
 * Checks a flat cost table, where each line's total is its base expression times its rate as a
 * percentage, rounded to two decimals. Lines are evaluated top-down, so a later line can name the
 * codes of earlier lines and the owner's result values. The second test checks that an upward
 * message from a changed item recomputes the sums of its owners.
 */
package com.drametia.atom.core.costlib.costitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;

public class CostTabTest {

	/**
	 * Creates the line through the table's own factory so it has the table's line type, sets the
	 * rate as a percent and appends it, which fixes the evaluation order.
	 */
	private static FlatCalcCostItem line(FlatCostTab tab, String code, String expr, double rate) {
		FlatCalcCostItem item = (FlatCalcCostItem) tab.createCalcCostItem();
		item.setCode(code);
		item.setBaseExpression(expr);
		item.setRate(rate);
		tab.add(item);
		return item;
	}

	@Test
	public void linesAreCalculatedInOrderOverEarlierCodesAndOwnerValues() {
		CostItem owner = new CostItem();
		owner.getResultValueSet().setValue("RGF", 100);
		owner.getResultValueSet().setValue("CLF", 200.5);
		FlatCostTab tab = new FlatCostTab();
		tab.setCode("QT");
		// The sum code names the line whose total becomes the table's total.
		tab.setSumCode("HJ");
		tab.setOwner(owner);
		line(tab, "ZJF", "RGF+CLF", 100);
		line(tab, "GLF", "ZJF", 7.5);
		line(tab, "LR", "(ZJF+GLF)*2", 3);
		line(tab, "HJ", "ZJF+GLF+LR", 100);

		tab.calc(owner, null);

		assertEquals(300.5, tab.getItemByCode("ZJF").getTotal(), 1e-9);
		// 300.5 * 7.5% = 22.5375, rounded to two decimals
		assertEquals(22.54, tab.getItemByCode("GLF").getTotal(), 1e-9);
		// LR's base is (ZJF+GLF)*2 = (300.5+22.54)*2 = 646.08, so GLF enters already rounded;
		// halving gives back 323.04.
		assertEquals(323.04, tab.getItemByCode("LR").getBaseValue() / 2, 1e-9);
		// 646.08 * 3% = 19.3824, which rounds to 19.38.
		assertEquals(19.38, tab.getItemByCode("LR").getTotal(), 1e-9);
		// HJ = 300.5 + 22.54 + 19.38 = 342.42, and HJ is the sum code, so it is the table total.
		assertEquals(342.42, tab.getTotal(), 1e-9);
		assertEquals(Double.valueOf(22.54), tab.getResultValueSet().getValue("GLF"));
	}

	@Test
	public void upMessageRecalculatesTheOwnersFromTheChangedItem() {
		CostItem root = new CostItem();
		CostItem group = new CostItem();
		root.add(group);
		CostItem a = new CostItem();
		CostItem b = new CostItem();
		group.add(a);
		group.add(b);
		a.getResultValueSet().setValue("RGF", 1);
		// The root sums its children's RGF, and only a carries any: 1.
		root.calc(null);
		assertEquals(Double.valueOf(1), root.getValueByName("RGF"));

		CostItem c = new CostItem();
		c.getResultValueSet().setValue("RGF", 2);
		c.getResultValueSet().setValue("CLF", 5);
		b.add(c);
		// Adding c under b does not by itself change the sums; the notification from b makes root
		// RGF 1+2 = 3 and gives group the new CLF of 5.
		b.calcNotify(b, IMessage.MsgType.UPMSG_TYPE);

		assertEquals(Double.valueOf(3), root.getValueByName("RGF"));
		assertEquals(Double.valueOf(5), group.getValueByName("CLF"));
	}
}
