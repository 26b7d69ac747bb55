/*
 * Builds a project from the shipped cost quota and checks its pricing end to end. The director
 * creates a unit whose spec listing gets the quota's tables in order; one listing, one measure and
 * one interim cost line are added. One calc must then give each table total, and a grand total
 * that passes up to the project and into its survey.
 */
package com.drametia.atom.cost.extend.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.InterimCostItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A project built from the shipped cost quota is priced through its spec listings' cost tables into 总造价. */
class NewProjectCostTabsTest {

	/**
	 * Set once for the class, so every quota file read in the tests resolves under workbench.
	 */
	@BeforeAll
	static void installDirectory() {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, new File("workbench").getAbsolutePath());
	}

	@AfterAll
	static void reset() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * Unlike other helpers, quantity comes before price here.
	 */
	private static Listing listing(String code, double qty, double price) {
		Listing listing = new Listing();
		listing.setCode(code);
		listing.setCalcType(CalcType.UNIT_PRICE);
		listing.setPrice(price);
		listing.setQtyExpr(String.valueOf(qty));
		return listing;
	}

	@Test
	void newProjectGetsItsCostTablesAndATotalThatSumsThem() {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName("办公楼");
		pdm.setRuleFileName("福建(17费用定额)");
		pdm.setCalcType(Project.CALCTYPE_LISTING);
		CostQuota costQuota = CostQuotaUtil.readCostQuotaFrom(pdm.getRuleFileName());
		// The two quota files declare the same set of cost table types.
		assertEquals(costQuota.getCostTabs().keySet(), CostQuotaUtil.readCostQuotaFrom("福建(清单08)").getCostTabs().keySet());
		DocumentDirector director = new DocumentDirector();
		Project project = director.createNewProject(pdm, costQuota);
		UnitProject unit = director.addUnitProject(director.addSubProject(project, "一号楼", -1), "土建工程", "土建工程",
				null, null, -1, Arrays.asList("土石方工程"), costQuota.getDefaultCostTabScheme("土建工程"));
		SpecListing spec = unit.getChildrenByClass(SpecListing.class).get(0);

		List<String> codes = new ArrayList<String>();
		for (CostTab tab : spec.getCostTabList()) {
			codes.add(tab.getCode());
		}
		// The spec gets the tables in this order.
		assertEquals(Arrays.asList("QT", "GF", "ZJHZ"), codes);
		StepCost cs = (StepCost) spec.getObjectByName("CS");
		assertNotNull(cs.getCostTab());

		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		// 100 × 50 = 5000 into FX.
		fx.add(listing("010101001001", 100, 50));
		cs.add(listing("011701001001", 1, 1000));
		InterimCostItem interim = spec.getInterimCost().createCalcCostItem();
		interim.setBaseExpression("2000");
		// The interim line is 2000 at 100%, which gives QT its 2000.
		interim.setRate(100);
		spec.getInterimCost().add(interim);
		project.calc();

		CostTab zjhz = spec.getCostTabByCode("ZJHZ");
		assertEquals(5000, fx.getValueByName("HJ"), 1e-9);
		// The measure listing is 1000; the measures table adds 100 more.
		assertEquals(1100, cs.getTotal(), 1e-9);
		assertEquals(2000, spec.getCostTabByCode("QT").getTotal(), 1e-9);
		assertEquals(61, spec.getCostTabByCode("GF").getTotal(), 1e-9);
		// 734.49 is 9% of 5000 + 1100 + 2000 + 61 = 8161.
		assertEquals(734.49, zjhz.getItemByCode("SJ").getTotal(), 1e-9);
		assertEquals(5000 + 1100 + 2000 + 61 + 734.49, zjhz.getTotal(), 1e-9);
		assertEquals(zjhz.getTotal(), spec.getTotal(), 1e-9);
		assertEquals(zjhz.getTotal(), unit.getTotal(), 1e-9);
		assertEquals(zjhz.getTotal(), project.getTotal(), 1e-9);
		// The survey's total is the same figure as text with two decimals.
		assertEquals("8895.49", SurveyUtil.getSurveyItemValue(project.getSurvey(), "总造价"));
	}
}
