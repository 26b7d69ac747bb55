/*
 * Checks survey sheets. Plain items hold text, and expression items are computed by calcSurvey
 * from items of the same sheet, from the owner's total, or summed over child units through a SUM
 * path. It also checks that order and owner hold through insert, remove and clone.
 */
package com.drametia.atom.cost.business.project.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;

public class SurveyTest {

	private static SurveyItem item(String name, String value) throws Exception {
		SurveyItem item = new SurveyItem();
		item.setName(name);
		item.setValue(value);
		return item;
	}

	/**
	 * The edit value holds the expression; the value is only filled in when the survey is
	 * calculated.
	 */
	private static SurveyItem expr(String name, String editValue) {
		SurveyItem item = new SurveyItem();
		item.setName(name);
		item.setClassType(SurveyItem.ClassType.EXPRESSION);
		item.setEditValue(editValue);
		return item;
	}

	private static UnitProject unit(double area, double total) throws Exception {
		UnitProject unit = new UnitProject();
		Survey survey = new Survey();
		survey.add(item("建筑面积", String.valueOf(area)));
		// 合计 resolves to the unit's total: 25000/100 = 250 and 30000/300 = 100.
		survey.add(expr("平米经济指标", "合计/建筑面积"));
		unit.setSurvey(survey);
		unit.setTotal(total);
		return unit;
	}

	@Test
	public void expressionItemsAreEvaluatedOverTheOwnerAndItsChildren() throws Exception {
		Project project = new Project();
		UnitProject a = unit(100, 25000);
		UnitProject b = unit(300, 30000);
		project.add(a);
		project.add(b);
		Survey survey = new Survey();
		survey.add(item("工程名称", "办公楼"));
		// Sums the 建筑面积 item over the child units' surveys: 100 + 300 = 400.
		survey.add(expr("总建筑面积", "SUM.GK.建筑面积"));
		project.setSurvey(survey);

		project.getSurvey().calcSurvey();
		a.getSurvey().calcSurvey();
		b.getSurvey().calcSurvey();

		// A whole result is written without decimals, as "400".
		assertEquals("400", survey.getItemByName("总建筑面积").getValue());
		assertEquals(400, survey.getItemByName("总建筑面积").getFloatValue(), 1e-9);
		assertEquals("250", a.getSurvey().getItemByName("平米经济指标").getValue());
		assertEquals("100", b.getSurvey().getItemByName("平米经济指标").getValue());
		assertEquals("办公楼", survey.getItemByName("工程名称").getValue());
	}

	@Test
	public void itemsKeepTheirOrderAndOwnerWhenInsertedRemovedOrCloned() throws Exception {
		Survey survey = new Survey();
		survey.add(item("材料费", "1"));
		survey.add(item("密码", "x"));
		SurveyItem zcf = item("主材费", "2");
		// Inserting just after 材料费 puts the item at index 1 and gives it this survey as owner.
		survey.add(survey.indexOf("材料费") + 1, zcf);

		assertEquals(1, zcf.getItemIndex());
		assertEquals(survey, zcf.getOwner());
		survey.removeItemByName("密码");
		assertNull(survey.getItemByName("密码"));

		// The clone copies the items: changing the copy leaves the original at "2", and the
		// removed item stays gone.
		Survey copy = survey.clone();
		copy.getItemByName("主材费").setValue("3");
		assertEquals("2", survey.getItemByName("主材费").getValue());
		assertEquals(2, copy.getSurveyItems().size());
	}
}
