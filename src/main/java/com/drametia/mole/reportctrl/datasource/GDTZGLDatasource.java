/*
 * Flattens a Project into an ordered list of GDTZGLDataModel rows for a report, each row carrying
 * a dotted WBS code, a display code, a name and amounts. getDSCollection walks sub-projects, then
 * unit projects, and for each unit project emits fixed sections in a set order: specialty
 * listings, step costs, other fees, ZLJE, and, when the project is not a 17 quota project, GF, an
 * optional JGTJJJ row and SJ. The fields quotaPre, reportHelp and is17 are reset by
 * getDSCollection and read by the builders, so getDSCollection must run before any of them.
 * hasJGTJJJ is set per unit project just before the SJ row reads it.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.extend.sumcost.FlatSumCost;
import com.drametia.atom.cost.extend.sumcost.FlatSumCostItem;
import com.drametia.mole.reportctrl.datasource.help.GDTZGLUtil;
import com.drametia.mole.reportctrl.model.GDTZGLDataModel;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GDTZGLDatasource implements IReportFillData {

	/**
	 * Decimal places for quota prices, read from the project's Quota "Price" precision in
	 * getDSCollection; createModelByQuota rounds both price and total to it.
	 */
	private int quotaPre = 0;
	/**
	 * Recreated on each getDSCollection call; createQTDetail and createCSTotal depend on it, so
	 * calling them before getDSCollection would hit a null helper.
	 */
	private ReportHelpDataSource reportHelp;
	/**
	 * Set once per unit project in createItemsByUnitProject and read later by createItmsBySJ to
	 * pick the SJ display code, so the SJ row must be built after this assignment.
	 */
	private boolean hasJGTJJJ = false;
	/**
	 * When true, createItemsByUnitProject stops after the ZLJE section and emits no GF, JGTJJJ or
	 * SJ rows.
	 */
	private boolean is17 = false;

	public GDTZGLDatasource() {
	}

	@Override
	public Collection<?> getDSCollection(Object data, ReportConfig config) {
		// A new helper is created for each call, so nothing from a previous report carries over.
		reportHelp = new ReportHelpDataSource();
		// Any non-Project input yields null rather than an empty list, so callers must handle
		// both.
		if (data instanceof Project) {
			List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
			Project project = (Project) data;
			is17 = project.is17CostQuota();
			quotaPre = project.getProjectParam().getPrecision(new Quota(), "Price");
			List<SubProject> subProjects = project.getChildrenByClass(SubProject.class);
			if (CollectionUtil.isEmpty(subProjects)) {
				return items;
			}
			// Sub-project numbers start at 1 and advance only for sub-projects that pass
			// GDTZGLUtil.isAddItem; the string becomes the root of every WBS code below it, such
			// as "1" then "1.1", "1.1.1".
			int subProjectSno = 1;
			for (SubProject subProject : subProjects) {
				if (!GDTZGLUtil.isAddItem(subProject)) {
					continue;
				}
				items.addAll(createItemsBySubProject(subProject, subProjectSno++ + ""));
			}
			return items;
		}
		return null;
	}

	/**
	 * Emits a heading row for the sub-project followed by the rows of each accepted unit project.
	 * A sub-project with no unit projects yields no rows at all, not even its own heading.
	 */
	private List<GDTZGLDataModel> createItemsBySubProject(SubProject subProject, String subProjectSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		List<UnitProject> unitProjects = subProject.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(unitProjects)) {
			return items;
		}
		items.add(createItemBySubProject(subProject, subProjectSno));
		int sno = 1;
		for (UnitProject unitProject : unitProjects) {
			if (!GDTZGLUtil.isAddItem(unitProject)) {
				continue;
			}
			// The unit index counts only accepted unit projects, so for sub-project "2" the second
			// accepted unit becomes "2.2" even if a skipped unit lay between them.
			String unitProjectSno = String.format("%s.%d", subProjectSno, sno);
			sno++;
			items.addAll(createItemsByUnitProject(unitProject, unitProjectSno));
		}
		return items;
	}

	/**
	 * The total comes from the sub-project's "ZJHZQY" value; a missing value is shown as "0"
	 * rather than left empty.
	 */
	private GDTZGLDataModel createItemBySubProject(SubProject subProject, String subProjectSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(subProjectSno);
		model.setDisCode(subProjectSno);
		model.setName(subProject.getName());
		Double qyTotal = subProject.getValueByName("ZJHZQY");
		if (qyTotal != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(qyTotal));
		} else {
			model.setTotal("0");
		}
		return model;
	}

	/**
	 * Section suffixes are fixed: .1 specialty listings, .2 step costs, .3 other fees, .4 ZLJE,
	 * and when not is17, .5 GF followed by JGTJJJ and SJ. For unit "1.2", SJ is "1.2.6" without
	 * JGTJJJ and "1.2.7" with it, because tempSno advances only when the JGTJJJ row is emitted.
	 */
	private List<GDTZGLDataModel> createItemsByUnitProject(UnitProject unitProject, String unitProjectSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		items.add(createItemByUnitProject(unitProject, unitProjectSno));
		String specSno = String.format("%s.%d", unitProjectSno, 1);
		items.addAll(createItemsBySpecListing(unitProject, specSno));
		String stepSno = String.format("%s.%d", unitProjectSno, 2);
		items.addAll(createItemsByStepCost(unitProject, stepSno));
		String qtSno = String.format("%s.%d", unitProjectSno, 3);
		items.addAll(createItemsByQTFee(unitProject, qtSno));
		String zanLieSno = String.format("%s.%d", unitProjectSno, 4);
		items.addAll(createItemsByZLJE(unitProject, zanLieSno));
		if (!is17) {
			String gfSno = String.format("%s.%d", unitProjectSno, 5);
			items.addAll(createItmsByGF(unitProject, gfSno));
			int tempSno = 6;
			// The flag is reassigned for every unit project, so a JGTJJJ value on one unit never
			// leaks into the next unit's SJ code.
			hasJGTJJJ = unitProject.getValueByName("JGTJJJQY") != null;
			if (hasJGTJJJ) {
				String jtSno = String.format("%s.%d", unitProjectSno, tempSno++);
				items.addAll(createItmsByJGTJJJ(unitProject, jtSno));
			}
			String sjSno = String.format("%s.%d", unitProjectSno, tempSno);
			items.addAll(createItmsBySJ(unitProject, sjSno));
		}
		return items;
	}

	/**
	 * Same shape as the sub-project heading: total from "ZJHZQY", or "0" when absent.
	 */
	private GDTZGLDataModel createItemByUnitProject(UnitProject unitProject, String unitProjectSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(unitProjectSno);
		model.setDisCode(unitProjectSno);
		model.setName(unitProject.getName());
		Double qyTotal = unitProject.getValueByName("ZJHZQY");
		if (qyTotal != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(qyTotal));
		} else {
			model.setTotal("0");
		}
		return model;
	}

	/**
	 * The display code shifts from "06" to "07" when a JGTJJJ row occupies "06" for this unit
	 * project; a missing "SJQY" leaves the total unset rather than "0".
	 */
	private List<GDTZGLDataModel> createItmsBySJ(UnitProject unitProject, String sjSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(sjSno);
		if (hasJGTJJJ) {
			model.setDisCode("07");
		} else {
			model.setDisCode("06");
		}
		model.setName("税金");
		Double value = unitProject.getValueByName("SJQY");
		if (value != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(value));
		}
		items.add(model);
		return items;
	}

	/**
	 * A single row with fixed display code "06", emitted only when the unit project has a
	 * "JGTJJJQY" value.
	 */
	private List<GDTZGLDataModel> createItmsByJGTJJJ(UnitProject unitProject, String jtSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(jtSno);
		model.setDisCode("06");
		model.setName("价格调节基金");
		Double value = unitProject.getValueByName("JGTJJJQY");
		if (value != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(value));
		}
		items.add(model);
		return items;
	}

	/**
	 * A single row with fixed display code "05"; a missing "GFQY" leaves the total unset.
	 */
	private List<GDTZGLDataModel> createItmsByGF(UnitProject unitProject, String gfSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(gfSno);
		model.setDisCode("05");
		model.setName("规费");
		Double gfQy = unitProject.getValueByName("GFQY");
		if (gfQy != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(gfQy));
		}
		items.add(model);
		return items;
	}

	/**
	 * A single row with fixed display code "04", total from "ZLJEHJ" when present.
	 */
	private List<GDTZGLDataModel> createItemsByZLJE(UnitProject unitProject, String zanLieSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(zanLieSno);
		model.setDisCode("04");
		model.setName("暂列金额");
		Double zlje = unitProject.getValueByName("ZLJEHJ");
		if (zlje != null) {
			model.setTotal(SummaryScriptletSource.formatNum2String(zlje));
		}
		items.add(model);
		return items;
	}

	/**
	 * The section total row shares the WBS code qtSno with its section, and the detail rows are
	 * numbered beneath it as qtSno.1, qtSno.2, and so on.
	 */
	private List<GDTZGLDataModel> createItemsByQTFee(UnitProject unitProject, String qtSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		items.add(createQTTotal(unitProject, qtSno));
		items.addAll(createQTDetail(unitProject, qtSno));
		return items;
	}

	private List<GDTZGLDataModel> createQTDetail(UnitProject unitProject, String qtSno) {
		List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
		// Only CostTabSum entries become rows, and feeIndex advances only for them, so other item
		// types leave no gaps in the numbering.
		List<BaseItem> costSumTabs = reportHelp.getNoLevelCostSumTab("QT", unitProject);
		if (CollectionUtil.isEmpty(costSumTabs)) {
			return models;
		}
		int feeIndex = 1;
		for (BaseItem baseItem : costSumTabs) {
			if (!(baseItem instanceof CostTabSum)) {
				continue;
			}
			CostTabSum costTab = (CostTabSum) baseItem;
			GDTZGLDataModel model = new GDTZGLDataModel();
			String feeWBS = String.format("%s.%d", qtSno, feeIndex++);
			model.setWBSCode(feeWBS);
			model.setDisCode(costTab.getSno());
			model.setName(costTab.getName());
			model.setUnit(costTab.getUnit());
			// Each fee is shown as one unit whose price equals its total, so price times quantity
			// matches the total column.
			model.setQty("1");
			model.setPrice(SummaryScriptletSource.formatNum2String(costTab.getTotal()));
			model.setTotal(SummaryScriptletSource.formatNum2String(costTab.getTotal()));
			model.setRemark(CostItemUtil.getRemark(costTab));
			models.add(model);
		}
		return models;
	}

	private GDTZGLDataModel createQTTotal(UnitProject unitProject, String qtSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(qtSno);
		model.setDisCode("03");
		model.setName("其他项目费");
		// The raw "QTHJ" value is passed without a null check, unlike the other section totals.
		model.setTotal(SummaryScriptletSource.formatNum2String(unitProject.getValueByName("QTHJ")));
		return model;
	}

	private List<GDTZGLDataModel> createItemsByStepCost(UnitProject unitProject, String stepSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		items.add(createCSTotal(unitProject, stepSno));
		String csFeeSno = String.format("%s.%d", stepSno, 1);
		items.addAll(createCSFeePart(unitProject, csFeeSno));
		String csListingSno = String.format("%s.%d", stepSno, 2);
		items.addAll(crateCSListingPrar(unitProject, csListingSno));
		return items;
	}

	private List<GDTZGLDataModel> crateCSListingPrar(UnitProject unitProject, String csListingSno) {
		List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
		models.add(createZYCSTotal(unitProject, csListingSno));
		models.addAll(createZYCSDetail(unitProject, csListingSno));
		return models;
	}

	/**
	 * Filters the unit project's StepCost children through ReportFilterUtil, gathers the Listing
	 * children of the remaining ones in order, and numbers each accepted listing as
	 * csListingSno.n. Any quota rows from createZYCSQuotas go directly after their listing.
	 */
	private List<GDTZGLDataModel> createZYCSDetail(UnitProject unitProject, String csListingSno) {
		List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
		List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
		if (CollectionUtil.isEmpty(stepCosts)) {
			return models;
		}
		List<StepCost> removeStepCosts = new ArrayList<StepCost>();
		for (StepCost stepCost : stepCosts) {
			if (!ReportFilterUtil.isAddItem(stepCost)) {
				removeStepCosts.add(stepCost);
			}
		}
		// The removal works on the list returned by getChildrenByClass; each early return leaves
		// the result empty when nothing survives a filter step.
		stepCosts.removeAll(removeStepCosts);
		if (CollectionUtil.isEmpty(stepCosts)) {
			return models;
		}
		List<Listing> stepListings = new ArrayList<Listing>();
		for (StepCost stepCost : stepCosts) {
			List<Listing> listings = stepCost.getChildrenByClass(Listing.class);
			stepListings.addAll(listings);
		}
		if (CollectionUtil.isEmpty(stepListings)) {
			return models;
		}
		// The index advances only for listings that pass the filter, so listings from all step
		// costs share one continuous sequence such as .1, .2, .3.
		int ListingIndex = 1;
		for (Listing listing : stepListings) {
			if (!ReportFilterUtil.isAddItem(listing)) {
				continue;
			}
			GDTZGLDataModel model = createModelByListing(listing);
			String listingSno = String.format("%s.%d", csListingSno, ListingIndex++);
			model.setWBSCode(listingSno);
			models.add(model);
			models.addAll(createZYCSQuotas(listing, listingSno));
		}
		return models;
	}

	/**
	 * Returns no rows here, so no quota rows appear under specialty step listings unless a
	 * subclass overrides this hook; listingSno is the prefix for any rows an override builds.
	 */
	protected List<GDTZGLDataModel> createZYCSQuotas(Listing listing, String listingSno) {
		return new ArrayList<GDTZGLDataModel>();
	}

	/**
	 * Builds one row from a quota, with its WBS code supplied by the caller. Price and total are
	 * rounded to quotaPre places before formatting, so with quotaPre 2 a price of 12.345 is
	 * formatted from 12.35, assuming FuncMath.roundFloatTo rounds half up. When report tags are on
	 * and the quota has a tag ID, the tag is prefixed to the name.
	 */
	protected GDTZGLDataModel createModelByQuota(Quota quota, String quotaSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(quotaSno);
		model.setDisCode(quota.getDispCode());
		model.setQty(quota.getFormatQty());
		model.setUnit(quota.getCalcUnit());
		if (SummaryScriptletSource.isReportTag() && !StringUtil.isEmpty(quota.getTagID())) {
			model.setName(quota.getTagID() + quota.getName());
		} else {
			model.setName(quota.getName());
		}

		double price = quota.getPrice();
		model.setPrice(SummaryScriptletSource.formatNum2String(FuncMath.roundFloatTo(price, quotaPre)));
		double total = quota.getTotal();
		model.setTotal(SummaryScriptletSource.formatNum2String(FuncMath.roundFloatTo(total, quotaPre)));
		model.setRemark(CostItemUtil.getRemark(quota));
		return model;
	}

	/**
	 * Sums "CSQDHJ" over every StepCost child of the unit project before any ReportFilterUtil
	 * filtering, treating missing values as 0; for values 100 and null the total is 100.
	 */
	private GDTZGLDataModel createZYCSTotal(UnitProject unitProject, String csListingSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(csListingSno);
		model.setDisCode("2");
		model.setName("专用措施项目费小计");
		List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
		double total = 0;
		for (StepCost stepCost : stepCosts) {
			Double value = stepCost.getValueByName("CSQDHJ");
			total += value == null ? 0 : value.doubleValue();
		}
		model.setTotal(SummaryScriptletSource.formatNum2String(total));
		return model;
	}

	private List<GDTZGLDataModel> createCSFeePart(UnitProject unitProject, String csFeeSno) {
		List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
		models.add(createCSFeeTotal(unitProject, csFeeSno));
		models.addAll(createCSFeeDetails(unitProject, csFeeSno));
		return models;
	}

	/**
	 * Takes the CS cost tab sums with zero-cost tabs filtered out and keeps only StepCostTabSum
	 * entries. costTabIndex advances only for kept entries, so the display code is just that
	 * index, for example "1", "2".
	 */
	private List<GDTZGLDataModel> createCSFeeDetails(UnitProject unitProject, String csFeeSno) {
		List<GDTZGLDataModel> models = new ArrayList<GDTZGLDataModel>();
		List<BaseItem> costTabs = unitProject.getAllUnitCostTabSumFiltZeroCost("CS");
		if (CollectionUtil.isEmpty(costTabs)) {
			return models;
		}
		int costTabIndex = 1;
		for (BaseItem costTab : costTabs) {
			if (costTab instanceof StepCostTabSum) {
				StepCostTabSum costTabSum = (StepCostTabSum) costTab;
				GDTZGLDataModel model = new GDTZGLDataModel();
				String costTabSNO = String.format("%s.%d", csFeeSno, costTabIndex);
				model.setWBSCode(costTabSNO);
				model.setDisCode(Integer.toString(costTabIndex));
				model.setName(costTabSum.getName());
				model.setUnit(costTabSum.getUnit());
				model.setQty("1");
				model.setPrice(SummaryScriptletSource.formatNum2String(costTabSum.getTotal()));
				model.setTotal(SummaryScriptletSource.formatNum2String(costTabSum.getTotal()));
				model.setRemark(CostItemUtil.getRemark(costTabSum));
				costTabIndex++;
				models.add(model);
			}
		}
		return models;
	}

	/**
	 * A null result from sumStepCostTotal is shown as 0.
	 */
	private GDTZGLDataModel createCSFeeTotal(UnitProject unitProject, String csFeeSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(csFeeSno);
		model.setDisCode("1");
		model.setName("通用措施项目费小计");
		Double stepTotal = unitProject.sumStepCostTotal();
		double total = stepTotal == null ? 0 : stepTotal.doubleValue();
		model.setTotal(SummaryScriptletSource.formatNum2String(total));
		return model;
	}

	private GDTZGLDataModel createCSTotal(UnitProject unitProject, String stepSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(stepSno);
		model.setDisCode("02");
		model.setName("措施项目合计");
		model.setTotal(
				SummaryScriptletSource.formatNum2String(reportHelp.getUnitPrjStepTotal(unitProject)));
		return model;
	}

	/**
	 * The group total row is always emitted first, even when no specialty listings follow. The
	 * detail rows then come from one of two sources chosen by CostItemUtil.isUnitCost.
	 */
	private List<GDTZGLDataModel> createItemsBySpecListing(UnitProject unitProject, String specSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		items.add(createItemByGrpTotal(unitProject, specSno));
		List<SpecListing> specListings = unitProject.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return items;
		}
		List<BaseItem> directSpecs = new ArrayList<BaseItem>();
		boolean isUnitCost = CostItemUtil.isUnitCost(unitProject);
		// In non-unit-cost mode every SpecListing that passes the filter becomes a top-level
		// entry.
		if (!isUnitCost) {
			for (SpecListing specListing : specListings) {
				if (ReportFilterUtil.isAddItem(specListing)) {
					directSpecs.add(specListing);
				}
			}
		} else {
			// In unit-cost mode only the first SpecListing is used: its "FX" object must be a
			// CostItem, and the Caption items returned by CalcUtil.getItems at level 0 become the
			// top-level entries. A non-CostItem "FX" ends with only the total row.
			SpecListing specListing = specListings.get(0);
			if (ReportFilterUtil.isAddItem(specListing)) {
				IScript object = specListing.getObjectByName("FX");
				if (!(object instanceof CostItem)) {
					return items;
				}
				CostItem ci = (CostItem) object;
				if (ReportFilterUtil.isAddItem(ci)) {
					CostItem cItem = (CostItem) object;
					List<CostItem> captions = CalcUtil.getItems(cItem, 0);
					if (CollectionUtil.isEmpty(captions)) {
						return items;
					}
					List<BaseItem> subItems = CollectionUtil.castUp(captions, BaseItem.class);
					for (BaseItem baseItem : subItems) {
						if (baseItem instanceof Caption) {
							directSpecs.add(baseItem);
						}
					}
				}
			}

		}
		if (CollectionUtil.isEmpty(directSpecs)) {
			return items;
		}
		items.addAll(createItemsByDirectSpec(directSpecs, isUnitCost, specSno));
		return items;
	}

	private List<GDTZGLDataModel> createItemsByDirectSpec(List<BaseItem> directSpecs, boolean isUnitCost,
			String specSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		if (isUnitCost) {
			items.addAll(getItemsByDirectSpecByUnitCost(directSpecs, specSno));
		} else {
			items.addAll(getItemsByDirectSpecBySpecCost(directSpecs, specSno));
		}
		return items;
	}

	/**
	 * Each SpecListing needs at least one GrpListing child, and the first child must pass the
	 * filter; otherwise the spec is skipped without using an index. The spec row's total is the
	 * "HJ" value of its "FX" object, or 0 when that object is missing.
	 */
	private List<GDTZGLDataModel> getItemsByDirectSpecBySpecCost(List<BaseItem> directSpecs, String specSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		int specIndex = 1;
		for (BaseItem baseItem : directSpecs) {
			if (!(baseItem instanceof SpecListing)) {
				continue;
			}
			SpecListing specListing = (SpecListing) baseItem;
			List<GrpListing> grpListings = specListing.getChildrenByClass(GrpListing.class);
			if (CollectionUtil.isEmpty(grpListings)) {
				continue;
			}
			GrpListing grpListing = grpListings.get(0);
			if (!ReportFilterUtil.isAddItem(grpListing)) {
				continue;
			}
			String specSnoStr = String.format("%s.%d", specSno, specIndex);
			GDTZGLDataModel model = new GDTZGLDataModel();
			model.setName(specListing.getName());
			double total = 0;
			IScript fb = specListing.getObjectByName("FX");
			total = fb == null ? 0 : fb.getValueByName("HJ");
			model.setTotal(SummaryScriptletSource.formatNum2String(total));
			model.setWBSCode(specSnoStr);
			model.setDisCode(Integer.toString(specIndex));
			items.add(model);
			// The recursion gets specSno, not specSnoStr, together with the spec index, so a
			// GrpListing child gets the code specSno.specIndex, the same as the spec row, and its
			// listings are numbered beneath that code.
			genListingDataModels(CollectionUtil.castUp(grpListings, BaseItem.class), items, specSno,
					Integer.toString(specIndex), 0);
			specIndex++;
		}
		return items;
	}

	/**
	 * Each accepted Caption gets the row captionSno = specSno.capIndex, and its direct children
	 * are expanded beneath it. capIndex advances only for accepted captions.
	 */
	private List<GDTZGLDataModel> getItemsByDirectSpecByUnitCost(List<BaseItem> directSpecs, String specSno) {
		List<GDTZGLDataModel> items = new ArrayList<GDTZGLDataModel>();
		int capIndex = 1;
		for (BaseItem baseItem : directSpecs) {
			if (!(baseItem instanceof Caption)) {
				continue;
			}
			Caption cap = (Caption) baseItem;
			if (!ReportFilterUtil.isAddItem(cap)) {
				continue;
			}
			String captionSno = String.format("%s.%d", specSno, capIndex);
			GDTZGLDataModel model = createModelByCaption(cap);
			model.setWBSCode(captionSno);
			model.setDisCode(Integer.toString(capIndex));
			items.add(model);
			genListingDataModels(cap.getDirectChildren(), items, captionSno, Integer.toString(capIndex), 0);
			capIndex++;
		}
		return items;
	}

	/**
	 * Name tagging follows the same rule as listings and quotas, and the total is the caption's
	 * own total.
	 */
	private GDTZGLDataModel createModelByCaption(Caption caption) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		if (SummaryScriptletSource.isReportTag() && !StringUtil.isEmpty(caption.getTagID())) {
			model.setName(caption.getTagID() + caption.getName());
		} else {
			model.setName(caption.getName());
		}
		model.setTotal(SummaryScriptletSource.formatNum2String(caption.getTotal()));
		model.setRemark(CostItemUtil.getRemark(caption));
		return model;
	}

	/**
	 * Appends rows for a child tree into items in depth-first order and returns the updated
	 * listing counter. The counter is threaded through every recursive call, so within one
	 * top-level call listing numbers never restart below nested groups. A call starting at 0 that
	 * meets two listings returns 2.
	 */
	private int genListingDataModels(List<BaseItem> directChildren, List<GDTZGLDataModel> items, String preSno,
			String captionIndex, int listingCnt) {
		if (CollectionUtil.isEmpty(directChildren)) {
			return listingCnt;
		}
		for (int i = 0; i < directChildren.size(); i++) {
			BaseItem baseItem = directChildren.get(i);
			if (ReportFilterUtil.isAddItem(baseItem)) {
				GDTZGLDataModel model = new GDTZGLDataModel();
				if (baseItem instanceof GrpListing) {
					// A GrpListing produces no row of its own, since items.add is never called
					// here; it only supplies the WBS and display prefixes its children are
					// numbered under.
					model.setWBSCode(String.format("%s.%s", preSno, captionIndex));
					model.setDisCode(captionIndex);
				} else if (baseItem instanceof Caption) {
					Caption caption = (Caption) baseItem;
					model = createModelByCaption(caption);
					// Caption codes use the child's position i + 1 in the list, including skipped
					// siblings, so a caption in third position gets ".3" even when an earlier
					// sibling was filtered out.
					model.setWBSCode(String.format("%s.%d", preSno, i + 1));
					model.setDisCode(String.format("%s.%d", captionIndex, i + 1));
					items.add(model);
				} else if (baseItem instanceof Listing) {
					// Listing numbers come from the shared counter rather than the position, so
					// listings keep counting across sibling captions and groups.
					listingCnt++;
					Listing listing = (Listing) baseItem;
					model = createModelByListing(listing);
					model.setWBSCode(String.format("%s.%d", preSno, listingCnt));
					items.add(model);
				} else {
					continue;
				}

				// 分部和措施项目按计算子项递归，标题按直接子项递归
				if ((baseItem instanceof GrpListing || baseItem instanceof StepCost)) {
					// The descent uses the model's WBS and display codes, so nested rows extend
					// their parent's codes; the counter is reassigned from the return value so
					// later siblings continue the same count.
					CostItem cItem = (CostItem) baseItem;
					List<CostItem> children = CalcUtil.getItems(cItem, 1);
					listingCnt = genListingDataModels(CollectionUtil.castUp(children, BaseItem.class), items,
							model.getWBSCode(), model.getDisCode(), listingCnt);
				} else if (baseItem instanceof Caption) {
					Caption cap = (Caption) baseItem;
					listingCnt = genListingDataModels(cap.getDirectChildren(), items, model.getWBSCode(),
							model.getDisCode(), listingCnt);
				}

			}
		}
		return listingCnt;
	}

	/**
	 * Maps a listing's display code, feature, unit, formatted quantity, price, total and remark
	 * onto a row, with the optional tag prefix on the name. The caller sets the WBS code.
	 */
	private GDTZGLDataModel createModelByListing(Listing listing) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setDisCode(listing.getDispCode());
		if (SummaryScriptletSource.isReportTag() && !StringUtil.isEmpty(listing.getTagID())) {
			model.setName(listing.getTagID() + listing.getName());
		} else {
			model.setName(listing.getName());
		}
		model.setFeature(listing.getFeature());
		model.setUnit(listing.getCalcUnit());
		model.setQty(listing.getFormatQty());
		model.setPrice(SummaryScriptletSource.formatNum2String(listing.getPrice()));
		model.setTotal(SummaryScriptletSource.formatNum2String(listing.getTotal()));
		model.setRemark(CostItemUtil.getRemark(listing));
		return model;
	}

	/**
	 * Unlike the other section totals, this one is formatted with StringUtil.formatDoubleValue
	 * from the value produced by getUnitProjectFXQDHJ.
	 */
	private GDTZGLDataModel createItemByGrpTotal(UnitProject unitProject, String specSno) {
		GDTZGLDataModel model = new GDTZGLDataModel();
		model.setWBSCode(specSno);
		model.setDisCode("01");
		model.setName("分部分项清单合计");
		model.setTotal(StringUtil.formatDoubleValue(getUnitProjectFXQDHJ(unitProject)));
		return model;
	}

	/**
	 * 取单位工程造价汇总中FXHJ项的值，按FY.ZJHZ精度取整
	 * @param unitProject
	 * @return
	 */
	private double getUnitProjectFXQDHJ(UnitProject unitProject) {
		// The project is found through the root of the static PrintCons.costItem, not through
		// unitProject, so that static must be set to an item inside a Project tree before this
		// runs, or the casts fail.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		Double value = 0.0;
		int dec = 0;
		FlatSumCost sumCost = new FlatSumCost("ZJHZ");
		// The summary is rebuilt for this unit project, and its children are scanned for the first
		// FlatSumCostItem whose code is "FXHJ".
		sumCost.setCostItem(unitProject, true);
		List<BaseItem> children = sumCost.getChildren();
		for (BaseItem baseItem : children) {
			if (!(baseItem instanceof FlatSumCostItem)) {
				continue;
			}
			FlatSumCostItem flat = (FlatSumCostItem) baseItem;
			if ("FXHJ".equals(flat.getCode())) {
				value = flat.getValue();
				// The precision is read only when the matching item is found, so a missing "FXHJ"
				// item leaves value 0.0 with 0 decimals and returns 0.
				dec = projectParam.getPrecision("FY.ZJHZ");
				break;
			}
		}
		return FuncMath.roundFloatTo(value, dec);
	}

	@Override
	public Map<String, Object> getParamaters(Object data) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (data instanceof Project) {
			Project project = (Project) data;
			result.put("工程名称", project.getName());
		}
		return result;
	}
}
