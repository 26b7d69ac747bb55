/*
 * Builds a small project tree and checks that calc totals it from the listings up through groups,
 * measures, cost tables, the spec listing, the unit project and the project. Other tests check
 * caption sums, tree queries by class and lookup by ID path. The last two check rows that merge
 * contractor and day-work items across the spec listings of one unit project.
 */
package com.drametia.atom.cost.business.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;

public class ProjectCalcTest {

	/**
	 * A unit-price listing totals price times quantity, which is what the 40 and 30 asserted below
	 * rely on.
	 */
	private static Listing listing(String code, double price, double qty) {
		Listing listing = new Listing();
		listing.setCode(code);
		listing.setCalcType(CalcType.UNIT_PRICE);
		listing.setPrice(price);
		listing.setQtyExpr(String.valueOf(qty));
		return listing;
	}

	/**
	 * HZ below uses HJ as its sum code, and the spec listing's asserted total equals that line's
	 * value.
	 */
	private static FlatCostTab tab(String code, String sumCode) {
		FlatCostTab tab = new FlatCostTab();
		tab.setCode(code);
		tab.setSumCode(sumCode);
		return tab;
	}

	/**
	 * The rate is a percentage of the base expression: 100 keeps the base and 9 takes 9% of it.
	 */
	private static void line(FlatCostTab tab, String code, String expr, double rate) {
		FlatCalcCostItem item = (FlatCalcCostItem) tab.createCalcCostItem();
		item.setCode(code);
		item.setBaseExpression(expr);
		item.setRate(rate);
		tab.add(item);
	}

	/** unit project → spec listing → listings group (caption, 2 listings) and measures (1 listing, rate table). */
	private static Project buildProject() {
		Project project = new Project();
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);

		GrpListing fx = new GrpListing();
		spec.add(fx);
		Caption caption = new Caption();
		caption.setName("土石方工程");
		fx.add(caption);
		fx.add(listing("010101001", 10, 2));
		fx.add(listing("010101002", 5, 4));

		StepCost cs = new StepCost();
		spec.add(cs);
		cs.add(listing("011701001", 3, 10));
		FlatCostTab csTab = tab("CS", null);
		// 10% of the measure listing total of 30 adds 3, so the measure total is 33.
		line(csTab, "AQWMSGF", StepCost.LISTING_TOTAL, 10);
		cs.setCostTab(csTab);

		FlatCostTab hz = tab("HZ", "HJ");
		// FXCS = 40 + 33 = 73, SJ = 9% of 73 = 6.57, and HJ = 73 + 6.57 = 79.57.
		line(hz, "FXCS", "FX.total+CS.total", 100);
		line(hz, "SJ", "FXCS", 9);
		line(hz, "HJ", "FXCS+SJ", 100);
		spec.setCostTab(hz);
		// Every item gets a unique ID, so the ID path lookup in the second test can resolve it.
		for (BaseItem item : project.getChildItemByClass(BaseItem.class)) {
			item.setId(project.genUniqueID());
		}
		return project;
	}

	@Test
	public void projectIsCalculatedBottomUpThroughGroupsMeasuresAndCostTables() {
		Project project = buildProject();
		project.calc();

		SpecListing spec = project.getChildrenByClass(SpecListing.class).get(0);
		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		StepCost cs = (StepCost) spec.getObjectByName("CS");
		// FX is 10 × 2 + 5 × 4 = 40, and the measure listing alone is 3 × 10 = 30.
		assertEquals(40, fx.getTotal(), 1e-9);
		assertEquals(30, cs.getStepCostListingTotal(), 1e-9);
		assertEquals(33, cs.getTotal(), 1e-9);
		assertEquals(6.57, spec.getCostTabByCode("HZ").getItemByCode("SJ").getTotal(), 1e-9);
		assertEquals(79.57, spec.getTotal(), 1e-9);
		assertEquals(79.57, project.getChildrenByClass(UnitProject.class).get(0).getTotal(), 1e-9);
		assertEquals(79.57, project.getTotal(), 1e-9);
		// The project reports the rate of the SJ line as it was set in the table.
		assertEquals(9, project.getRate("SJ"), 1e-9);
	}

	@Test
	public void captionSumsTheListingsAfterItAndTreeQueriesFindItemsByClass() {
		Project project = buildProject();
		project.calc();

		Caption caption = project.getChildrenByClass(Caption.class).get(0);
		// The caption relates to the two listings after it in the same group, and its total is
		// their 40.
		assertEquals(2, caption.getRelatedListing().size());
		assertEquals(40, caption.getTotal(), 1e-9);
		assertEquals(true, caption.isFBFX());

		assertEquals(3, project.getChildrenByClass(Listing.class).size());
		// Items of either class are returned, two here: the listings group and the measures.
		List<BaseItem> groups = project.getChildItemByClass(new Class[] { GrpListing.class, StepCost.class },
				new Class[] { GrpListing.class, StepCost.class });
		assertEquals(2, groups.size());
		GrpListing fx = project.getChildrenByClass(GrpListing.class).get(0);
		List<CostItem> items = CalcUtil.getItems(fx, 0);
		// The group's items are the caption and its two listings, with the caption first.
		assertEquals(3, items.size());
		assertSame(caption, items.get(0));

		Listing first = project.getChildrenByClass(Listing.class).get(0);
		assertSame(first, project.getItemByIDPath(first.getIDPath()));
	}

	@Test
	public void mergedContractorFeeRowSumsTheValuesOfTheWorksServed() {
		UnitProject unit = new UnitProject();
		for (double value : new double[] { 1000, 500 }) {
			SpecListing spec = new SpecListing();
			unit.add(spec);
			ContractorCostItem item = spec.getContractorCost().createCalcCostItem();
			item.setCode("FBRFBZYGC");
			item.setValue(value);
			spec.getContractorCost().add(item);
		}
		List<BaseItem> rows = unit.getUnitCostTabSumTabbyCode(SpecListing.CONTRACTOR_CODE, true);
		// The merged row's base value is 1000 + 500, taken from the two spec listings.
		assertEquals(1500, ((ContractorCostTabSum) rows.get(0)).getBaseValue(), 1e-9);
	}

	@Test
	public void mergedDayWorkRowSumsTheQuantities() {
		UnitProject unit = new UnitProject();
		for (double qty : new double[] { 2, 3 }) {
			SpecListing spec = new SpecListing();
			unit.add(spec);
			DayWorkCostItem item = spec.getDayWorkCost().createCalcCostItem();
			item.setCode("JRG1");
			item.setQty(qty);
			spec.getDayWorkCost().add(item);
		}
		List<BaseItem> rows = unit.getUnitCostTabSumTabbyCode(SpecListing.DAYWORK_CODE, true);
		// The merged day-work row adds the quantities: 2 + 3 = 5.
		assertEquals(5, ((DayWorkCostTabSum) rows.get(0)).getQty(), 1e-9);
	}
}
