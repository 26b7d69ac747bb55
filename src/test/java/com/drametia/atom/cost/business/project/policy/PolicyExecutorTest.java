/*
 * Checks that applying a policy file changes cost tables, rates and material prices, and that
 * undoing it restores them. The first and last tests run both steps through the project's
 * executor. The others drive a remove-base step and a rate handler on their own.
 */
package com.drametia.atom.cost.business.project.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;

public class PolicyExecutorTest {

	/**
	 * Registers a GF table in the project's cost quota, with one line GFHJ based on FX.HJ.
	 */
	private static FlatCostTab quotaTab(Project project) {
		FlatCostTab tab = new FlatCostTab();
		tab.setCode("GF");
		tab.setName("规费");
		CalcCostItem line = tab.createCalcCostItem();
		line.setCode("GFHJ");
		line.setBaseExpression("FX.HJ");
		tab.add(line);
		project.getCostQuota().getCostTabs("GF").add(tab);
		return tab;
	}

	/**
	 * The policy adds a fee line JGTZJJ at rate 0.3 before GFHJ and appends "+JGTZJJ" to GFHJ's
	 * base, both under the GF table type.
	 */
	private static PolicyFile policy() {
		CostTabPolicyAddFee addFee = new CostTabPolicyAddFee();
		addFee.setFeeCode("JGTZJJ");
		addFee.setName("价格调节基金");
		addFee.setBaseExpr("FX.HJ");
		addFee.setRate(0.3);
		addFee.setInsertBefore("GFHJ");
		CostTabPolicyAddFeeBase addBase = new CostTabPolicyAddFeeBase();
		addBase.setFeeCode("GFHJ");
		addBase.setAddExpr("+JGTZJJ");
		CostTabPolicyAdjust adjust = new CostTabPolicyAdjust();
		adjust.setCostTabType("GF");
		adjust.getAdjusts().add(addFee);
		adjust.getAdjusts().add(addBase);
		PolicyFile file = new PolicyFile();
		file.setName("闽建价[2015]28号文");
		file.getCostTabAdjusts().add(adjust);
		return file;
	}

	@Test
	public void appliedPolicyChangesTheCostTablesAndUndoingRestoresThem() {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		FlatCostTab tab = quotaTab(project);
		PolicyFile file = policy();
		PolicyExecutor executor = project.getExecutor();

		// The same file is passed as the files to apply and as the third argument.
		executor.execute(project, Arrays.asList(file), Arrays.asList(file));
		assertTrue(executor.hasPolicyFile("闽建价[2015]28号文"));
		// Inserting before GFHJ, which was the only line, puts JGTZJJ at index 0.
		assertEquals(0, tab.getItemIndexByCode("JGTZJJ"));
		assertEquals(0.3, tab.getItemByCode("JGTZJJ").getRate(), 1e-9);
		assertEquals("FX.HJ+JGTZJJ", tab.getItemByCode("GFHJ").getBaseExpression());
		assertEquals(1, executor.getCostTabPolicyHandler().getAdjustsByCostTabType("GF").size());

		// Undo removes the added line and strips the appended term from GFHJ.
		executor.undoPolicyFiles(project, Arrays.asList(file));
		assertFalse(executor.hasPolicyFile("闽建价[2015]28号文"));
		assertNull(tab.getItemByCode("JGTZJJ"));
		assertEquals("FX.HJ", tab.getItemByCode("GFHJ").getBaseExpression());
	}

	@Test
	public void removedBaseTermIsTheWholeNameAndComesBackToEachTable() {
		FlatCostTab first = new FlatCostTab();
		CalcCostItem line = first.createCalcCostItem();
		line.setCode("QTFY");
		line.setBaseExpression("ZJF+YCJKFHJ-YCJKF");
		first.add(line);
		FlatCostTab second = new FlatCostTab();
		CalcCostItem other = second.createCalcCostItem();
		other.setCode("QTFY");
		other.setBaseExpression("ZJF+YCJKF");
		second.add(other);
		CostTabPolicyRemoveFeeBase remove = new CostTabPolicyRemoveFeeBase();
		remove.setFeeCode("QTFY");
		// Only a whole term matches, so YCJKF is removed but YCJKFHJ is left alone.
		remove.setRemoveExpr("YCJKF");

		remove.applyTo(first);
		remove.applyTo(second);
		// "ZJF+YCJKFHJ-YCJKF" loses "-YCJKF", and "ZJF+YCJKF" loses "+YCJKF".
		assertEquals("ZJF+YCJKFHJ", line.getBaseExpression());
		assertEquals("ZJF", other.getBaseExpression());
		remove.undoFrom(first);
		remove.undoFrom(second);
		// Each table gets back its own original expression.
		assertEquals("ZJF+YCJKFHJ-YCJKF", line.getBaseExpression());
		assertEquals("ZJF+YCJKF", other.getBaseExpression());
	}

	@Test
	public void undoingTwoRatesOfOneRuleGivesBackTheOriginal() {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		RuleList rates = new RuleList();
		rates.setName("FL");
		Rule rule = new Rule("AQWMF", "安全文明施工费");
		rule.setValue("3");
		rates.getItems().add(rule);
		project.getCostQuota().getAllRateRules().add(rates);
		FeeRateTypeHandler handler = new FeeRateTypeHandler();
		for (String type : new String[] { "FL_A", "FL_B" }) {
			FeeRateBackup backup = new FeeRateBackup(type);
			Rule newRule = new Rule("AQWMF", "安全文明施工费");
			// substring(3) gives the rule values "A" and "B".
			newRule.setValue(type.substring(3));
			backup.getNewRuleMap().put("AQWMF", newRule);
			handler.getBackups().add(backup);
		}

		handler.apply(project);
		// The backups are applied in order, so the later one wins.
		assertEquals("B", rule.getValue());
		handler.undo(project);
		// Undo returns the value from before any backup, "3", not the first backup's "A".
		assertEquals("3", rule.getValue());
	}

	@Test
	public void droppingAPolicyPriceGivesTheMaterialItsMonthPriceBack() {
		Project project = new Project();
		project.setMaterialList(new MaterialList());
		Material material = new Material();
		material.setCode("0401001");
		material.setMonCode("202301");
		material.setMonPrice(420);
		project.getMaterialList().add(material);
		PolicyFile file = new PolicyFile();
		file.setName("闽建价[2023]1号文");
		file.getMaterialPrices().put("0401001", 450.0);
		PolicyExecutor executor = project.getExecutor();

		// Here the third argument is null.
		executor.execute(project, Arrays.asList(file), null);
		assertEquals(450, material.getMonPrice(), 1e-9);
		executor.undoPolicyFiles(project, Arrays.asList(file));
		// Undo restores both the month code and the month price of 420 after the policy had set
		// 450.
		assertEquals("202301", material.getMonCode());
		assertEquals(420, material.getMonPrice(), 1e-9);
	}
}
