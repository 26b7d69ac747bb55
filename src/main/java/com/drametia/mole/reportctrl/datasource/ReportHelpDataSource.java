package com.drametia.mole.reportctrl.datasource;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.Print.PrintCons.MATE_QTY_TYPE;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MateEquipUtil;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.GFCostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentFilterHelper;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.business.util.SortSnoUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.sumcost.FlatSumCost;
import com.drametia.atom.cost.extend.sumcost.FlatSumCostItem;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.help.CSSumDataSourceHelp;
import com.drametia.mole.reportctrl.model.CaptionListingReportModel;
import com.drametia.mole.reportctrl.model.CaptionListingReportModelHelper;
import com.drametia.mole.reportctrl.model.CaptionQuotaReportModel;
import com.drametia.mole.reportctrl.model.CaptionQuotaReportModelHelper;
import com.drametia.mole.reportctrl.model.MultyFormulaModel;
import com.drametia.mole.reportctrl.model.MultyFormulaModelNoCaptionQty;
import com.drametia.mole.reportctrl.model.SpecListingReportModel;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Apart from its two fields, the class keeps no state of its own. Its methods read, and sometimes
 * briefly change, static print settings and the active project, so the result of a call depends on
 * what those settings hold at that moment.
 */
public class ReportHelpDataSource {
	/**
	 * A material quantity counts as zero for printing when it is at or below this threshold. Every
	 * check is written as !(abs > MIN_QTY), so a NaN quantity is treated as zero, and a quantity
	 * of exactly 0.0001 is left out.
	 */
	private static double MIN_QTY = 0.0001;
	/**
	 * One shared helper, created once per instance. getMatePercentage, the ratio totals and the
	 * getProject* fee getters all use it.
	 */
	private MainMateNSBUtil zyclsbUtil = new MainMateNSBUtil();

	/**
	 * Builds the unit's summary rows from a fresh "ZJHZ" FlatSumCost bound to the unit. A null
	 * unit is the only case that returns null.
	 */
	public List<BaseItem> getUnitSumCostTab(UnitProject unitProject) {
		if (unitProject != null) {
			FlatSumCost sumCost = new FlatSumCost("ZJHZ");
			sumCost.setCostItem(unitProject);

			// 去除分部分项工程量清单计价合计
			List<BaseItem> items = sumCost.getChildrenExcludeFLBF();
			List<BaseItem> reportItems = new ArrayList<BaseItem>();
			for (BaseItem item : items) {
				FlatSumCostItem flatSumCostItem = (FlatSumCostItem) item;
				String name = flatSumCostItem.getName();
				// The loop stops at this row, which drops the row and every row after it. The
				// order returned by getChildrenExcludeFLBF therefore decides which rows are
				// reported.
				if ("费用汇总明细".equals(name)) {
					break;
				}

				// These two named rows are left out, but the scan carries on past them.
				if ("分部分项工程量清单计价合计".equals(name) || "总造价".equals(name)) {
					continue;
				}
				reportItems.add(flatSumCostItem);
			}

			return reportItems;
		}

		return null;
	}

	/**
	 * Returns a new list holding every child of the spec's "cs" step-cost tab, each cast to
	 * FlatSumCostItem. Nothing is filtered or sorted.
	 */
	public List<BaseItem> getUnitStepCostTab(SpecListing specListing) {
		if (specListing != null) {
			// Precondition: a non-null spec must expose a StepCost under "cs". There is no null or
			// type check before the cast.
			BaseItem stepcost = (BaseItem) specListing
					.getObjectByName("cs");
			List<BaseItem> items = ((StepCost) stepcost).getCostTab()
					.getChildren();

			List<BaseItem> reportItems = new ArrayList<BaseItem>();
			for (BaseItem item : items) {
				FlatSumCostItem flatSumCostItem = (FlatSumCostItem) item;
				reportItems.add(flatSumCostItem);
			}

			return reportItems;
		}

		return null;
	}

	/**
	 * 获取定额报告数据的Model
	 *
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<CaptionListingReportModel> getUnitListingRptDataModels(
			String type, UnitProject unitProject) {
		// Only SpecListing children that survive getFilterChildrenByItem are used. When none
		// survive, the method returns null rather than an empty list.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<CaptionListingReportModel> models = null;
		// For a unit-cost project, each spec's type item is expanded into its level items. For a
		// spec-cost project, each spec's type item becomes one top-level entry, prefixed with the
		// spec's running number.
		if (CostItemUtil.isUnitCost(unitProject)) {//单位工程造价时取Listing
			models = getGDCapListingModelsByUnitCost(type, unitProject,
					children);

		} else {
			models = getGDCapListingModelsBySpecCost(type, unitProject,
					children);
		}

		return models;
	}

	/**
	 * 获取单位工程下分部工程中的清单
	 *
	 * @param unitProject
	 * @return
	 */
	public List<Listing> getUnitPrjGrpListings(UnitProject unitProject) {
		// Walks three levels: spec, then group listing, then listing. A listing is kept only when
		// both its group and the listing itself pass isAddItem, so a filtered group hides all of
		// its listings.
		if (unitProject == null) {
			return null;
		}

		List<SpecListing> specListings = unitProject
				.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return null;
		}

		List<Listing> result = new ArrayList<Listing>();
		for (SpecListing specListing : specListings) {
			List<GrpListing> grpListings = specListing
					.getChildrenByClass(GrpListing.class);
			if (CollectionUtil.isEmpty(grpListings)) {
				continue;
			}

			for (GrpListing grpListing : grpListings) {
				if (!ReportFilterUtil.isAddItem(grpListing)) {
					continue;
				}

				List<Listing> listings = grpListing
						.getChildrenByClass(Listing.class);
				if (CollectionUtil.isEmpty(listings)) {
					continue;
				}

				for (Listing listing : listings) {
					if (!ReportFilterUtil.isAddItem(listing)) {
						continue;
					}

					result.add(listing);
				}
			}
		}

		// Once the unit has at least one spec, the result can be empty but is never null.
		return result;
	}

	/**
	 * 获取定额报告数据的Model
	 *
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<CaptionListingReportModel> getListingRptDataModels(String type,
			UnitProject unitProject) {
		// Same dispatch as getUnitListingRptDataModels, but through the GD generators. Those emit
		// only listing rows and build caption models just to work out codes.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<CaptionListingReportModel> models = null;
		if (CostItemUtil.isUnitCost(unitProject)) {// 单位工程造价时取Listing
			models = getGDListingModelsByUnitCost(type, unitProject, children);

		} else {
			models = getGDListingModelsBySpecCost(type, unitProject, children);
		}

		return models;
	}

	/**
	 * The running count starts from genListingCnt. Each spec's level items go to
	 * genGDListingRptDataModes with an empty prefix, so level-0 captions are numbered from their
	 * position in each spec's own list.
	 */
	public List<CaptionListingReportModel> getGDListingModelsByUnitCost(String type,
			UnitProject unitProject, List<SpecListing> children) {
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		int listingCnt = genListingCnt(type, unitProject);
		for (SpecListing specListing : children) {
			// 单位造价
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				// Level items come from CalcUtil.getItems with argument 0, the same call the other
				// unit-cost builders make.
				List<CostItem> items = CalcUtil.getItems(ci, 0);
				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				listingCnt = genGDListingRptDataModes(subItems, models, "", listingCnt);
			}
		}

		return models;
	}

	/**
	 * Same traversal as getGDListingModelsByUnitCost, except that the rows come from
	 * genListingRptDataModes. That generator also adds caption rows and applies the print-main
	 * rules.
	 */
	public List<CaptionListingReportModel> getGDCapListingModelsByUnitCost(String type,
			UnitProject unitProject, List<SpecListing> children) {
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		int listingCnt = genListingCnt(type, unitProject);
		for (SpecListing specListing : children) {
			// 单位造价
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				List<CostItem> items = CalcUtil.getItems(ci, 0);
				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				listingCnt = genListingRptDataModes(subItems, models, "", listingCnt);
			}
		}

		return models;
	}

	/**
	 * Each spec whose type item passes the filter is passed as a single item. Specs are given the
	 * prefix "1", "2", and so on, in the order they pass, so a filtered spec does not use up a
	 * number.
	 */
	public List<CaptionListingReportModel> getGDListingModelsBySpecCost(
			String type, UnitProject unitProject, List<SpecListing> children) {
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		int listingCnt = genListingCnt(type, unitProject);
		int specCount = 1;
		for (SpecListing specListing : children) {
			IScript object = specListing.getObjectByName(type);

			// 单位子项造价
			if (!(object instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				List<CostItem> items = CollectionUtil.asList(ci);
				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				// specCount advances only for specs that pass isAddItem. For example, specs A
				// (filtered), B and C give B the prefix "1" and C the prefix "2".
				String preCode = specCount + "";
				specCount++;
				listingCnt = genGDListingRptDataModes(subItems, models, preCode,listingCnt);
			}
		}

		return models;
	}
	/**
	 * Spec-cost counterpart of getGDListingModelsBySpecCost. It uses genListingRptDataModes, so
	 * caption rows and the print-main rules apply.
	 */
	public List<CaptionListingReportModel> getGDCapListingModelsBySpecCost(
			String type, UnitProject unitProject, List<SpecListing> children) {
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		int listingCnt = genListingCnt(type, unitProject);
		int specCount = 1;
		for (SpecListing specListing : children) {
			IScript object = specListing.getObjectByName(type);

			// 单位子项造价
			if (!(object instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				List<CostItem> items = CollectionUtil.asList(ci);
				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				String preCode = specCount + "";
				specCount++;
				listingCnt = genListingRptDataModes(subItems, models, preCode,listingCnt);
			}
		}

		return models;
	}
	/**
	 * For type "CS" (matched with StringUtil.sameStr), returns how many rows the unit's CS summary
	 * holds after zero-cost rows are filtered out. Any other type starts the count at 0.
	 */
	private int genListingCnt(String type,UnitProject unitProject) {
		if(StringUtil.sameStr("CS",type)) {
			List<BaseItem> items = unitProject.getUnitCostTabSumTabbyCodeFiltZeroCost(type);
			return items.size();
		}else {
			return 0;
		}
	}
	/**
	 * 获取报告数据的Model
	 *
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<SpecListingReportModel> getUnitChildrenLevelZero(String type,
			UnitProject unitProject) {
		// Returns null when the unit has no filtered SpecListing children.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<SpecListingReportModel> models = null;
		// 费用汇总只需获取子项的信息
		if (!CostItemUtil.isUnitCost(unitProject)) {
			models = new ArrayList<SpecListingReportModel>();

			for (SpecListing specListing : children) {
				models.add(new SpecListingReportModel(specListing));
			}

			return models;
		}

		models = new ArrayList<SpecListingReportModel>();
		// For a unit-cost unit, the method reports the Caption items found among each spec's level
		// items. Level items of any other type are dropped inside genChildrenByUnitCost.
		for (SpecListing specListing : children) {
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				continue;
			}

			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = CalcUtil.getItems(cItem, 0);
				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genChildrenByUnitCost(models, subItems);

			}
		}

		return models;
	}

	/**
	 * 获取报告数据的Model
	 *
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<SpecListingReportModel> getUnitListings(String type,
			UnitProject unitProject) {
		// The candidates here are the items found by class Listing under each type item.
		// genChildrenByUnitCost then keeps only the entries that are also Caption instances.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<SpecListingReportModel> models = null;
		// 费用汇总只需获取子项的信息
		if (!CostItemUtil.isUnitCost(unitProject)) {
			models = new ArrayList<SpecListingReportModel>();

			for (SpecListing specListing : children) {
				models.add(new SpecListingReportModel(specListing));
			}

			return models;
		}

		models = new ArrayList<SpecListingReportModel>();
		for (SpecListing specListing : children) {
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				continue;
			}

			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				// filterAndCastToType narrows the raw child items to CostItem, and castUp then
				// widens them to BaseItem, which is the element type genChildrenByUnitCost
				// expects.
				List<CostItem> items = TypeCastUtil
						.filterAndCastToType(
								cItem.getChildItemByClass(Listing.class),
								CostItem.class);
				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genChildrenByUnitCost(models, subItems);
			}
		}

		return models;
	}

	/**
	 * Appends a model for each Caption in children that passes isAddItem, ignoring every other
	 * item type. The models list is changed in place and nothing is returned.
	 */
	private void genChildrenByUnitCost(List<SpecListingReportModel> models,
			List<BaseItem> children) {
		if (CollectionUtil.isEmpty(children)) {
			return;
		}

		// 获取子项目造价信息
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Caption) {
				// 按条件过滤
				if(ReportFilterUtil.isAddItem(baseItem)){
					// 造价类别
					models.add(new SpecListingReportModel((CostItem) baseItem));
				}
			}
		}
	}

	/**
	 * 按照单位、工程和取费分别过滤打印Listing 过滤分部分项工程
	 *
	 * @param type
	 * @param model
	 * @return 返回null或者List<CaptionListingReportModel>
	 */
	public List<CaptionListingReportModel> getFilterGrpListingRptDataModels(
			String type, SpecListingReportModel model) {
		// Dispatches on the model's own cost item, not on the unit. Spec cost goes through
		// getCapListingModelsBySpecCost; anything else goes through getCapListingModelsByUnitCost,
		// which also accepts a Caption.
		List<CaptionListingReportModel> models = null;

		CostItem costItem = model.getCostItem();
		if (!CostItemUtil.isUnitCost(costItem)) {
			models = getCapListingModelsBySpecCost(type, costItem);

			return models;
		}

		models = getCapListingModelsByUnitCost(type, costItem);
		return models;
	}

	/**
	 * 分部分项工程量清单报告 过滤 分部工程
	 *
	 * @param type
	 *            造价类别信息
	 * @param subPrj
	 *            分包工程
	 * @return 返回null或者List<CaptionListingReportModel>
	 */
	public List<CaptionListingReportModel> getSubPrjGrpListingRptDataModels(
			String type, SubProject subPrj) {
		// Produces a flat list: one model per filtered listing in every group listing of the
		// sub-project. There are no codes and no caption rows. Group listings themselves are not
		// run through isAddItem.
		if (subPrj == null) {
			return null;
		}

		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		List<GrpListing> grpListings = subPrj
				.getChildrenByClass(GrpListing.class);
		for (GrpListing grpListing : grpListings) {
			List<Listing> listings = grpListing
					.getChildrenByClass(Listing.class);
			for (Listing listing : listings) {
				if (ReportFilterUtil.isAddItem(listing)) {
					models.add(CaptionListingReportModelHelper
							.createModelByListing(listing));
				}
			}
		}

		return models;
	}

	/**
	 * 人工、材料、机械使用汇总表 按照造价表打印主材
	 *
	 * @param type
	 * @param model
	 * @return
	 */
	public List<CaptionListingReportModel> getFilterZYGrpListingRptDataModels(
			String type, SpecListingReportModel model) {
		List<CaptionListingReportModel> models = null;

		CostItem costItem = model.getCostItem();
		// Saves the current REPORT_PRINT_MAIN flag, forces it to true while the rows are built,
		// then writes the saved value back. Any code that reads the flag during the build sees
		// true, and later reports see the original value.
		boolean oldPrintMain = GlobalParams.getParams().getBoolParam(
				"REPORT_PRINT_MAIN", false);
		GlobalParams.getParams().setBoolParam("REPORT_PRINT_MAIN",
				true);// 人工、材料、机械使用汇总表中的打印主材
		// 造价类别信息为分部分项工程量清单
		if (!CostItemUtil.isUnitCost(costItem)) {
			models = getCapListingModelsBySpecCost(type, costItem);
		} else {
			models = getCapListingModelsByUnitCost(type, costItem);
		}
		GlobalParams.getParams().setBoolParam("REPORT_PRINT_MAIN",
				oldPrintMain);

		return models;
	}

	/**
	 * 按单位、工程和取费分别过滤打印Listing（不按章节取清单）
	 *
	 * @param type
	 * @param model
	 * @return
	 */
	public List<CaptionListingReportModel> getListingRptDataModels(String type,
			SpecListingReportModel model) {
		// Same dispatch as getFilterGrpListingRptDataModels. The candidates, however, are items
		// found by class Listing, not a caption tree from CalcUtil.getItems.
		List<CaptionListingReportModel> models = null;

		CostItem costItem = model.getCostItem();
		// 造价类别信息为分部分项工程量清单
		if (!CostItemUtil.isUnitCost(costItem)) {
			models = getListingModelsBySpecCost(type, costItem);
			return models;
		}

		models = getListingModelsByUnitCost(type, costItem);
		return models;
	}

	/**
	 * 分部分项工程量清单报告
	 *
	 * @param type
	 * @param costItem
	 * @return
	 */
	private List<CaptionListingReportModel> getCapListingModelsBySpecCost(
			String type, CostItem costItem) {
		// Only a SpecListing owner yields rows; any other cost item returns an empty list. Level
		// items come from CalcUtil.getItems with argument 1, whereas the unit-cost path passes 0.
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		//造价类别信息为单位工程/专业工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = CalcUtil.getItems(cItem, 1);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				// Numbering starts fresh with an empty prefix and a count of 0. The count the
				// generator returns is not used.
				genListingRptDataModes(subItems, models, "",0);
			}
		}

		return models;
	}
	/**
	 * 分部分项工程量清单报告
	 *
	 * @param type
	 * @param costItem
	 * @return
	 */
	private List<CaptionListingReportModel> getListingModelsBySpecCost(
			String type, CostItem costItem) {
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		//造价类别信息为单位工程/专业工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = TypeCastUtil
						.filterAndCastToType(
								cItem.getChildItemByClass(Listing.class),
								CostItem.class);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genListingRptDataModes(subItems, models, "",0);
			}
		}

		return models;
	}

	/**
	 * 获取分部分项工程量清单
	 *
	 * @param type
	 * @param costItem
	 *            可为单位工程/专业工程 或者 分部分项工程
	 * @return List<CaptionListingReportModel>
	 */
	private List<CaptionListingReportModel> getCapListingModelsByUnitCost(
			String type, CostItem costItem) {
		// Accepts either a SpecListing, which is expanded from its type item, or a Caption, whose
		// direct children become the top level. Any other cost item type gives an empty list.
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		//造价类别信息为单位工程/专业工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = CalcUtil.getItems(cItem, 0);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genListingRptDataModes(subItems, models, "",0);
			}

			//造价类别信息为分部分项工程
		} else if (costItem instanceof Caption) {
			Caption cap = (Caption) costItem;

			if (ReportFilterUtil.isAddItem(costItem)) {
				// The Caption's own row is not emitted here. Only its direct children are, and
				// their codes restart from their positions in that list.
				genListingRptDataModes(cap.getDirectChildren(), models, "",0);
			}
		}

		return models;
	}

	/**
	 * 获取分部分项工程量清单
	 *
	 * @param type
	 * @param costItem
	 *            可为单位工程/专业工程 or 分部分项工程
	 * @return List<CaptionListingReportModel>
	 */
	private List<CaptionListingReportModel> getListingModelsByUnitCost(
			String type, CostItem costItem) {
		// Same shape as getCapListingModelsByUnitCost, but both branches feed items found by class
		// Listing instead of level items or direct children.
		List<CaptionListingReportModel> models = new ArrayList<CaptionListingReportModel>();
		//造价类别信息为单位工程/专业工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;

				List<CostItem> items = TypeCastUtil
						.filterAndCastToType(
								cItem.getChildItemByClass(Listing.class),
								CostItem.class);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genListingRptDataModes(subItems, models, "",0);
			}

			//造价类别信息为分部分项工程
		} else if (costItem instanceof Caption) {
			Caption cap = (Caption) costItem;

			if (ReportFilterUtil.isAddItem(costItem)) {
				// getCalcChildrenByClass(Listing.class) supplies the rows. For a Caption owner the
				// type argument is not read.
				genListingRptDataModes(cap.getCalcChildrenByClass(Listing.class), models,
						"",0);
			}
		}

		return models;
	}

	/**
	 * 补充定额子目分析表根据类别打印
	 *
	 * @param type
	 *            工程子项/单位工程/专业工程/分部分项工程的造价表名称
	 * @param model
	 *            单位工程信息
	 * @return 返回null或者List<CaptionQuotaReportModel>
	 */
	public List<CaptionQuotaReportModel> getFilterGrpQuotaRptDataModels(
			String type, SpecListingReportModel model) {
		// Builds quota rows for the model's cost item. Unit-cost items go to
		// getCaptionQuotaModelsByUnitCost; all others go to getCaptionQuotaModelsBySpecCost.
		CostItem costItem = model.getCostItem();

		if (CostItemUtil.isUnitCost(costItem)) {
			return getCaptionQuotaModelsByUnitCost(type, costItem);
		}

		return getCaptionQuotaModelsBySpecCost(type, costItem);
	}
	/**
	 * model
	 *
	 * @param type
	 * @param costItem
	 *            为单位工程/专业工程 or 分部分项工程
	 * @return List<CaptionQuotaReportModel>
	 */
	public List<CaptionQuotaReportModel> getCaptionQuotaModelsByUnitCost(String type,
			CostItem costItem) {
		// Builds quota rows from a SpecListing's type item or from a Caption. In both cases codes
		// restart under an empty prefix.
		List<CaptionQuotaReportModel> models = new ArrayList<CaptionQuotaReportModel>();
		//  单位工程/专业工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = CalcUtil.getItems(cItem, 0);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genQuotaRptDataModes(subItems, models, "",0);
			}

			//分部分项工程
		} else if (costItem instanceof Caption) {
			if (ReportFilterUtil.isAddItem(costItem)) {
				Caption cap = (Caption) costItem;
				//有下级分部时只取下级分部，否则取全部直接子项
				List<BaseItem> directChildren = cap.getDirectChildren();
				List<Caption> captions = CollectionUtil.castDown(directChildren, Caption.class);
				if(CollectionUtil.isEmpty(captions)){
					genQuotaRptDataModes(CollectionUtil.castDown(
							directChildren, BaseItem.class), models, "",0);
				}else{
					// A new list is needed because genQuotaRptDataModes takes a List<BaseItem>,
					// while captions is typed List<Caption>.
					List<BaseItem> subItems = new ArrayList<BaseItem>();
					subItems.addAll(captions);
					genQuotaRptDataModes(subItems, models, "",0);
				}
			}

		}

		return models;
	}

	/**
	 * quota model
	 *
	 * @param type
	 * @param costItem
	 *            为工程子项 or 专业工程/单位工程
	 * @return List<CaptionQuotaReportModel>
	 */
	public List<CaptionQuotaReportModel> getCaptionQuotaModelsBySpecCost(
			String type, CostItem costItem) {
		// Only a SpecListing owner produces rows, expanded with CalcUtil.getItems argument 1. A
		// Caption passed here returns an empty list.
		List<CaptionQuotaReportModel> models = new ArrayList<CaptionQuotaReportModel>();
		//造价类别 工程子项 /专业工程/单位工程
		if (costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				return models;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				CostItem cItem = (CostItem) object;
				List<CostItem> items = CalcUtil.getItems(cItem, 1);
				if (CollectionUtil.isEmpty(items)) {
					return models;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				genQuotaRptDataModes(subItems, models, "",0);
			}
		}

		return models;
	}

	/**
	 * Quota清单
	 *
	 * @param items
	 * @param models
	 * @param preCapCode
	 */
	private void genQuotaRptDataModes(List<BaseItem> items,
			List<CaptionQuotaReportModel> models, String preCapCode,int listingCnt) {
		// Codes use the item's index in items, counted before filtering, so a skipped item leaves
		// a gap. If items[0] is filtered out, a level-0 caption at index 1 still gets code "2".
		// The listingCnt passed to recursive calls is always 0.
		for (int i = 0; i < items.size(); ++i) {
			BaseItem baseItem = items.get(i);
			if(!ReportFilterUtil.isAddItem(baseItem)){
				continue;
			}
			// Group listings and step costs are skipped together with their whole subtree, so
			// quotas beneath them never reach the quota report.
			if(baseItem instanceof GrpListing || baseItem instanceof StepCost){
				continue;
			}
			if (baseItem instanceof Caption) {
				Caption cap = (Caption) baseItem;
				// When chapters are not filtered, a caption's row is added before its children's
				// rows, which keeps the list in tree order.
				if(!SummaryScriptletSource.isFilterChapter()){
					//生成quota模型
					CaptionQuotaReportModel model = CaptionQuotaReportModelHelper.createModelByCaption((Caption) baseItem);
					models.add(model);

					// A level-0 caption always gets its plain index code. A deeper caption gets
					// prefix.index, falling back to the plain index when the prefix is empty. For
					// example, prefix "2" with i = 0 gives "2.1".
					if (cap.getLevel() == 0) {
						model.setCode(Integer.toString(i + 1));
					} else {
						if (StringUtil.isStringEmptyOrNull(preCapCode)) {
							model.setCode(Integer.toString(i + 1));
						} else {
							model.setCode(String.format("%s.%d", preCapCode,
									(i + 1)));
						}
					}

					// The recursion uses the unbracketed code as its prefix. That is why brackets
					// are added only after it returns; adding them first would produce child codes
					// such as "[2].1".
					genQuotaRptDataModes(cap.getDirectChildren(), models, model.getCode(),0);

					if(SummaryScriptletSource.isChapterHasBracket()){
						model.setCode(new StringBuilder("[").append(model.getCode()).append("]").toString());
					}
				}else{
					//忽略章节
					genQuotaRptDataModes(cap.getDirectChildren(), models, "",0);
				}

			} else if (baseItem instanceof Listing) {// listing对象
				Listing listing = (Listing) baseItem;
				// Each listing contributes one row per quota child that passes isAddItem. The
				// listing itself gets no row and no code.
				List<Quota> quotas = listing.getChildrenByClass(Quota.class);
				for(Quota quota:quotas){
					//按条件过滤
					if(!ReportFilterUtil.isAddItem(quota)){
						continue;
					}
					CaptionQuotaReportModel model = CaptionQuotaReportModelHelper.createModelByQuota(quota);
					models.add(model);
				}
			}

		}
	}


	/**
	 * 生成清单模型
	 *
	 * @param items
	 * @param models
	 * @param preCapCode
	 */
	private int genGDListingRptDataModes(List<BaseItem> items,
										 List<CaptionListingReportModel> models, String preCapCode, int listingCnt) {
		// Only listing models are added to models. Group listing, step cost and caption models are
		// built only so their code can be passed down as a prefix. The count is handed through
		// every recursive call and returned to the caller.
		for (int i = 0; i < items.size(); ++i) {
			BaseItem baseItem = items.get(i);

			// 过滤条件
			if (!ReportFilterUtil.isAddItem(baseItem)){
				continue;
			}

			// Branch order decides which factory builds the model. An item that matches none of
			// the four types is skipped without a row.
			CaptionListingReportModel model = null;
			// 特殊处理（分步分项里的 分部工程和工料单价措施费预算）
			if (baseItem instanceof GrpListing) {
				model = CaptionListingReportModelHelper.createModelByGrpListing((GrpListing) baseItem);

			} else if (baseItem instanceof StepCost) {
				model = CaptionListingReportModelHelper.createModelByStepCost((StepCost) baseItem);

			} else if (baseItem instanceof Caption) {
				model = CaptionListingReportModelHelper.createModelByCaption((Caption) baseItem);

			} else if (baseItem instanceof Listing) {// listing对象
				model = CaptionListingReportModelHelper.createModelByListing((Listing) baseItem);

			} else {
				continue;
			}

			// The listing row is added before its sno is set at the end of the loop. Because the
			// stored object is the same one, the later setSno still appears in the list.
			if(baseItem instanceof Listing){
				models.add(model);
			}


			if ((baseItem instanceof GrpListing)
					|| (baseItem instanceof StepCost)) {
				// Group listings and step costs pass the caller's prefix through unchanged instead
				// of adding a level. With prefix "1", a non-level-0 child caption at index 0 is
				// coded "1.1", exactly as if it sat directly under the parent.
				model.setSno("");
				model.setCode(preCapCode);
				model.setDispCode(model.getCode());


				CostItem cItem = (CostItem) baseItem;
				List<CostItem> children = CalcUtil.getItems(cItem, 1);
				listingCnt = genGDListingRptDataModes(CollectionUtil.castUp(children,BaseItem.class), models, model.getCode(),listingCnt);

				// Only dispCode gets the brackets; code stays bare. The prefix already handed to
				// the children is therefore unaffected.
				if(SummaryScriptletSource.isChapterHasBracket()){
					model.setDispCode(new StringBuilder("[").append(model.getCode()).append("]").toString());
				}
			} else if (baseItem instanceof Caption) {
				model.setSno("");
				Caption cap = (Caption) baseItem;
				// Same numbering rule as the quota generator: level 0 gets i + 1, deeper levels
				// get prefix.(i + 1), and an empty prefix falls back to i + 1.
				if (cap.getLevel() == 0) {
					model.setCode(Integer.toString(i + 1));

				} else {
					if (StringUtil.isStringEmptyOrNull(preCapCode)) {
						model.setCode(Integer.toString(i + 1));

					} else {
						model.setCode(String.format("%s.%d", preCapCode,
								(i + 1)));
					}
				}

				// Brackets go into dispCode only, so that code keeps its bare form for use as the
				// children's prefix.
				if(SummaryScriptletSource.isChapterHasBracket()){
					model.setDispCode(new StringBuilder("[").append(model.getCode()).append("]").toString());
				}else{
					model.setDispCode(model.getCode());
				}

				listingCnt = genGDListingRptDataModes(cap.getDirectChildren(), models, model.getCode(),listingCnt);

			} else if (baseItem instanceof Listing) {
				// A listing row shows the listing's own display sequence number in place of a
				// computed code.
				model.setSno(((Listing) baseItem).getDispSNo());
			}
		}

		return listingCnt;
	}

	/**
	 * 生成清单模型
	 *
	 * @param items
	 * @param models
	 * @param preCapCode
	 */
	private int genListingRptDataModes(List<BaseItem> items,
			List<CaptionListingReportModel> models, String preCapCode,int listingCnt) {
		// Emits caption and listing rows in tree order under three SummaryScriptletSource
		// switches. Chapter filtering hides caption rows. Print-main keeps only main-control
		// listings and clears caption totals. Chapter brackets decorate display codes.
		for (int i = 0; i < items.size(); ++i) {
			BaseItem baseItem = items.get(i);
			// 过滤条件
			if (!ReportFilterUtil.isAddItem(baseItem)){
				continue;
			}
			CaptionListingReportModel model = null;
			// 特殊处理，分部工程、工料单价措施费预算项需单独取出其下的listing
			if (baseItem instanceof GrpListing) {
				model = CaptionListingReportModelHelper.createModelByGrpListing((GrpListing) baseItem);

			} else if (baseItem instanceof StepCost) {
				model = CaptionListingReportModelHelper.createModelByStepCost((StepCost) baseItem);

			} else if (baseItem instanceof Caption) {
				model = CaptionListingReportModelHelper.createModelByCaption((Caption) baseItem);

			} else if (baseItem instanceof Listing) {
				// listing对象
				model = CaptionListingReportModelHelper.createModelByListing((Listing) baseItem);
			}else{
				continue;
			}


			// A hidden caption is still numbered and still recursed into, so its descendants get
			// the same codes whether chapters are shown or not.
			if(baseItem instanceof Caption){
				// 忽略章节
				if(!SummaryScriptletSource.isFilterChapter()){
					models.add(model);
				}
				//清空父分部工程的综合单价
				if(SummaryScriptletSource.isPrintMain()){
					// With print-main on, the caption model's total is set to 0.0 whether or not
					// the row was added.
					model.setTotal(0.0);
				}

			}else if(baseItem instanceof Listing){
				// In print-main mode, only listings whose isMainCtrlItem is true are kept.
				// Otherwise every listing that passed the filter is kept.
				boolean mainCtrlItem = ((Listing) baseItem).isMainCtrlItem();
				//打印主材工程量清单
				if(SummaryScriptletSource.isPrintMain()){
					if(mainCtrlItem){
						models.add(model);
					}
				}else{
					models.add(model);
				}
			}

			if ((baseItem instanceof GrpListing)
					|| (baseItem instanceof StepCost)) {
				// As in the GD generator, the caller's prefix passes through unchanged, so
				// children number as if they sat directly under the parent.
				model.setSno("");
				model.setCode(preCapCode);
				model.setDispCode(model.getCode());

				CostItem cItem = (CostItem) baseItem;
				List<CostItem> children = CalcUtil.getItems(cItem, 1);
				listingCnt = genListingRptDataModes(CollectionUtil.castUp(children,
						BaseItem.class), models, model.getCode(),listingCnt);

				if(SummaryScriptletSource.isChapterHasBracket()){
					model.setDispCode(new StringBuilder("[").append(model.getCode()).append("]").toString());
				}
			} else if (baseItem instanceof Caption) {
				model.setSno("");
				Caption cap = (Caption) baseItem;
				if (cap.getLevel() == 0) {
					model.setCode(Integer.toString(i + 1));

				} else {
					if (StringUtil.isStringEmptyOrNull(preCapCode)) {
						model.setCode(Integer.toString(i + 1));

					} else {
						model.setCode(String.format("%s.%d", preCapCode,
								(i + 1)));
					}
				}

				if(SummaryScriptletSource.isChapterHasBracket()){
					model.setDispCode(new StringBuilder("[").append(model.getCode()).append("]").toString());
				}else{
					model.setDispCode(model.getCode());
				}

				List<BaseItem> directChildren = cap.getDirectChildren();

				listingCnt = genListingRptDataModes(directChildren, models, model.getCode(),listingCnt);

			} else if (baseItem instanceof Listing) {
				model.setSno(((Listing) baseItem).getDispSNo());
			}
		}

		return listingCnt;
	}

	/**
	 * 获取公式法报告数据的model
	 *
	 * @param type
	 * @param calcType
	 * @param unitProject
	 * @return List<MultyFormulaModel>
	 */
	public List<MultyFormulaModel> getUnitFormulaRptDataModels(
			String type, String calcType, UnitProject unitProject) {
		// Returns null when the unit is not rooted in a Project or has no filtered specs. A
		// calcType equal to "listing" puts genFormulRptDataModes into listing mode; any other
		// value, including null, selects quota-only mode.
		IBaseItem root = unitProject.getRoot();
		if (!(root instanceof Project)) {
			return null;
		}

		Project project = (Project) root;
		boolean isListingCalcType = ("listing".equals(calcType));
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<MultyFormulaModel> models = new ArrayList<MultyFormulaModel>();

		int listingSno = 1;
		int specIndex = 1;

		for (SpecListing specListing : children) {
			// 单位造价信息
			IScript object = specListing.getObjectByName(type);
			if (!(object instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) object;
			if (ReportFilterUtil.isAddItem(ci)) {
				List<CostItem> items = null;
				// For a spec-cost unit, each spec's type item is one top-level entry. For a
				// unit-cost unit, its level items are expanded.
				if (!CostItemUtil.isUnitCost(unitProject)) {
					items = CollectionUtil.createList(ci);

				} else {
					items = CalcUtil.getItems(ci, 0);
				}

				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items,
						BaseItem.class);
				// The prefix choice reads isUnitCost from the project, not from the unit as above.
				// Unit-cost projects use an empty prefix; others number specs "1", "2", and so on,
				// in the order the specs pass the filter.
				if (project.isUnitCost()) {
					// listingSno carries over from one spec to the next, so sequence numbers run
					// continuously across the whole unit.
					listingSno = genFormulRptDataModes(subItems, models, "",
							listingSno, isListingCalcType);

				} else {
					listingSno = genFormulRptDataModes(subItems, models, Integer
									.toString(specIndex++), listingSno,
							isListingCalcType);
				}
			}
		}

		return models;
	}

	/**
	 * 生成公式法报告模型model
	 *
	 * @param items
	 *            节点信息（可以是为分部分项工程、分步分项工程或listing）
	 * @param models
	 * @param preCapCode
	 *            前缀scode
	 * @param listingSno
	 *            序号值
	 * @param isListingCalcType
	 *            是否按照隶属listing计算
	 * @return int listingSno
	 */
	private int genFormulRptDataModes(List<BaseItem> items,
			List<MultyFormulaModel> models, String preCapCode, int listingSno,
			boolean isListingCalcType) {
		// Returns the next free sequence number. In listing mode, each listing's models are
		// numbered by listingSno, followed by its quotas numbered 1, 2, ... within that listing,
		// and listingSno advances once per listing. In quota-only mode, quotas are numbered
		// continuously: two listings with 2 and 3 passing quotas get 1..5, and the method returns
		// 6.
		for (int i = 0; i < items.size(); ++i) {
			BaseItem baseItem = items.get(i);

			MultyFormulaModel model = null;
			List<MultyFormulaModel> listingQuotaModels = null;
			// 特殊处理，分部分项工程量清单中提取分部分项工程、分步分项工程listing
			if (baseItem instanceof GrpListing) {
				if(!ReportFilterUtil.isAddItem(baseItem)){
					continue;
				}
				model = MultyFormulaModelNoCaptionQty.createModelByGrpListing((GrpListing) baseItem);

			} else if (baseItem instanceof StepCost) {
				if(!ReportFilterUtil.isAddItem(baseItem)){
					continue;
				}
				model = MultyFormulaModelNoCaptionQty.createModelByStepCost((StepCost) baseItem);

			} else if (baseItem instanceof Caption) {
				if(!ReportFilterUtil.isAddItem(baseItem)){
					continue;
				}
				model = MultyFormulaModelNoCaptionQty.createModelByCaption((Caption) baseItem);

			} else if (baseItem instanceof Listing) {
				Listing listing = (Listing) baseItem;
				if(!ReportFilterUtil.isAddItem(listing)){
					continue;
				}

				if (isListingCalcType) {
					listingQuotaModels = MultyFormulaModelNoCaptionQty.
							createModelsByListing(listing, listingSno);
					List<BaseItem> quotas = listing
							.getChildItemByClass(Quota.class);
					int quotaSno = 1;
					if (!CollectionUtil.isEmpty(quotas)) {
						for (BaseItem quotaItem : quotas) {
							Quota quota = (Quota) quotaItem;
							if(!ReportFilterUtil.isAddItem(quota)){
								continue;
							}

							List<MultyFormulaModel> quotaModels = MultyFormulaModelNoCaptionQty
									.createModelsByQuota(quota, quotaSno++);

							listingQuotaModels.addAll(quotaModels);
						}
					}

					// listingSno advances even when no quota passes, so every reported listing
					// uses up one number.
					listingSno++;

				} else {
					// 不输出清单行，定额按序号连续编号
					listingQuotaModels = new ArrayList<MultyFormulaModel>();
					List<BaseItem> quotas = listing
							.getChildItemByClass(Quota.class);
					if (!CollectionUtil.isEmpty(quotas)) {
						for (BaseItem quotaItem : quotas) {
							Quota quota = (Quota) quotaItem;
							if(!ReportFilterUtil.isAddItem(quota)){
								continue;
							}

							List<MultyFormulaModel> quotaModels = MultyFormulaModelNoCaptionQty
									.createModelsByQuota(quota, listingSno++);

							listingQuotaModels.addAll(quotaModels);
						}
					}
				}

			} else {
				continue;
			}


			// 按章节打印
			if((!SummaryScriptletSource.isFilterChapter()) && model!=null){
				models.add(model);
			}

			if(listingQuotaModels != null){
				models.addAll(listingQuotaModels);
			}

			// model is non-null in both blocks below, because only the group listing, step cost
			// and caption branches assign it.
			if (baseItem instanceof GrpListing
					|| baseItem instanceof StepCost) {
				model.setSno("");
				model.setCode(preCapCode);

				CostItem cItem = (CostItem) baseItem;
				List<CostItem> children = CalcUtil.getItems(cItem, 1);
				listingSno = genFormulRptDataModes(
						CollectionUtil.castUp(children, BaseItem.class), models,
						model.getCode(), listingSno, isListingCalcType);

				// Brackets are added after the recursion, so the children were given the plain
				// code as their prefix.
				if (SummaryScriptletSource.isChapterHasBracket()) {
					model.setCode(new StringBuilder("[").append(model.getCode())
							.append("]").toString());
				}

			} else if (baseItem instanceof Caption) {
				model.setSno("");
				Caption cap = (Caption) baseItem;
				if (cap.getLevel() == 0) {
					model.setCode(Integer.toString(i + 1));

				} else {
					if (StringUtil.isStringEmptyOrNull(preCapCode)) {
						model.setCode(Integer.toString(i + 1));

					} else {
						model.setCode(String.format("%s.%d", preCapCode,
								(i + 1)));
					}
				}

				listingSno = genFormulRptDataModes(cap.getDirectChildren(),
						models, model.getCode(), listingSno, isListingCalcType);

				// 章节是否带括号
				if (SummaryScriptletSource.isChapterHasBracket()) {
					model.setCode(new StringBuilder("[").append(model.getCode())
							.append("]").toString());
				}
			}
		}

		return listingSno;
	}

	/**
	 * 获取单位工程的措施项目汇总信息
	 *
	 * @param unitProject
	 * @return
	 */
	public List<StepCostTabSum> getUnitProjectStepCostTab(UnitProject unitProject) {
		// Returns the helper's step-cost summary list after sorting it with
		// ReportFilterUtil.sortItems. Returns null only for a null unit.
		if (unitProject == null) {
			return null;
		}

		CSSumDataSourceHelp dataSourceHelp = new CSSumDataSourceHelp(
				unitProject);
		List<StepCostTabSum> stepCostTabSums = dataSourceHelp.getItems();
		ReportFilterUtil.sortItems(CollectionUtil.castUp(stepCostTabSums,
				BaseItem.class));

		return stepCostTabSums;
	}

	/**
	 * 工料单价表按规费等的明细金额 CS统计
	 *
	 * @param specListing
	 * @return List<BaseItem>
	 */
	public List<BaseItem> getStepCostTab(SpecListing specListing) {
		// Wraps each FlatCalcCostItem under the spec's "cs" tab in a new CostTabSum, drops those
		// failing isAddItem, then sorts. Returns null for a null spec or an empty tab.
		if (specListing != null) {
			BaseItem stepcost = (BaseItem) specListing
					.getObjectByName("cs");
			List<BaseItem> items = ((StepCost) stepcost).getCostTab()
					.getChildren();
			if (CollectionUtil.isEmpty(items)) {
				return null;
			}

			List<BaseItem> reportItems = new ArrayList<BaseItem>();
			for (BaseItem csItem : items) {
				if (csItem instanceof FlatCalcCostItem) {
					reportItems.add(new CostTabSum((FlatCalcCostItem) csItem));
				}
			}

			// Iterator.remove lets entries be dropped during the scan without a
			// ConcurrentModificationException.
			for (Iterator<BaseItem> iterator = reportItems.iterator(); iterator
					.hasNext();) {
				BaseItem costTabSum = iterator.next();
				if (!ReportFilterUtil.isAddItem(costTabSum)) {
					iterator.remove();
				}
			}

			ReportFilterUtil.sortItems(reportItems);

			return reportItems;
		}

		return null;
	}

	/**
	 * 分部分项/单价措施总价构成表 应用范围（单位/总包/分包工程），费用汇总 汇总
	 *
	 * @param unit
	 * @return
	 */
	public List<BaseItem> getUnitFBJCostTabSum(UnitProject unit) {
		// Sorts the unit's FBJ summary by sequence number and returns the same list. No isAddItem
		// filtering is applied, unlike in getPrjFBJCostTabSum.
		List<BaseItem> items = unit.getUnitFBJCostTabSum();

		SortSnoUtil.sortSno(items);
		return items;
	}

	/**
	 * 分部分项/单价措施总价构成表 应用范围（项目-按单位包含），费用汇总 汇总
	 *
	 * @param project
	 *            项目，构成信息
	 * @return List<BaseItem>
	 */
	public List<BaseItem> getPrjFBJCostTabSum(Project project) {
		List<BaseItem> list = new ArrayList<BaseItem>();

		// 1.获取构成表信息
		FBJCostTabSum tabSum = new FBJCostTabSum(project, ExprFormatTypeCtrl
				.getInstance().getType());
		// genPrjItems runs before hasChildren and getChildren are read, so the project-level items
		// exist when they are inspected.
		tabSum.genPrjItems();

		if (tabSum.hasChildren()) {
			List<BaseItem> children = tabSum.getChildren();
			for (BaseItem baseItem : children) {
				// 按条件过滤
				if (ReportFilterUtil.isAddItem(baseItem)) {
					list.add(baseItem);
				}
			}
		}

		// 2.按序号排序
		if (CollectionUtil.isEmpty(list)) {
			return list;
		}

		SortSnoUtil.sortSno(list);
		return list;
	}

	/**
	 * 分部工程
	 *
	 * @param type
	 * @param specListing
	 * @return
	 */
	public List<BaseItem> getGrpListing(String type, SpecListing specListing) {
		// Returns the unfiltered children of the spec's type item. Returns null when the spec or
		// that item is missing.
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing.getObjectByName(type);
			if (item != null) {
				return item.getChildren();
			}
		}

		return null;
	}

	/**
	 * 分部工程
	 *
	 * @param type
	 * @param specListing
	 * @return
	 */
	public List<BaseItem> getFilterGrpListing(String type,
			SpecListing specListing) {
		// Filtered form of getGrpListing. Returns null when the spec, the type item or its
		// children list is missing, and a possibly empty list otherwise.
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing.getObjectByName(type);
			if (item != null) {
				List<BaseItem> items = item.getChildren();
				if (items == null) {
					return null;
				}

				List<BaseItem> list = new ArrayList<BaseItem>();
				for (BaseItem baseItem : items) {
					if (ReportFilterUtil.isAddItem(baseItem)) {
						list.add(baseItem);
					}
				}

				return list;
			}
		}

		return null;
	}

	/**
	 * 分部工程子项
	 *
	 * @param specListing
	 * @return
	 */
	public List<BaseItem> getFilterStepItems(SpecListing specListing) {
		// Returns Quota items anywhere under the spec's "CS" object that pass isAddItem.
		// Precondition: a non-null spec must have a "CS" object.
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing
					.getObjectByName("CS");
			List<BaseItem> items = item.getChildItemByClass(Quota.class);
			if (items == null) {
				return null;
			}

			List<BaseItem> list = new ArrayList<BaseItem>();
			for (BaseItem baseItem : items) {
				if (ReportFilterUtil.isAddItem(baseItem)) {
					list.add(baseItem);
				}
			}

			return list;
		}

		return null;
	}

	/**
	 * 分部工程子项
	 *
	 * @param specListing
	 * @return
	 */
	public List<BaseItem> getStepItems(SpecListing specListing) {
		// Unfiltered form of getFilterStepItems, with the same requirement that "CS" exists.
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing
					.getObjectByName("CS");
			return item.getChildItemByClass(Quota.class);
		}

		return null;
	}

	/**
	 * 工料单价总合计
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getStepCostListingTotal(SpecListing specListing) {
		// Returns null when the spec or its "CS" object is missing. The two audit variants below
		// return 0.0 in the same situation.
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing
					.getObjectByName("CS");
			StepCost stepCost = (StepCost) item;
			if (stepCost != null) {
			    return stepCost.getStepCostListingTotal();
			}
		}

		return null;
	}

	public Double getStepCostListingAuditTotal(SpecListing specListing) {
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing
					.getObjectByName("CS");
			StepCost stepCost = (StepCost) item;
			if (stepCost != null) {
				return stepCost.getStepCostAuditTotal();
			}
		}

		return 0.0;
	}

	public Double getStepCostListingAuditTotalDiff(SpecListing specListing) {
		if (specListing != null) {
			BaseItem item = (BaseItem) specListing
					.getObjectByName("CS");
			StepCost stepCost = (StepCost) item;
			if (stepCost != null) {
				return stepCost.getStepCostAuditTotalDiff();
			}
		}

		return 0.0;
	}

	/**
	 * 工料单价总合计
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getStepCostTotal(SpecListing specListing) {
		// Reads the "CSHJ" value by name instead of summing step costs as getStepCostTotalOne
		// does.
		if (specListing != null) {
			return specListing.getValueByName("CSHJ");
		}

		return null;
	}

	/**
	 * 工料单价总合计
	 *
	 * @param specListing
	 * @return 返回null或者Double
	 */
	public Double getStepCostTotalOne(SpecListing specListing) {
		// Sums getCostTab().getTotal() over the spec's StepCost children. null means there are no
		// step costs, not a zero total.
		if (specListing != null) {
			List<StepCost> stepCosts = specListing.getChildrenByClass(StepCost.class);
			Double csxm1 = 0.0;

			if (CollectionUtil.isEmpty(stepCosts)) {
				return null;
			}

			for (StepCost stepCost : stepCosts) {
				csxm1 += stepCost.getCostTab().getTotal();
			}

			return csxm1;
		}

		return null;
	}
	/**
	 * 单位工程措施合计的审核值，取不到造价汇总表时按层级汇总
	 * @param unitPrj
	 * @return
	 */
	public double getUnitPrjAuditStepTotal(UnitProject unitPrj){
		// Fallback order: the unit's "ZJHZ" table, then the first spec's table, then the
		// level-based audit total. The audited "CSHJ" value is used only when it has audit data;
		// otherwise the level-based audit total is returned.
		CostTab costTab = unitPrj.getCostTabByName("ZJHZ");
		if (costTab == null){
			List<SpecListing> specs = unitPrj.getChildrenByClass(SpecListing.class);

			if (!CollectionUtil.isEmpty(specs)) {
				// Only the first spec's table is consulted. Later specs are not summed, which
				// differs from getUnitPrjStepTotal.
				costTab = specs.get(0).getCostTabByCode("ZJHZ");
			}

			if(costTab == null){
				return unitPrj.getStepCostAuditTotalByLevel();
			}
		}
		IScript script = costTab.getObjectByName("CSHJ");
		if(script instanceof CalcCostItem){
			CalcCostItem calcItem = (CalcCostItem)script;
			BaseAudit audit = (BaseAudit)calcItem.getAudit();
			if(audit != null){
				return audit.getAuditTotal();
			}
		}
		return unitPrj.getStepCostAuditTotalByLevel();
	}

	/**
	 * 分部分项工程项总合计
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double specListingFBFXHJ(SpecListing specListing) {
		// Reads "HJ" from the spec's "FX" object. Returns null when the spec or the object is
		// missing.
		if (specListing != null) {
			IScript fb = specListing.getObjectByName("FX");
			if (fb != null) {
				return fb.getValueByName("HJ");
			}
		}

		return null;
	}

	/**
	 * 分部分项工程项总审核值
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getFBFXAuditTotal(SpecListing specListing) {
		// Gives the audit total only when "FX" is a GrpListing with a BaseAudit. Every other case
		// returns 0.0.
		if (specListing != null) {
			IScript fb = specListing.getObjectByName("FX");
			if (fb instanceof GrpListing) {
				IAudit audit = ((GrpListing) fb).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
		}

		return 0.0;
	}

	/**
	 * 分部分项工程项总审核结果
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getFBFXAuditTotalDiff(SpecListing specListing) {
		// A null spec, or an "FX" object that is not a GrpListing, yields 0.0.
		if (specListing != null) {
			IScript fb = specListing.getObjectByName("FX");
			if (fb instanceof GrpListing) {
				IAudit audit = ((GrpListing) fb).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff((GrpListing) fb);

				} else { // 无审核数据时取合计
					return ((GrpListing) fb).getTotal();
				}
			}
		}

		return 0.0;
	}

	/**
	 * 获取定额子目调整系数号
	 */
	public String getAdjustString(Quota quota) {
		// Returns "" unless the quota's adjustments are visible and its adjust-number string is
		// non-empty. Otherwise the result is PrintCons.Adjust followed by that string.
		String hsCode ="";
		if(quota.adjustVisible()){
			hsCode = quota.getAdjustNoString();
		}

		if (StringUtil.isStringEmptyOrNull(hsCode)) {
			return "";
		}

		return new StringBuilder(String.valueOf(PrintCons.Adjust)).append(
				quota.getAdjustNoString()).toString();
	}

	/**
	 * 取定额子目的列表调整系数表
	 *
	 * @param quota
	 * @return String
	 */
	public String getDispAdjust(Quota quota) {
		// Joins the quota's display adjust expressions with ";". A null quota yields "".
		if (quota == null) {
			return "";
		}

		List<String> adjExprList = quota.getDisplayAdjExprList();
		return StringUtil.join(adjExprList, ";");
	}

	/**
	 * 取定额子目的列表调整系数表
	 *
	 * @param quota
	 */
	public List<String> getListAdjust(Quota quota) {
		// Wraps the same joined string as getDispAdjust in a one-element list. A null quota yields
		// an empty list.
		if (quota == null) {
			return new ArrayList<String>();
		}

		List<String> adjExprList = quota.getDisplayAdjExprList();
		return CollectionUtil.createList(StringUtil.join(adjExprList, ";"));
	}

	/**
	 * 预算材料表 单位工程，返回项目下材料清单
	 *
	 * @param rcpType
	 *            材料类型
	 * @param unitProject
	 *            单位工程
	 */
	public Collection<Material> getUnitMaterialsList(String rcpType,
			UnitProject unitProject) {

		// Type "Z" widens to both "Z" and "CZ". Any other value is passed as a single-entry list;
		// getFilterMaterials reads a first entry of "ALL" as every type.
		List<String> rcpTypes = null;
		if ("Z".equals(rcpType)) {
			rcpTypes = CollectionUtil.createList(new String[] { "Z", "CZ" });
		} else {
			rcpTypes = CollectionUtil.createList(new String[] { rcpType });
		}
		// 2.获取项目人材机汇总表
		return getFilterMaterials(rcpTypes, unitProject);
	}

	/**
	 * 预算材料表 单位工程，返回项目下材料清单
	 *
	 * @param rcpType
	 *            材料类型
	 * @param unitProject
	 *            单位工程
	 */
	public Collection<Material> getUnitMaterialsWithoutSB(String rcpType,
														  UnitProject unitProject) {

		// Set form of the same "Z" widening, routed through getFilterMaterialsWithoutSB.
		Set<String> rcjTypes = null;
		if ("Z".equals(rcpType)) {
			rcjTypes = CollectionUtil.createSet(new String[]{"Z", "CZ"});
		} else {
			rcjTypes = CollectionUtil.createSet(new String[]{rcpType});
		}

		// 2.获取项目人材机汇总表
		return getFilterMaterialsWithoutSB(rcjTypes, unitProject);
	}

	/**
	 * 公式法专家报告 取材料表
	 *
	 * @param unitProject
	 */
	public Collection<Material> getUnitMaterialsListExpert(UnitProject unitProject) {
		// Fixed six-type selection, with quantities and scope resolved by getFilterMaterials.
		List<String> rcpTypes = CollectionUtil.createList(new String[] { "R",
				"C", "J", "CB", "CS", "G" });
		// 2.获取项目人材机汇总表
		return getFilterMaterials(rcpTypes, unitProject);
	}

	/**
	 * 获取项目的设备汇总表清单
	 *
	 * @param unitProject
	 * @return
	 */
	public Collection<EquipModel> getSBEquipmentsList(UnitProject unitProject) {
		// Single mode delegates to getSBEquipsForSingle with no provider filter. Otherwise, both
		// the equipment source and the owner passed to EquipModel.from switch to the selected spec
		// when printing by level with a spec selected; in all other cases the whole unit is used.
		// Models with a zero price are dropped.
		List<Equipment> allEquipments = null;
		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			return getSBEquipsForSingle(unitProject, null);
		}

		CostItem cOwner = unitProject;
		// The root is cast to Project, so the unit must sit under a Project.
		Project project = (Project)unitProject.getRoot();

		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			allEquipments = getSBEquipsInSpecListing((SpecListing)PrintCons.costItem);
			cOwner = (CostItem)PrintCons.costItem;
		}else {
			allEquipments = getSBEquipsAboveSpecListing(unitProject);
		}

		List<EquipModel> models = new ArrayList<EquipModel>();
		for (Equipment equipment : allEquipments) {
			EquipModel model = EquipModel.from(equipment, cOwner);
			if (ReportFilterUtil.isEquipPriceNotZero(model)) {
				models.add(model);
			}
		}

		return models;
	}

	/**
	 * 获取项目的设备审核汇总表清单
	 *
	 * @param unitProject
	 * @return
	 */
	public Collection<EquipModel> getAuditSBEquipmentsList(String isInAuditingStr,UnitProject unitProject) {
		// Each kept row first gets its totals and audit difference from setSBAuditHJ.
		// reSetQtyHJByIsAddToTotal then zeroes the sides excluded from the totals and recomputes
		// the difference, so that call has to run last.
		List<EquipModel> models = new ArrayList<EquipModel>();
		List<Equipment> allEquipments = null;
		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			List<EquipModel> sbEquipsForSingle = getAuditSBEquipsForSingle(unitProject, null);
			models.clear();
			for (EquipModel equipModel : sbEquipsForSingle) {
				if (ReportFilterUtil.isAuditEquipQtyNotZero(equipModel)) {
					setSBAuditHJ(equipModel);
					models.add(equipModel);
				}
			}
			reSetQtyHJByIsAddToTotal(models);
			return models;
		}

		// The equipment source depends only on whether a spec is selected.
		// getAuditEquipsInSpecListing then checks print-as-level itself and falls back to the
		// whole unit.
		if (PrintCons.costItem instanceof SpecListing) {// 按子项打印
			allEquipments = getAuditEquipsInSpecListing(unitProject);
		}else {
			allEquipments = getAuditEquipsAboveSpecListing(unitProject);
		}


		Project project = (Project)unitProject.getRoot();
		// Quantities are read for the unit, except when printing by level with a spec selected, in
		// which case the spec's id is used.
		long filterId = unitProject.getId();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项过滤
			filterId = ((CostItem)PrintCons.costItem).getId();
		}
		for (Equipment equipment : allEquipments) {
			EquipModel model = EquipModel.from(equipment, filterId);
			// Equipment that MateEquipUtil reports as not SB type is shown with code "-".
			// setSBAuditHJ reads that code later.
			if(MateEquipUtil.isNotSBTypeEquipment(equipment)){
				model.setCode("-");
			}
			// Rows on this path need both a non-zero audit quantity and a non-zero price. The
			// single path above checks only the audit quantity, because collectAuditEquipments has
			// already checked the price.
			if (ReportFilterUtil.isAuditEquipQtyNotZero(model)&&ReportFilterUtil.isEquipPriceNotZero(model)) {
				setSBAuditHJ(model);
				models.add(model);
			}
		}
		reSetQtyHJByIsAddToTotal(models);
		return models;
	}

	/**
	 * 非合价项的工程量及合价置为0，并重新计算审减合计
	 * @param models
	 */
	private void reSetQtyHJByIsAddToTotal(List<EquipModel> models) {
		// For example, a row with total 500 whose audit side is excluded ends with audit total 0
		// and difference 500. A row excluded on both sides ends at 0.
		for (EquipModel equipModel : models) {
			//不计入合计的项清零
			if(!equipModel.isNeedsAddToTotal()){
				equipModel.setQty(0.0);
				equipModel.setTotalPrice(0.0);
			}

			if(!equipModel.isAuditNeedsAddToTotal()){
				equipModel.setAuditAllQty(0.0);
				equipModel.setAuditTotalPrice(0.0);
			}
			equipModel.setAuditDiff(FuncMath.roundFloatTo(equipModel.getTotalPrice()-equipModel.getAuditTotalPrice(), -2));
		}
	}

	private void setSBAuditHJ(EquipModel equipModel) {
		// The total is allPrice × qty and the audit total is auditPrice × auditAllQty, both
		// computed with getDoubleMultiplyWith2Number. The difference is total minus audit total,
		// passed through roundFloatTo. Code "-" must already have been set by the caller for the
		// zero-quantity rule to apply.
		double qty = equipModel.getQty();

		//当为租赁设备时，合价为0
		if("-".equals(equipModel.getCode()) && equipModel.isMateEquip()){
			// Both the local qty and the model are zeroed, so the total computed below is 0.
			qty = 0.0;
			equipModel.setQty(0.0);
		}

		//合价
		double totalPrice = SummaryScriptletSource.getDoubleMultiplyWith2Number(equipModel.getAllPrice(), qty);
		equipModel.setTotalPrice(totalPrice);

		//审核价格
		double auditTotalPrice = SummaryScriptletSource.getDoubleMultiplyWith2Number(equipModel.getAuditPrice(), equipModel.getAuditAllQty());
		equipModel.setAuditTotalPrice(auditTotalPrice);

		//审减合计=合计-审核合计
		equipModel.setAuditDiff(FuncMath.roundFloatTo(totalPrice-auditTotalPrice, -2));
	}

	/**
	 * 设备清单（供应方为PARTY_A、PARTY_C）
	 */
	public Collection<EquipModel> getJGSBEquipmentsList(UnitProject unitProject) {
		// Same flow as getSBEquipmentsList, plus a provider check against PARTY_A and PARTY_C. The
		// same set is also passed to the single-mode path.
		List<Equipment> allEquipments = null;

		Set<MateProvider> mtProviderSet = CollectionUtil.createSet(MateProvider.PARTY_A,
				MateProvider.PARTY_C);

		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			return getSBEquipsForSingle(unitProject,mtProviderSet);
		}

		CostItem cOwner = unitProject;
		Project project = (Project)unitProject.getRoot();


		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			allEquipments = getSBEquipsInSpecListing((SpecListing)PrintCons.costItem);
			cOwner = (CostItem)PrintCons.costItem;
		}else {
			allEquipments = getSBEquipsAboveSpecListing(unitProject);
		}


		List<EquipModel> models = new ArrayList<EquipModel>();
		for (Equipment equipment : allEquipments) {
			EquipModel model = EquipModel.from(equipment, cOwner);
			if ((ReportFilterUtil.isEquipPriceNotZero(model))
					&& mtProviderSet.contains(model.getMateProvider())){
				models.add(model);
			}

		}

		return models;
	}

	/**
	 * 设备清单（供应方为PARTY_B、PARTY_C、PARTY_D）
	 */
	public Collection<EquipModel> getYGSBEquipmentsList(UnitProject unitProject) {
		// Same flow with providers PARTY_B, PARTY_C and PARTY_D. PARTY_C rows therefore appear in
		// both this list and getJGSBEquipmentsList.
		List<Equipment> allEquipments = null;
		Set<MateProvider> mtProviderSet = CollectionUtil.createSet(MateProvider.PARTY_B,
				MateProvider.PARTY_C,MateProvider.PARTY_D);

		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			return getSBEquipsForSingle(unitProject,mtProviderSet);
		}


		CostItem cOwner = unitProject;
		Project project = (Project)unitProject.getRoot();


		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			allEquipments = getSBEquipsInSpecListing((SpecListing)PrintCons.costItem);
			cOwner = (CostItem)PrintCons.costItem;
		}else {
			allEquipments = getSBEquipsAboveSpecListing(unitProject);
		}

		List<EquipModel> models = new ArrayList<EquipModel>();
		for (Equipment equipment : allEquipments) {
			EquipModel model = EquipModel.from(equipment, cOwner);
			if ((ReportFilterUtil.isEquipPriceNotZero(model))
					&& mtProviderSet.contains(model.getMateProvider())) {
				models.add(model);
			}
		}

		return models;
	}

	/**
	 * 设备清单（供应方为PARTY_B、PARTY_D）
	 */
	public Collection<EquipModel> getYGSBWithoutJGFBREquipmentsList(UnitProject unitProject) {
		// Same flow with providers PARTY_B and PARTY_D only.
		List<Equipment> allEquipments = null;
		Set<MateProvider> mtProviderSet = CollectionUtil.createSet(MateProvider.PARTY_B,
				MateProvider.PARTY_D);

		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			return getSBEquipsForSingle(unitProject,mtProviderSet);
		}


		CostItem cOwner = unitProject;
		Project project = (Project)unitProject.getRoot();


		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			allEquipments = getSBEquipsInSpecListing((SpecListing)PrintCons.costItem);
			cOwner = (CostItem)PrintCons.costItem;
		}else {
			allEquipments = getSBEquipsAboveSpecListing(unitProject);
		}

		List<EquipModel> models = new ArrayList<EquipModel>();
		for (Equipment equipment : allEquipments) {
			EquipModel model = EquipModel.from(equipment, cOwner);
			if ((ReportFilterUtil.isEquipPriceNotZero(model))
					&& mtProviderSet.contains(model.getMateProvider())) {
				models.add(model);
			}
		}
		return models;
	}

	/**
	 * 单板方式获取项目的设备汇总表清单
	 *
	 * @param unitProject
	 * @return
	 */
	private List<EquipModel> getSBEquipsForSingle(UnitProject unitProject, Set<MateProvider> mateProviderSet) {
		// Uses the active project's equipment list and id rather than the unit's. The unit only
		// serves as a guard: the method returns an empty list when the unit has no CostItem
		// children. Quantities are read for the active project, or for the selected Project when
		// printing by level.
		Project activeProject = ProjectHelperManager.getInstance()
				.getActiveProject();
		EquipmentList equipmentList = activeProject.getEquipmentList();
		List<CostItem> children = TypeCastUtil.filterAndCastToType(
				unitProject.getChildren(), CostItem.class);
		List<EquipModel> equipModels = new ArrayList<EquipModel>();
		if (CollectionUtil.isEmpty(children)) {
			return equipModels;
		}

		CostItem filterItem = activeProject; // 项目
		long filterID = filterItem.getId();
		if (activeProject.isPrintAsLevel() && PrintCons.costItem instanceof Project) {
			filterID = ((CostItem) PrintCons.costItem).getId();
		}

		// 1.获取组成设备
		collectCalcEquipments(filterID,
				filterMateEquipment(equipmentList, filterItem), equipModels,mateProviderSet);
		// 2.手动添加设备
		if (!activeProject.is16Or17CostQuota()) {
			// Composed equipment visible at project level is collected first, then user-added
			// equipment, each keeping its own order. User equipment is skipped entirely when
			// is16Or17CostQuota() is true.
			collectCalcEquipments(filterID, equipmentList.getUserEquipments(),
					equipModels,mateProviderSet);
		}

		return equipModels;
	}

	/**
	 * 单板方式获取项目的设备审核汇总表清单
	 *
	 * @param unitProject
	 * @return
	 */
	private List<EquipModel> getAuditSBEquipsForSingle(UnitProject unitProject,
			MateProvider mateProvider) {
		// Audit mirror of getSBEquipsForSingle, taking a single optional provider; null means any
		// provider.
		Project activeProject = ProjectHelperManager.getInstance()
				.getActiveProject();
		EquipmentList equipmentList = activeProject.getEquipmentList();
		List<CostItem> children = TypeCastUtil.filterAndCastToType(
				unitProject.getChildren(), CostItem.class);
		List<EquipModel> equipModels = new ArrayList<EquipModel>();
		if (CollectionUtil.isEmpty(children)) {
			return equipModels;
		}
		CostItem filterItem = activeProject; // 项目
		long filterID = filterItem.getId();
		if (activeProject.isPrintAsLevel() && PrintCons.costItem instanceof Project) {
			filterID = ((CostItem) PrintCons.costItem).getId();
		}

		// 1.获取组成设备
		collectAuditEquipments(filterID,
				filterMateEquipment(equipmentList, filterItem), equipModels,mateProvider);
		// 2.手动添加设备
		if (!activeProject.is16Or17CostQuota()) {
			collectAuditEquipments(filterID, equipmentList.getUserEquipments(),
					equipModels,mateProvider);
		}

		return equipModels;
	}

	/**
	 * 过滤可显示的组成设备
	 *
	 * @param equipmentList
	 * @return
	 */
	private List<MateEquipment> filterMateEquipment(
			EquipmentList equipmentList,CostItem costItem) {
		// Keeps the composed equipment that EquipmentFilterHelper.canShow allows for the given
		// cost item, preserving list order.
		List<MateEquipment> result = new ArrayList<MateEquipment>();

		List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
		for (MateEquipment mateEquipment : mateEquipments) {
			if (EquipmentFilterHelper.canShow(mateEquipment, costItem)) {
				result.add(mateEquipment);
			}
		}

		return result;
	}

	/**
	 * @param filterId
	 * @param fromList
	 * @param equipModels
	 */
	private void collectAuditEquipments(long filterId,
			List<? extends Equipment> fromList, List<EquipModel> equipModels,MateProvider mateProvider) {
		// An item is skipped only when it is excluded from the calculated total and also from the
		// audit total, or has no audit at all. Rows where both quantities are within 1.0E-7 of
		// zero are skipped as well.
		Map<Equipment, EquipModel> map = new HashMap<Equipment, EquipModel>();
		for (Equipment equipment : fromList) {
			// 按条件过滤
			if (!equipment.isNeedsAddToTotal() && isAuditDonotNeedAddToTotal(equipment)) {
				continue;
			}

			double qty = equipment.getQty(filterId);
			double auditQty = 0;
			EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
			if (equipmentAudit != null) {
				auditQty = equipmentAudit.getAuditAllQty(filterId);
			}
			if (Math.abs(qty) <= 1.0E-7 && Math.abs(auditQty) <= 1.0E-7) {
				continue;
			}
			// A repeat of the same equipment key adds its quantities to the first kept model
			// instead of creating a new row. If the first occurrence was rejected by the price or
			// provider check, a later occurrence is evaluated again as if it were new.
			EquipModel findModel = map.get(equipment);
			if (findModel != null) {
				findModel.setQty(findModel.getQty() + qty);
				findModel.setAuditAllQty(findModel.getAuditAllQty() + auditQty);

				continue;
			}

			EquipModel model = EquipModel.from(equipment, filterId);
			if(MateEquipUtil.isNotSBTypeEquipment(equipment)){
				model.setCode("-");
			}
			// 过滤条件
			if ((ReportFilterUtil.isEquipPriceNotZero(model))
					&&(mateProvider==null
							|| mateProvider.equals(model.getMateProvider()))){
				map.put(equipment, model);
			}
		}

		if (map.isEmpty()) {
			return;
		}

		// 1.排序输出
		for (Equipment equipment : fromList) {
			EquipModel equipModel = map.remove(equipment);
			if (equipModel == null) {
				continue;
			}

			equipModels.add(equipModel);
		}
	}

	/**
	 * @param filterID
	 * @param fromList
	 * @param equipModels
	 */
	private void collectCalcEquipments(long filterID,
			List<? extends Equipment> fromList, List<EquipModel> equipModels,
			Set<MateProvider> mateProviderSet) {
		// Calculated-only counterpart of collectAuditEquipments. It skips equipment excluded from
		// totals and any quantity within 1.0E-7 of zero, merges repeats by map key, and accepts a
		// provider set in which null means all providers.
		Map<Equipment, EquipModel> map = new HashMap<Equipment, EquipModel>();
		for (Equipment equipment : fromList) {
			// 按条件过滤
			if (!equipment.isNeedsAddToTotal()) {
				continue;
			}

			double qty = equipment.getQty(filterID);
			if (Math.abs(qty) <= 1.0E-7) {
				continue;
			}
			// Only the quantity is accumulated. Price and the other fields stay as taken from the
			// first accepted occurrence.
			EquipModel findModel = map.get(equipment);
			if (findModel != null) {
				findModel.setQty(findModel.getQty() + qty);
				continue;
			}

			EquipModel model = EquipModel.from(equipment, filterID);
			// 过滤条件
			if ((ReportFilterUtil.isEquipPriceNotZero(model)) &&
					(mateProviderSet == null
							|| mateProviderSet.contains(model.getMateProvider()))){
				map.put(equipment, model);
			}
		}

		if (map.isEmpty()) {
			return;
		}

		// 1.排序输出
		for (Equipment equipment : fromList) {
			// Same ordering pass as in collectAuditEquipments: first-occurrence order, each
			// equipment emitted once.
			EquipModel equipModel = map.remove(equipment);
			if (equipModel == null) {
				continue;
			}

			equipModels.add(equipModel);
		}
	}

	/**
	 * 无审核数据或审核项不计入审核合计时返回true
	 */
	private boolean isAuditDonotNeedAddToTotal(Equipment equipment) {
		EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
		if (equipmentAudit == null) {// 未添加过审核数据的项
			return true;
		}

		return !equipmentAudit.isNeedAddToAuditTotal();
	}

	/**
	 * @return 获取子项下所有设备
	 */
	private List<Equipment> getSBEquipsInSpecListing(SpecListing spec) {
		// The equipment list always comes from the root project. Only the cost item passed to
		// getAllEquipmentsByCostQuota narrows it.
		Project project = (Project)spec.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		return equipmentList.getAllEquipmentsByCostQuota(spec);
	}

	/**
	 * @return 获取单位工程下的所有设备
	 */
	private List<Equipment> getSBEquipsAboveSpecListing(UnitProject up) {
		Project project = (Project)up.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		return equipmentList.getAllEquipmentsByCostQuota(up);
	}

	private List<Equipment> getAuditEquipsInSpecListing(UnitProject unitProject) {
		// Precondition: PrintCons.costItem is a SpecListing. The cast happens before
		// print-as-level is checked.
		SpecListing currentSelectItem = (SpecListing)PrintCons.costItem;

		Project project = (Project)unitProject.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		if (project.isPrintAsLevel()) {	//按子项打印
			return equipmentList.getAllAuditEquipments(currentSelectItem);
		}else {		//打印单位工程
			return equipmentList.getAllAuditEquipments(unitProject);
		}
	}
	private List<Equipment> getAuditEquipsAboveSpecListing(UnitProject unitProject) {
		Project project = (Project)unitProject.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		return equipmentList.getAllAuditEquipments(unitProject);
	}

	/**
	 * 按材料分组打印材料表 返回null或者List<Material>
	 */
	public Collection<Material> getMaterialGroupList(UnitProject unitProject) {
		// The group is looked up by the global PrintCons.materialGroupName. A material is kept
		// when its quantity for the filter item exceeds MIN_QTY, it passes isAddItem, and the
		// group contains it. Returns null when the material list has no children list.
		String materialGroupName = PrintCons.materialGroupName;
		Project project = (Project) unitProject.getRoot();

		MaterialGroup materialGroup = project.getMaterialGroupManager()
				.getMaterialGroup(materialGroupName);

		// The filter item is the selected spec only when printing by level. Otherwise it is the
		// unit.
		CostItem costItem = unitProject;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			costItem = (CostItem)PrintCons.costItem;
		}
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {

			Material material = (Material) baseItem;
			if (!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)) {
				continue;
			}
			// 按条件过滤
			if (!ReportFilterUtil.isAddItem(material)) {
				continue;
			}

			if (materialGroup.isGroupMaterial(material)) {
				result.add(material);
			}
		}
		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 按单位工程打印材料（不含甲供材、主材、设备）
	 *
	 * @param unitProject
	 *            单位工程或分包/总包工程
	 */
	public Collection<Material> getUnitMaterialsListWithoutZCSBJG(UnitProject unitProject) {

		// Fixed five-type selection. PARTY_A materials are removed by the helper.
		List<String> rcpTypes = null;
		rcpTypes = CollectionUtil.createList(new String[] { "R", "C", "J",
				"CB", "CS" });

		// 2.获取项目人材机汇总表
		return getFilterMaterialsWithoutZCSBJG(rcpTypes, unitProject);
	}

	/**
	 * 提取指定类别的材料（不含甲供材） 按子项打印专业工程
	 *
	 * @param rcpTypes
	 * @param costItem
	 * @return 材料集合
	 */
	private Collection<Material> getFilterMaterialsWithoutZCSBJG(List<String> rcpTypes,
			CostItem costItem) {

		// In single mode, the active project replaces the root, and the filter item becomes that
		// project or, when printing by level, any selected cost item. Outside single mode, only a
		// selected spec overrides the argument.
		Project project = (Project) costItem.getRoot();

		CostItem filterItem = costItem;
		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			project = ProjectHelperManager.getInstance().getActiveProject();
			filterItem = project;
			if (project.isPrintAsLevel() && PrintCons.costItem instanceof CostItem) {
				filterItem = (CostItem)PrintCons.costItem;
			}

		} else if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			filterItem = (CostItem)PrintCons.costItem;
		}


		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		List<Material> result = new ArrayList<Material>();
		long id = filterItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)) {
				continue;
			}

			// 按条件过滤
			if (!ReportFilterUtil.isAddItem(material)) {
				continue;
			}

			// PARTY_A materials are always left out here, whatever their type.
			if (material.getMateProv().equals(MateProvider.PARTY_A)) {
				continue;
			}

			// 为ALL时说明全部提取
			if ("ALL".equals(rcpTypes.get(0))) {
				// Only the first element is compared with "ALL". Otherwise the material's RCJ type
				// must be in rcpTypes.
				result.add(material);

			} else if (rcpTypes.contains(material.getRCJType())) {
				result.add(material);
			}
		}
		// Sorting uses the original cost item argument, not the filter item chosen above.
		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 打印甲供材料
	 *
	 * @param unitProject
	 *            单位工程或分包/总包工程
	 */
	public Collection<Material> getUnitMaterialsListPARTY_A(UnitProject unitProject) {
		// Keeps PARTY_A materials whose quantity for the filter item exceeds MIN_QTY. Unlike the
		// other material builders, no isAddItem check is applied.
		CostItem costItem = unitProject;
		Project project = (Project) costItem.getRoot();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			costItem = (CostItem) PrintCons.costItem;
		}
		if (project == null) {
			return null;
		}
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)) {
				continue;
			}

			// 按条件过滤
			if (material.getMateProv().equals(MateProvider.PARTY_A)) {
				result.add(material);
			}
		}
		sortMaterial(result, costItem);

		return result;
	}

	/**
	 * 按材料供应方提取材料
	 *
	 * @param unitProject
	 *            单位工程或分包/总包工程
	 * @param mpSet
	 *            供应方
	 */
	private Collection<Material> getUnitMaterialsListByMProvider(UnitProject unitProject,
			HashSet<MateProvider> mpSet) {
		// 按照单板设备处理
		if (SummaryScriptletSource.isSingle()) {
			// Single mode is delegated entirely to getUnitMaterialsForSingle.
			return getUnitMaterialsForSingle(unitProject,mpSet);
		}

		// Outside single mode, a material must pass canMaterialPrint for the filter item and have
		// a provider in mpSet. An empty material list yields an immutable empty list.
		CostItem costItem = unitProject;
		Project project = (Project) costItem.getRoot();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			costItem = (CostItem) PrintCons.costItem;
		}
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(list)) {
			return Collections.emptyList();
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!canMaterialPrint(material, id)) {
				continue;
			}

			// 按条件过滤
			if (mpSet.contains(material.getMateProv())) {
				result.add(material);
			}
		}
		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 甲供材料（不含设备）
	 *
	 * @param unitProject
	 * @return
	 */
	public Collection<Material> getUnitMaterialListJg_noSB (UnitProject unitProject) {
		// Takes the PARTY_A and PARTY_C materials, then drops those of type "SB". Such materials
		// reach this point only when equipment filtering is off.
		Collection<Material> materials = getUnitMaterialsListPARTY_AWithoutSB(unitProject);
		Collection<Material> pureJGMaterials = new ArrayList<Material>();
		if (CollectionUtil.isEmpty(materials)) {return pureJGMaterials;}

		// filter
		for (Material material : materials) {
			if ("SB".equals(material.getRCJType())) {continue;}
			pureJGMaterials.add(material);
		}

		return pureJGMaterials;
	}

	public Collection<Material> getUnitMaterialsListPARTY_AWithoutSB(UnitProject unitProject) {
		// Providers PARTY_A and PARTY_C, resolved through getUnitMaterialsListByMProvider with its
		// single-mode and by-level scope rules.
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
		mpSet.add(MateProvider.PARTY_A);
		mpSet.add(MateProvider.PARTY_C);
		return getUnitMaterialsListByMProvider(unitProject, mpSet);
	}
	/**
	 * 提取供应方为PARTY_D的材料
	 *
	 * @param unitProject
	 * @return
	 */
	public Collection<Material> getJKYGUnitMaterialsList(UnitProject unitProject) {
		// Provider PARTY_D only, with the same scope rules.
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
		mpSet.add(MateProvider.PARTY_D);
		return getUnitMaterialsListByMProvider(unitProject,mpSet);
	}


	private Collection<Material> getUnitMaterialsForSingle (
			UnitProject unitProject, Set<MateProvider> mateProviders) {
		// Keeps the default jgSumbycontent of false, so PARTY_A quantities follow the waste-rate
		// rules in getMaterialQty.
		return getUnitMaterialsForSingle(unitProject, mateProviders,false);
	}

	private Collection<Material> getUnitMaterialsForSingle (
			UnitProject unitProject, Set<MateProvider> mateProviders,boolean jgSumbycontent) {
		// Reads the active project's material list, not the unit's. The unit argument only sets
		// the sort key, and a null unit makes sortMaterial fall back to the active project.
		// Filtering uses the project id, or the selected spec's id when printing by level.
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		List<BaseItem> materials = activeProject.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(materials)) {
			return Collections.emptyList();
		}

		CostItem filterItem = activeProject;
		long filterID = filterItem.getId();
		if (activeProject.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			filterID = ((CostItem)PrintCons.costItem).getId();
		}

		List<Material> result = new ArrayList<Material>();
		// A material that appears more than once in the list is kept only once, at its first
		// position.
		for (BaseItem baseItem : materials) {

			if(!(baseItem instanceof Material)){
				continue;
			}

			// 去重
			if (baseItem instanceof Material && result.contains(baseItem)) {
				continue;
			}

			Material mate = (Material) baseItem;

			if (result.contains(baseItem)) {//去重
				continue;
			}else if(!canMaterialPrint(mate, filterID,jgSumbycontent)){
				continue;
			}else if(mateProviders != null){
				if(!mateProviders.contains(mate.getMateProv())){
					continue;
				}
			}

			result.add(mate);
		}

		// An empty result returns the shared immutable empty list, so callers must not add to it.
		if(CollectionUtil.isEmpty(result)) {
			return Collections.emptyList();
		}

		sortMaterial(result, unitProject);
		return result;
	}

	/**
	 * 提取单位工程下的主材 返回null或者Collection<Material>
	 */
	public Collection<Material> getUnitMainMaterialsList(UnitProject unitProject) {
		// Selects main materials by quantity only. No isAddItem or equipment filter is applied,
		// unlike getUnitMainMaterialsListWithoutSB, which uses canMaterialPrint.
		CostItem costItem = unitProject;
		Project project = (Project) costItem.getRoot();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			costItem = (CostItem) PrintCons.costItem;
		}
		if (project == null) {
			return null;
		}
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			// 按条件过滤
			if (!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)) {
				continue;
			}

			if (material.isMainMate()) {
				result.add(material);
			}
		}
		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 提取可打印的主材
	 *
	 * @param unitProject
	 *            单位工程，返回项目下材料清单
	 */
	public Collection<Material> getUnitMainMaterialsListWithoutSB(
			UnitProject unitProject) {
		// In single mode the active project and, when printing by level, any selected cost item
		// set the scope. Otherwise only a selected spec does. Kept materials must pass
		// canMaterialPrint and be main materials.
		CostItem costItem = unitProject;
		Project project = (Project) costItem.getRoot();
		if (SummaryScriptletSource.isSingle()) {
			project = ProjectHelperManager.getInstance().getActiveProject();
			costItem = project;
			if (project.isPrintAsLevel() && PrintCons.costItem instanceof CostItem) {
				costItem = (CostItem)PrintCons.costItem;
			}
		} else if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			costItem = (CostItem)PrintCons.costItem;
		}
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(list)) {
			return Collections.emptyList();
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!canMaterialPrint(material, id)){
				continue;
			}

			if (material.isMainMate()) {
				result.add(material);
			}
		}
		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 获取选择打印的材料
	 *
	 * @param unitProject
	 * @return
	 */
	public Collection<Material> getSelectedMaterials(UnitProject unitProject) {

		// 2.活动项目
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		// Reads the active project's list. The filter item follows the same single-mode and
		// print-as-level rules as getFilterMaterials, and sorting uses the unit.
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		CostItem filterItem = unitProject;
		// 按照单体工程处理
		if (SummaryScriptletSource.isSingle()) {
			project = ProjectHelperManager.getInstance().getActiveProject();
			filterItem = project;
			if (project.isPrintAsLevel() && PrintCons.costItem instanceof CostItem) {
				filterItem = (CostItem)PrintCons.costItem;
			}
		} else if (project.isPrintAsLevel()
				&& PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			filterItem = (CostItem)PrintCons.costItem;
		}

		long filterID = filterItem.getId();
		List<Material> result = new ArrayList<Material>();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!canMaterialPrint(material, filterID)) {
				continue;
			}


			if (material.isSelected()) {
				result.add(material);
			}
		}
		sortMaterial(result, unitProject);
		return result;
	}

	/**
	 * 清单下的材料（不含甲供材及工程量为0的材料）
	 *
	 * @param listing
	 * @return
	 */
	public Collection<Material> getGBListingMaterialsList(Listing listing) {

		// Starts from getFilterMaterials for five types with the listing as the cost item. It then
		// removes materials whose direct quantity at the listing is zero, as well as PARTY_A
		// materials. Removals are collected first, so the collection is not changed while it is
		// being iterated.
		List<String> rcpTypes = CollectionUtil.createList(new String[] { "C",
				"G", "Z", "CS", "CB" });

		Collection<Material> filterMaterials = getFilterMaterials(rcpTypes,
				listing);
		if (CollectionUtil.isEmpty(filterMaterials)) {
			return filterMaterials;
		}

		// 去掉0值项
		Collection<Material> removeMaterials = new ArrayList<Material>();
		for (Material material : filterMaterials) {
			double qty = material.getQty(listing.getId());
			if (NumberUtil.doubleIsZero(qty)) {
				removeMaterials.add(material);
				continue;
			}

			if (MateProvider.PARTY_A.equals(material.getMateProv())) {
				removeMaterials.add(material);
			}
		}

		if (!CollectionUtil.isEmpty(removeMaterials)) {
			filterMaterials.removeAll(removeMaterials);
		}

		return filterMaterials;
	}

	/**
	 * 获取清单下定额子目中指定类别的材料
	 *
	 * @param rcpType
	 * @param listing
	 * @return Collection<Material>
	 */
	public Collection<Material> getListingMaterialsList(String rcpType,
			Listing listing) {
		// Scans the Content children of every Quota under the listing. It collects each distinct
		// material whose RCJ type matches rcpType under sameStr, keeping first-seen order.
		List<BaseItem> quotas = new ArrayList<BaseItem>();
		List<Material> materials = new ArrayList<Material>();
		quotas = listing.getChildItemByClass(Quota.class);

		if (!CollectionUtil.isEmpty(quotas)) {
			List<BaseItem> quotaContents;
			Material mate;
			for (BaseItem quota : quotas) {
				quotaContents = new ArrayList<BaseItem>();
				quotaContents = quota.getChildren();
				if (CollectionUtil.isEmpty(quotaContents)) {
					continue;
				}

				for (BaseItem quotaContent : quotaContents) {
					if (quotaContent instanceof Content) {// 材料
						mate = ((Content) quotaContent).getMaterial();
						if (StringUtil.sameStr(mate.getRCJType(), rcpType)
								&& !materials.contains(mate)) {
							materials.add(mate);
						}
					}
				}
			}

			return materials;
		}

		return materials;
	}

	/**
	 * 提取指定类别的材料 按子项打印专业工程
	 *
	 * @param rcpTypes
	 * @param costItem
	 * @return 材料集合
	 */
	private Collection<Material> getFilterMaterials(List<String> rcpTypes, CostItem costItem) {

		// In single mode the active project, and when printing by level any selected cost item,
		// set the scope; otherwise a selected spec does when printing by level, else costItem. A
		// material needs a quantity above MIN_QTY, must pass isAddItem, and must match a type,
		// where a first element of "ALL" matches every type.
		Project project = (Project) costItem.getRoot();

		CostItem filterItem = costItem;
		// 按照单体工程处理
		if (SummaryScriptletSource.isSingle()) {
			project = ProjectHelperManager.getInstance().getActiveProject();
			filterItem = project;
			if (project.isPrintAsLevel() && PrintCons.costItem instanceof CostItem) {
				filterItem = (CostItem)PrintCons.costItem;
			}
		} else if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			// 按子项打印
			filterItem = (CostItem)PrintCons.costItem;
		}

		long filterID = filterItem.getId();
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null) {
			return null;
		}

		List<Material> result = new ArrayList<Material>();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!(Math.abs(getMaterialQty(material, filterID)) > MIN_QTY)) {
				continue;
			}

			// 按条件过滤
			if (!ReportFilterUtil.isAddItem(material)) {
				continue;
			}

			// 为ALL时说明全部提取
			if ("ALL".equals(rcpTypes.get(0))) {
				result.add(material);

			} else if (rcpTypes.contains(material.getRCJType())) {
				result.add(material);
			}
		}

		// The sort key is the caller's cost item. For a listing argument, that means its root
		// project's sort info together with the listing's id.
		sortMaterial(result, costItem);
		return result;
	}
	/**
	 * 提取指定类别的材料 按子项打印专业工程
	 *
	 * @param rcjTypes
	 * @param costItem
	 * @return 材料集合
	 */
	private Collection<Material> getFilterMaterialsWithoutSB(Set<String> rcjTypes, CostItem costItem) {
		// Single mode requires both SummaryScriptletSource.isSingle and
		// ReportConfig.getCurrentRptSingleMode. Otherwise, when printing by level, a selected
		// non-Project cost item replaces costItem, and that replacement is also used for sorting.
		List<Material> result = null;

		if (SummaryScriptletSource.isSingle() && ReportConfig.getCurrentRptSingleMode()) {
			result = genMaterialsForSingle(rcjTypes, costItem);

		}else{

			Project project = (Project) costItem.getRoot();
			if (project.isPrintAsLevel() && !(PrintCons.costItem instanceof Project)
					&& PrintCons.costItem instanceof CostItem) {
				// 按子项打印
				costItem = (CostItem)PrintCons.costItem;
			}

			result  = genMaterials(costItem, rcjTypes);
		}

		sortMaterial(result, costItem);
		return result;
	}

	/**
	 * 需要排序时按排序信息对材料集合排序
	 *
	 * @param result
	 *            待排序的材料集合
	 * @param costItem
	 *            排序依据的造价项，为null时取活动项目
	 */
	public void sortMaterial(List<Material> result, CostItem costItem) {
		// Does nothing unless material sorting is switched on. With a null cost item, the active
		// project and its id drive the sort; otherwise the item's root and the item's own id do. A
		// root that is not a Project leaves the list unsorted.
		if (SummaryScriptletSource.isMaterialSort()) {

			IBaseItem root = null;
			Object activeProject;
			long sortID = 0;
			if(costItem==null){
				activeProject = ProjectHelperManager.getInstance().getActiveProject();
				sortID = ((Project)activeProject).getId();
			}else{
				activeProject = costItem.getRoot();
				sortID = costItem.getId();
			}
			if(activeProject instanceof Project){
				MaterialComparatorUtil.sortMaterialBySortInfo(result,
						(Project) activeProject,sortID);
			}
		}
	}

	/**
	 * 获取指定类别的材料
	 *
	 * @param rcpType
	 *            以逗号分隔的材料类别
	 * @param project
	 * @return 材料集合
	 */
	public Collection<Material> getProjectMaterials(String rcpType, Project project) {
		// rcpType is a comma-separated list. A string containing "Z" anywhere adds "CZ" to the
		// set, so "R,Z" becomes {R, Z, CZ}. A null or empty rcpType gives an empty set, and
		// genMaterialsForSingle then returns no materials.
		Set<String> rcjTypes = null;
		if(!StringUtil.isStringEmptyOrNull(rcpType)){
			if(rcpType.contains("Z")){
				rcjTypes = CollectionUtil.createSet(rcpType.split(","));
				rcjTypes.add("CZ");
			}else{
				rcjTypes = CollectionUtil.createSet(rcpType.split(","));
			}
		}else{
			rcjTypes = new HashSet<String>();
		}

		//打印设备时临时取消设备过滤
		boolean printSB = false;
		// The equipment filter is turned off only when "SB" is requested, so SB materials can pass
		// canMaterialPrint. The previous value is restored after the list is built and sorted.
		boolean oldPrintEquipment = PrintCons.isFilterEquipment();
		if(rcjTypes.contains("SB")){
			printSB = true;
			PrintCons.setFilterEquipment(false);
		}

		List<Material> result = genMaterialsForSingle(rcjTypes, project);
		sortMaterial(result, project);

		if(printSB){
			PrintCons.setFilterEquipment(oldPrintEquipment);
		}
		return result;
	}

	/**
	 * 单板方式生成材料
	 * @param rcjTypes
	 * @param costItem
	 * @return
	 */
	private List<Material> genMaterialsForSingle(Set<String> rcjTypes, CostItem costItem) {
		// Works on the active project whatever costItem is given. Quantities are taken for the
		// project or, when printing by level, for the selected cost item. The marker entries
		// "AUDIT" and "SELECTED_AUDIT" admit materials through the audit checks before the
		// ordinary type test, and "ALL" admits every printable material.
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		List<BaseItem> materials = activeProject.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(materials)) {
			return Collections.emptyList();
		}
		CostItem filterItem = activeProject;
		long filterID = filterItem.getId();
		if (activeProject.isPrintAsLevel() && PrintCons.costItem instanceof CostItem) {// 按子项打印
			filterID = ((CostItem)PrintCons.costItem).getId();
		}

		List<Material> result = new ArrayList<Material>();
		for (BaseItem baseItem : materials) {
			if(!(baseItem instanceof Material)){
				continue;
			}
			Material material = (Material) baseItem;
			// The checks run in this order, and the first one that matches adds the material, so a
			// material is added at most once per list entry.
			if (rcjTypes.contains("AUDIT")&&canAuditMaterialPrint(material,  filterID)){//含审核材料
				result.add(material);
			}else if(rcjTypes.contains("SELECTED_AUDIT")
					&&material.isSelected()&&canAuditMaterialPrint(material, filterID)){//含审核且选择的材料
				result.add(material);
			}else if (canMaterialPrint(material,  filterID)) {
				if (!rcjTypes.contains("ALL")) {
					if (isMateRCJTypeInRange(material, rcjTypes)) {//普通材料

					}else{
						continue;
					}
				}
				result.add(material);
			}
		}
		return result;
	}
	private double getMaterialQty(Material material,long id){
		return getMaterialQty(material, id, false);
	}
	private double getMaterialQty(Material material,long id,boolean jgSumbycontent){
		// PrintCons.MateQty decides which quantity the whole report uses. The MIN_QTY checks in
		// this class all read quantities through here.
		switch (PrintCons.MateQty) {
			case ALLQTY:
				double allQty = material.getAllQty(id);
				// Only PARTY_A materials get adjusted quantities; every other provider returns the
				// plain all-quantity. The enum is compared by identity.
				if(material.getMateProv()!=MateProvider.PARTY_A){
					return allQty;
				}
				// jgSumbycontent sends PARTY_A quantities to CalcUtil.getJGMateQty. Without it, a
				// zero JG waste rate, or isNotCalcJGWaste() being false, keeps allQty; only the
				// remaining case removes the waste.
				if (jgSumbycontent) {
					return CalcUtil.getJGMateQty(material, id);
				}else if(NumberUtil.doubleIsZero(material.getJgWasteRate())){
					return allQty;
				} else if (!material.isNotCalcJGWaste()) {
					return allQty;
				}else {
					// Removes the PARTY_A waste allowance. For example, allQty 10.5 with waste
					// rate 5 gives 10.5 / 1.05 = 10.0, rounded by roundFloatTo with 3.
					return FuncMath.roundFloatTo(allQty/(1+material.getJgWasteRate()/100), 3);
				}
			case SUMQTY:
				double sumQty = material.getSumQty(id);
				if(material.getMateProv()!=MateProvider.PARTY_A){
					return sumQty;
				}
				// For PARTY_A, SUMQTY adds the JG quantity to the SPT quantity and rounds to
				// Material.DISPLAY_DEC.
				return FuncMath.roundFloatTo(CalcUtil.getJGMateQty(material, id)+material.getSptQty(id),Material.DISPLAY_DEC);
			case DIRECTQTY:
				return material.getQty(id);
			case BCPQTY:
				return material.getBcpQty(id);
			case SPTQTY:
				return material.getSptQty(id);
			case JXQTY:
				return material.getJXQty(id);
			default:
				return material.getAllQty(id);
		}
	}
	/**
	 * Audit counterpart of getMaterialQty, without the PARTY_A adjustments. A null audit reads as
	 * 0, and JXQTY, which has no case here, falls to the default all-quantity.
	 */
	private double getAuditMaterialQty(MaterialAudit audit,long id){
		if(audit==null){
			return 0;
		}
		switch (PrintCons.MateQty) {
			case ALLQTY:
				return audit.getAuditAllQty(id);
			case SUMQTY:
				return audit.getAuditSumQty(id);
			case DIRECTQTY:
				return FuncMath.roundFloatTo(audit.getAuditDirectUsage().getQty(id), Material.DISPLAY_DEC);
			case BCPQTY:
				return FuncMath.roundFloatTo(audit.getAuditBCPUsage().getQty(id), Material.DISPLAY_DEC);
			case SPTQTY:
				return FuncMath.roundFloatTo(audit.getAuditSPTUsage().getQty(id), Material.DISPLAY_DEC);
			default:
				return FuncMath.roundFloatTo(audit.getAuditAllQty(id), Material.DISPLAY_DEC);
		}
	}

	private List<Material> genMaterials(CostItem costItem,
			Set<String> rcjTypes) {

		// Non-single counterpart of genMaterialsForSingle, using costItem's root list and id. The
		// same marker order applies, and a material failing canMaterialPrint is skipped before the
		// "ALL" and type tests.
		Project project = (Project) costItem.getRoot();
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(list)) {
			return Collections.emptyList();
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (rcjTypes.contains("AUDIT")&&canAuditMaterialPrint(material,  id)){//含审核材料
				result.add(material);
			}else if(rcjTypes.contains("SELECTED_AUDIT")&& !result.contains(baseItem)
					&&material.isSelected()&&canAuditMaterialPrint(material, id)){//含审核且选择的材料
				result.add(material);
			}else if (!canMaterialPrint(material, id)) {
				continue;
			}else if (rcjTypes.contains("ALL")) {
				result.add(material);
			} else if (isMateRCJTypeInRange(material, rcjTypes)) {
				//普通材料
				result.add(material);
			}
		}
		return result;
	}
	public boolean canMaterialPrint(Material material,long id){
		return canMaterialPrint(material, id, false);
	}
	/**
	 * Three gates in order: the equipment filter for type "SB", a quantity above MIN_QTY under the
	 * current MateQty mode, and isAddItem.
	 */
	public boolean canMaterialPrint(Material material,long id,boolean jgSumbycontent){
		//过滤设备时不打印设备
		if(PrintCons.isFilterEquipment()&&"SB".equals(material.getRCJType())){
			return false;
		}
		if(!(Math.abs(getMaterialQty(material, id,jgSumbycontent)) > MIN_QTY)
				||!ReportFilterUtil.isAddItem(material)){
			return false;
		}
		return true;

	}
	public boolean canAuditMaterialPrint(Material material,long id){
		//过滤设备时不打印设备
		if(PrintCons.isFilterEquipment()&&"SB".equals(material.getRCJType())){
			return false;
		}
		// By operator precedence this reads (not added and zero audit price) or the quantity check
		// fails. A material is therefore printable when it is added or has an audit price, and at
		// least one of its quantities is non-zero.
		if((!ReportFilterUtil.isAddItem(material))&&(!ReportFilterUtil.isMaterialAuditPriceNotZero(material))
				||!auditMaterialQtyNotZero(material, id)){
			return false;
		}
		return true;

	}

	/**
	 * 审核前或审核后工程量不为0则返回true
	 * @param material
	 * @param id
	 * @return
	 */
	private boolean auditMaterialQtyNotZero(Material material, long id) {
		// Returns false only when both the audit and the calculated quantities are at or below
		// MIN_QTY. Without audit data, only the calculated quantity counts.
		MaterialAudit materialAudit = material.getMaterialAudit();
		if(materialAudit!=null){
			if(!(Math.abs(getAuditMaterialQty(materialAudit, id)) > MIN_QTY)){//审核前后的项均小于微小量方返回false
				if(!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)){
					return false;
				}
			}
		}else if(!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)){//审核数据为空，只看计算时的工程量大小
			return false;
		}
		return true;
	}

	private boolean isMateRCJTypeInRange(Material material,
			Set<String> rcjTypes) {
		return rcjTypes.contains(material.getRCJType());
	}

	/**
	 * 获取清单下人工的平均单价（不含甲供）
	 *
	 * @param listing
	 * @return String
	 */
	public String getListingMaterialRGPrice(Listing listing) {
		// Weighted average market price of R-type, non-JG materials with a positive quantity at
		// the listing. For example, 2 units at 100 and 3 at 150 give 650 / 5 = 130, printed as
		// "130" because "#.##" drops trailing zeros. No such materials gives "0"; a null listing
		// gives "".
		if (listing != null) {
			DecimalFormat df = null;
			String prestr = "#.##";
			df = new DecimalFormat(prestr);

			double rgTotal = 0.0, workday = 0.0, rgPrice = 0.0;
			Project project = (Project) listing.getRoot();

			if (project != null) {
				List<BaseItem> list = project.getMaterialList().getChildren();
				if (list != null) {
					long id = listing.getId();
					for (BaseItem baseItem : list) {
						Material material = (Material) baseItem;
						if ((material.getQty(id) > 0)
								&& (material.getRCJType().equals("R"))
								&& (!material.isJg())) {
							rgTotal += material.getMarketPrice()
									* material.getQty(id);
							workday += material.getQty(id);
						}
					}
				}
			}
			if (workday != 0) {
				rgPrice = rgTotal / workday;
            }

			return df.format(rgPrice);
		}
		return "";
	}

	/**
	 * 获取Listing的计算类型
	 *
	 * @param listing
	 * @return
	 */
	public String getCalcTypeToString(Listing listing) {
		// A null listing gives null; otherwise the result is the calc type's toString.
		if (listing != null) {
			return listing.getCalcType().toString();
		}

		return null;
	}

	/**
	 * @return 获取材料工程量
	 */
	public Double getListingQty(Long Id, Material material) {
		return material.getQtyNoDec(Id);
	}

	/**
	 * @return 获取甲供材料工程量
	 */
	public Double getJGQty(Long Id, Material material) {
		// A material not rooted in a Project reports 0.0. Otherwise the project's bcpSumByContent
		// parameter, defaulting to false, decides how CalcUtil computes the JG quantity.
		IBaseItem root = material.getRoot();
		if (!(root instanceof Project)) {
			return 0.0;
		}
		Project project = (Project) root;
		boolean contentJGQTy = project.getProjectParam().getBoolParam("bcpSumByContent", false);
		ProjectParam prjParam = project.getProjectParam();

		return CalcUtil.getJGMateQty(material, prjParam, contentJGQTy, Id);
	}

	/**
	 * @return 获取材料合计
	 */
	public Double getMateAllPriceByItem(Long id, Material material) {
		// The quantity comes from getAllQtybyItem, so it follows the same print-scope rules. It is
		// multiplied by the market price and rounded by roundFloatTo.
		return FuncMath.roundFloatTo(getAllQtybyItem(id, material) * material.getMarketPrice(), -2);
	}

	/**
	 * 获取材料占比
	 */
	public double getMatePercentage(Long id, Material material) {
		// 已有赋值时取赋值
		if (!PrintCons.getClzbMap().isEmpty()) {
			// Once any ratio has been stored in PrintCons' map, the map wins for every material,
			// and a material missing from it reads as 0. Only an empty map triggers computation
			// from the project material fee.
			if (!(PrintCons.getClzbMap().get(material) instanceof Double)) {
				return 0d;
			} else {
				return PrintCons.getClzbMap().get(material);
			}
		}
		Project prj = (Project) material.getRoot();
		if (!(prj instanceof Project)) {
			return 0d;
		} else {
			double clf = zyclsbUtil.getProjectCLF(prj);
			return zyclsbUtil.calcMateRatio(material, id, clf);
		}

	}

	/**
	 * The project fee getters from here on are thin delegations to zyclsbUtil. Where the helper
	 * takes a flag, it is fixed at false.
	 */
	public double getProjectRGF(Project project) {
		return zyclsbUtil.getRGF(project);
	}
	public double getProjectAuditRGF(Project project) {
		return zyclsbUtil.getAuditRGF(project);
	}

	public double getProjectZYCLSBF(Project project) {
		return zyclsbUtil.getZYCLSBF(project, false);
	}

	public double getProjectZYCLSBJZF(Project project) {
		return zyclsbUtil.getZYCLSBJZF(project, false);
	}

	public double getProjectZYJXJZF(Project project) {

		return zyclsbUtil.getZYJXJZF(project);
	}

	public double getProjectAuditZYCLSBF(Project project) {
		return zyclsbUtil.getAuditZYCLSBFTotal(project,false);
	}

	public double getProjectZYJXF(Project project) {
		return zyclsbUtil.getZYJXF(project);
	}

	public double getProjectAduitZYJXF(Project project) {
		return zyclsbUtil.getAuditZYJXF(project);
	}

	public String getAuditMateCode(Long id,Material material){
		// Shows "-" instead of the material code when the material's print-scope quantity is zero.
		if(NumberUtil.doubleIsZero(getAllQtybyItem(id,material))){
			return "-";
		}
		return material.getMateCode();
	}

	/**
	 * @return 获取材料审核工程量
	 */
	public Double getAllAuditQtyByItem(Long Id, MaterialAudit materialAudit) {

		// In single mode, the selected item must be a Project, otherwise the result is 0.0.
		// Quantities are then read for the active project, or for the selected item when printing
		// by level. Outside single mode, a selected spec overrides Id when printing by level.
		CostItem item = (CostItem) PrintCons.costItem;
		if(materialAudit==null){
			return 0.0;
		}
		if (SummaryScriptletSource.isSingle()) {//按单板
			if(!(item instanceof Project)){//按单板打印时选中项须为项目
				return 0.0;
			}
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			if (!project.isPrintAsLevel()) {// 按项目打印
				return getAuditMaterialQty(materialAudit, project.getId());
			} else { // 按选中项打印
				return getAuditMaterialQty(materialAudit, item.getId());
			}
		}

		Project project = (Project) item.getRoot();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {// 按子项过滤
			return getAuditMaterialQty(materialAudit, ((SpecListing) PrintCons.costItem).getId());
		}
		return getAuditMaterialQty(materialAudit, Id);
	}


	/**
	 * Returns null when there is no audit record, unlike getAllAuditQtyByItem, which returns 0.0
	 * in that case.
	 */
	public Double getMateAuditAllPriceByItem(Long id,MaterialAudit materialAudit) {
		if(materialAudit==null){
			return null;
		}
		return FuncMath.roundFloatTo(
				getAllAuditQtyByItem(id, materialAudit) * materialAudit.getAuditPrice(),
				-2);
	}

	/**
	 * @return 获取材料工程量
	 */
	public Double getProjectQty(Long Id, Material material) {
		// Reads the quantity for the whole root project of the selected print item, under the
		// current MateQty mode.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		return getMaterialQty(material, project.getId());
	}

	/**
	 * @return 获取材料工程量
	 */
	public Double getAllQtybyItem(Long Id, Material material) {

		// Resolves the print scope the same way as getAllAuditQtyByItem, but in single mode it
		// does not require the selection to be a Project.
		CostItem item = (CostItem) PrintCons.costItem;

		Project project = null;
		// 按照单体工程处理
		if (SummaryScriptletSource.isSingle()) {
			project = ProjectHelperManager.getInstance().getActiveProject();
			if (!project.isPrintAsLevel()) {
				return getMaterialQty(material, project.getId());

			} else {
				// 按选中项打印
				return getMaterialQty(material, item.getId());
			}
		} else {
			project = (Project) item.getRoot();
			if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {// 按子项过滤
				return getMaterialQty(material, ((SpecListing) PrintCons.costItem).getId());
			}else {
				return getMaterialQty(material, Id);

			}
		}

	}

	/**
	 * 获取项目材料工程量
	 */
	public Double getProjectQty(Material material) {
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		return getMaterialQty(material, project.getId());
	}

	/**
	 * 获取设备工程量
	 *
	 * @param Id
	 * @return
	 */
	public Double getEquipQty(Long Id, Equipment equipment) {
		// Uses the selected spec when printing by level, otherwise the given Id. No MateQty mode
		// applies to equipment quantities.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {// 按子项过滤
			return equipment.getQty(((SpecListing) PrintCons.costItem).getId());
		}else {
			return equipment.getQty(Id);
		}
	}

	/**
	 * 分部分项工程项总审核值
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getAuditTotal(SpecListing specListing) {
		// Gives the same result as getFBFXAuditTotal: the audit total of a GrpListing "FX" with a
		// BaseAudit, otherwise 0.0.
		if (specListing != null) {
			IScript fb = specListing.getObjectByName("FX");
			if (fb != null && fb instanceof GrpListing) {
				IAudit audit = ((GrpListing) fb).getAudit();
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
		}

		return 0.0;
	}

	/**
	 * 分部分项工程项总审核结果
	 *
	 * @param specListing
	 * @return Double
	 */
	public Double getAuditTotalDiff(SpecListing specListing) {
		// Gives the same result as getFBFXAuditTotalDiff.
		if (specListing != null) {
			IScript fb = specListing.getObjectByName("FX");
			if (fb != null && fb instanceof GrpListing) {
				IAudit audit = ((GrpListing) fb).getAudit();
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff((GrpListing) fb);

				} else { // 无审核数据时取合计
					return ((GrpListing) fb).getTotal();
				}
			}
		}

		return 0.0;
	}

	/**
	 * 根据定额定义获取定额名称
	 *
	 * @param quota
	 * @return
	 */
	public String getQuotaCode(Quota quota) {
		// Looks the name up in QuotaDefSingleton by the quota's definition.
		return QuotaDefSingleton.searchQuotaName(quota.getQuotaDef());
	}

	/**
	 * 提取项目下指定类别的材料
	 *
	 * @param rcpType
	 *            材料类型
	 * @param project
	 *            项目
	 */
	public Collection<Material> getProjectMaterialsWithoutSB(String rcpType,
			Project project) {
		return getCostItemMaterialsWithoutSB(rcpType, project);
	}

	/**
	 * 按供应方提取甲供材料
	 * @param rcpType
	 * @param project
	 * @return
	 */
	public Collection<Material> getProjectMaterialsWithoutSBByProv(String rcpType,
																   Project project) {
		// Selects PARTY_A and PARTY_C materials from the active project through the single-mode
		// path. The unit is null, so sorting falls back to the active project.
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
		mpSet.add(MateProvider.PARTY_A);
		mpSet.add(MateProvider.PARTY_C);
		return getUnitMaterialsForSingle(null, mpSet);
	}

	/**
	 * 甲供材料（按全部工程量，不含设备）
	 *
	 * @param rcpType
	 * @param project
	 * @return
	 */
	public Collection<Material> getProjectJGMaterials(String rcpType,
			Project project) {
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
		mpSet.add(MateProvider.PARTY_A);
		mpSet.add(MateProvider.PARTY_C);
		// Forces ALLQTY and equipment filtering for the call and passes jgSumbycontent as true, so
		// PARTY_A quantities come from CalcUtil.getJGMateQty. Both PrintCons settings are restored
		// afterwards.
		PrintCons.MATE_QTY_TYPE mateQty = PrintCons.MateQty;
		boolean filterEquipment = PrintCons.isFilterEquipment();
		PrintCons.MateQty = MATE_QTY_TYPE.ALLQTY;
		PrintCons.setFilterEquipment(true);
		Collection<Material> result = getUnitMaterialsForSingle(null, mpSet,true);
		PrintCons.MateQty = mateQty;
		PrintCons.setFilterEquipment(filterEquipment);
		return result;
	}

	/**
	 * 乙供主要材料
	 *
	 * @param project
	 * @return
	 */
	public Collection<Material> getProjectYGMainMaterials(Project project) {
		// Combines the PARTY_B/C/D material list with getProjectMainMates, which filters for main
		// materials and sorts them.
		Collection<Material> prjMaterials = getProjectYGMaterials("ALL", project);
		return getProjectMainMates(project, prjMaterials);
	}

    /**
     * 乙供材料（按全部工程量，含设备）
     * @param rcpType
     * @param project
     * @return
     */
    public Collection<Material> getProjectYGMaterials(String rcpType,
                                                      Project project) {
        HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
        mpSet.add(MateProvider.PARTY_B);
        mpSet.add(MateProvider.PARTY_C);
        mpSet.add(MateProvider.PARTY_D);

        // ALLQTY and an open equipment filter are forced so that equipment is included. Both
        // settings are put back once the list is built.
        MATE_QTY_TYPE mateQty = PrintCons.MateQty;
        boolean filterEquipment = PrintCons.isFilterEquipment();
        PrintCons.MateQty = MATE_QTY_TYPE.ALLQTY;
        PrintCons.setFilterEquipment(false);

        Collection<Material> result = getUnitMaterialsForSingle(null, mpSet);

        PrintCons.MateQty = mateQty;
        PrintCons.setFilterEquipment(filterEquipment);

        return result;
    }

	/**
	 * 项目材料费合计
	 *
	 * @param project
	 * @return
	 */
	public Double getProjectCLFHJ(Project project) {

		return zyclsbUtil.getProjectCLF(project);
	}

	/**
	 * 材料占比总和
	 *
	 * @param project
	 * @return
	 */
	public double getProjectZYCLFZB(Project project) {
		Object bidMat;
		double bl = 0.0;
		// When PrintCons' map is non-empty, sums every stored ratio. Otherwise asks zyclsbUtil for
		// the project-wide total ratio, based on the project material fee.
		Map<Object, Double> mateMap = PrintCons.getClzbMap();
		// 判断是否有材料占比赋值
		if (!mateMap.isEmpty()) {
			for (Iterator iterator = mateMap.keySet().iterator(); iterator.hasNext();) {
				bidMat = iterator.next();
				bl += mateMap.get(bidMat);
			}

		} else {
			Double clf = zyclsbUtil.getProjectCLF(project);
			bl = zyclsbUtil.calcZYCLSBTotalRatio(project,clf);
		}
		return bl;
	}

	/**
	 * 按打印层级计算的材料占比总和
	 *
	 * @param project
	 * @return
	 */
	public double getProjectZYCLSBZB(Project project) {
		// When printing by level, the selected print item replaces the project as the scope of the
		// computed ratio, but the material fee base stays project-wide. Stored ratios, when
		// present, take precedence either way.
		CostItem costItem = project; // 项目
		if (project.isPrintAsLevel()) {
			costItem = (CostItem)PrintCons.costItem;
		}

		Object bidMat;

		Map<Object, Double> mateMap = PrintCons.getClzbMap();
		// 判断是否有材料占比赋值
		if (!mateMap.isEmpty()) {
			double bl = 0.0;
			for (Iterator iterator = mateMap.keySet().iterator(); iterator.hasNext();) {
				bidMat = iterator.next();
				bl += mateMap.get(bidMat);
			}

			return bl;

		} else {
			Double clf = zyclsbUtil.getProjectCLF(project);
			return zyclsbUtil.calcZYCLSBTotalRatioLevel(costItem, clf);
		}
	}

	/**
	 * 甲供材料费
	 *
	 * @param project
	 * @return
	 */
	public Double getProjectJGCLF(Project project) {
		// 先取JGCL，取不到时取JGCLHZ
		Double clf = project.getValueByName("JGCL");
		// A value still missing after both lookups reads as 0.0, so the result is never null.
		if (clf == null) {
			clf = project.getValueByName("JGCLHZ");
		}

		if (clf == null) {
			clf = 0.0;
		}

		return clf;
	}

	public Collection<Material> getProjectMaterialsWithSB(String rcpType,
			Project project) {
		// Turns equipment filtering off so SB materials pass canMaterialPrint, then restores the
		// previous setting.
		boolean filterEquipment = PrintCons.isFilterEquipment();
		PrintCons.setFilterEquipment(false);
		Collection<Material> result = getCostItemMaterialsWithoutSB(rcpType,
				project);
		PrintCons.setFilterEquipment(filterEquipment);
		return result;
	}

	public Collection<Material> getProjectMaterialsByType(String rcpType,
			Project project) {

		// Starts from all printable materials and prunes them in place. Type "C" keeps everything
		// except R, J and SB; any other type keeps exact matches only.
		Collection<Material> result = getCostItemMaterialsWithoutSB("ALL",
				project);

		for (Iterator iterator = result.iterator(); iterator.hasNext();) {
			Material material = (Material) iterator.next();
			String curMateRCJType = material.getRCJType();
			if(StringUtil.sameStr(rcpType, "C")){
				if(StringUtil.sameStr(curMateRCJType, "R")||
						StringUtil.sameStr(curMateRCJType, "J")||
						StringUtil.sameStr(curMateRCJType, "SB")){
					iterator.remove();
					continue;
				}
			}else{
				if(!StringUtil.sameStr(curMateRCJType, rcpType)){
					iterator.remove();
				}
			}
		}
		return result;
	}

	public Collection<Material> getProjectSelectedMaterialsByType(String rcpType, Project project) {

		// Returns null when nothing is printable. Otherwise keeps only main materials, then
		// applies the same type rule as getProjectMaterialsByType.
		Collection<Material> result = getCostItemMaterialsWithoutSB("ALL",project);
		if(CollectionUtil.isEmpty(result)){
			return null;
		}

		for (Iterator iterator = result.iterator(); iterator.hasNext();) {
			Material material = (Material) iterator.next();

			//只保留主材
			if(!material.isMainMate()){
				iterator.remove();
				continue;
			}

			String curMateRCJType = material.getRCJType();
			if(StringUtil.sameStr(rcpType, "C")){
				if(StringUtil.sameStr(curMateRCJType, "R")||
						StringUtil.sameStr(curMateRCJType, "J")||
						StringUtil.sameStr(curMateRCJType, "SB")){
						iterator.remove();
						continue;
				}
			}else{
				if(!StringUtil.sameStr(curMateRCJType, rcpType)){
					iterator.remove();
				}
			}
		}
		return result;
	}
	public Collection<Material> getProjectSelectedMaterials(Project project) {
		// Main materials among all printable ones, in the order getCostItemMaterialsWithoutSB
		// returns them.
		Collection<Material> selectedMaterials = new ArrayList<Material>();
		Collection<Material> prjMaterials = getCostItemMaterialsWithoutSB("ALL", project);
		for (Material material : prjMaterials) {
			if (material.isMainMate()) {
				selectedMaterials.add(material);
			}
		}

		return selectedMaterials;
	}
	/**
	 * 提取项目下的设备材料
	 *
	 * @param costItem
	 *            项目
	 */
	public Collection<Material> getProjectMaterialsSB(Project costItem) {
		// Quantities use the argument's id. isSB applies the type, quantity and isAddItem checks
		// but not the equipment filter flag.
		Project project = (Project) costItem.getRoot();

		List<BaseItem> list = project.getMaterialList().getChildren();
		if (CollectionUtil.isEmpty(list)) {
			return Collections.emptyList();
		}

		List<Material> result = new ArrayList<Material>();
		long id = costItem.getId();
		for (BaseItem baseItem : list) {
			Material material = (Material) baseItem;
			if (!isSB(material, id)){
				continue;
			}

			result.add(material);
		}
		return result;
	}

	public boolean isSB(Material material, long id){
		if(!"SB".equals(material.getRCJType())){
			return false;
		}
		if(!(Math.abs(getMaterialQty(material, id)) > MIN_QTY)
				||!ReportFilterUtil.isAddItem(material)){
			return false;
		}
		return true;

	}

	/**
	 * 提取单位工程下的材料
	 *
	 * @param rcpType
	 * @param unitProject
	 */
	public Collection<Material> getProjectMaterialsWithoutSB(String rcpType, UnitProject unitProject) {
		// The project, unit, sub-project and spec overloads all route to
		// getCostItemMaterialsWithoutSB. Only the scope item differs.
		return getCostItemMaterialsWithoutSB(rcpType, unitProject);
	}

	/**
	 * 提取分包工程下的材料
	 *
	 * @param rcpType
	 * @param subProject
	 */
	public Collection<Material> getProjectMaterialsWithoutSB(String rcpType,
			SubProject subProject) {
		return getCostItemMaterialsWithoutSB(rcpType, subProject);
	}

	/**
	 * 提取专业工程或工程子项下的材料
	 *
	 * @param rcpType
	 * @param specListing
	 * @return
	 */
	public Collection<Material> getProjectMaterialsWithoutSB(String rcpType,
			SpecListing specListing) {
		return getCostItemMaterialsWithoutSB(rcpType, specListing);
	}

	/**
	 * 提取造价项下指定类别的材料
	 *
	 * @param rcpType
	 * @param costItem
	 * @return
	 */
	private Collection<Material> getCostItemMaterialsWithoutSB(String rcpType, CostItem costItem) {
		// Type "Z" widens to "Z" and "CZ" before getFilterMaterialsWithoutSB does the scope,
		// quantity and type filtering.
		Set<String> rcjTypes = null;
		// 2.根据不同的查询rcp类型，产生查询类型的数组
		if ("Z".equals(rcpType)) {
			rcjTypes = CollectionUtil.createSet(new String[] { "Z", "CZ" });
		} else {
			rcjTypes = CollectionUtil.createSet(new String[] { rcpType });
		}

		return getFilterMaterialsWithoutSB(rcjTypes, costItem);
	}

	/**
	 * 提取项目下含税价与不含税价有差额的材料
	 *
	 * @param project
	 *            项目
	 * @return
	 */
	public Collection<Material> getProjectMaterialsSpreads(Project project) {
		// Keeps materials of the listed types whose after-tax and before-tax prices differ, judged
		// by NumberUtil.doubleIsZero on the difference.
		Set<String> rcjTypes = CollectionUtil.createSet(new String[] { "C","J", "Z", "CZ",
				"JB", "CS" });
		// 2.获取项目人材机汇总表
		Collection<Material> materials = getFilterMaterialsWithoutSB(rcjTypes, project);
		Collection<Material> results = new ArrayList<Material>();

		for (Material material : materials){
			if(NumberUtil.doubleIsZero(material.getAfterTaxPrice()
					- material.getBeforeTaxPrice())){
				continue;
			}

			results.add(material);
		}

		return results;
	}

	/**
	 * 获取某一个单位造价报表基数信息
	 *
	 * @param code
	 * @param sumCode
	 * @param unitProject
	 * @return
	 */
	public String getUnitCostSumTabBaseExpr(String code, String sumCode,
			UnitProject unitProject) {
		// Reads only from the unit's first child, cast to SpecListing. Returns "" when the unit is
		// null or empty, the table is missing or empty, or sumCode is not found. Otherwise returns
		// the row's expression formatted with codes.
		String baseExpr = "";

		// 1.取子单项造价
		if(unitProject==null||!unitProject.hasChildren()){
			return baseExpr;
		}
		SpecListing spec = (SpecListing) unitProject.getItem(0);

		// 2.取费用汇总表
		CostTab costtabSum = spec.getCostTabByCode(code);
		if (costtabSum == null || !costtabSum.hasChildren()) {
			return baseExpr;
		}

		// 3.取基数信息
		int sumIndex = costtabSum.getItemIndexByCode(sumCode);
		if (sumIndex < 0) {
			return baseExpr;
		}

		FlatCalcCostItem sumItem = (FlatCalcCostItem) costtabSum
				.getItem(sumIndex);
		return ExpressionFormat.formatExpression(sumItem, ExpressionFormat.FormatType.CODE);
	}

	/**
	 * 获取某一个单位（专业工程/单位工程）造价报表数据
	 *
	 * @param code
	 * @param filterName
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getUnitCostSumTab(String code, String filterName,
											UnitProject unitProject) {
		// Any exception during the build is printed and turned into null, while
		// getNoLevelUnitCostSumTab lets exceptions propagate.
		Set<String> removeFeeCodes = getRemoveFeeCodes(code);
		try {
			return getUnitCostSumTabItems(code, filterName, unitProject, removeFeeCodes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获取不分层级的单位工程造价表数据
	 *
	 * @param code
	 * @param filterName
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getNoLevelUnitCostSumTab(String code, String filterName,
												   UnitProject unitProject) {
		Set<String> removeFeeCodes = getRemoveFeeCodes(code);
		return getNoLevelUnitCostSumTabItems(code, filterName, unitProject, removeFeeCodes);
	}

	/**
	 * 获取去除汇总项的单位工程造价表数据
	 *
	 * @param code
	 * @param filterName
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getUnitCostSumTabWithOutTotal(String code, String filterName,
												   UnitProject unitProject) {
		// Passes the summary codes as the removal set, so the total rows for "ZJHZ", "GF" or "QT"
		// are dropped.
		Set<String> sumCodes = getSumCodes(code);
		return getUnitCostSumTabItems(code, filterName, unitProject, sumCodes);
	}

	/**
	 * Edits the list returned by the unit in place. It removes rows, clears sequence numbers on
	 * summary rows when REPORT_FEE_CODE_AUTO is on, and finally sorts with
	 * ReportFilterUtil.sortItems. Returns an empty list for a null unit or table.
	 */
	private List<BaseItem> getUnitCostSumTabItems(String code, String filterName,
			UnitProject unitProject, Set<String> removeFeeCodes) {
		if (unitProject == null) {
			return  CollectionUtil.createList();
		}

		//1.取费用汇总表
		List<BaseItem> list = unitProject.getUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(code);
		if(list ==null){
			return  CollectionUtil.createList();
		}

		//2.获取汇总表下的费用项
		Set<String> sumCodes = getSumCodes(code);
		Iterator<BaseItem> iterator = list.iterator();
		boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
		// delLevel holds the level of the last row removed by filterName. While real levels stay
		// at or below 100, the value 100 means no removal is in progress.
		int delLevel = 100;
		while (iterator.hasNext()) {
			BaseItem item = iterator.next();
			// Rows that are not CostTabSum are kept unchanged and do not end a removal cascade.
			if (!(item instanceof CostTabSum)) {
				continue;
			}
			CostTabSum sum = (CostTabSum) item;

			//自动编号时汇总行序号置空
			if(autoCode && sumCodes.contains(sum.getCode())){
				sum.setSno("");
			}

			//去掉需剔除的费用项
			if(removeFeeCodes.contains(sum.getCode())){
				iterator.remove();
				continue;

			}else if(!StringUtil.isStringEmptyOrNull(filterName)) {
				// For example, a level-1 row whose name contains filterName is removed and sets
				// delLevel to 1. The following level-2 and level-3 rows are removed too, and the
				// next non-matching level-1 row is kept and resets delLevel.
				if (sum.getName().contains(filterName)) {
					// 将filterName对应的行都去掉
					iterator.remove();
					delLevel = sum.getLevel();
					continue;
				}else if(delLevel < sum.getLevel()){
					//若被剔除的项有下级，将其一并删除
					iterator.remove();
					continue;
				}
				delLevel = 100;
			}

		}

		// 3.将结果集按显示顺序排序
		ReportFilterUtil.sortItems(list);

		return list;
	}

	/**
	 * Same filtering as getUnitCostSumTabItems, applied to the no-level table, but the list is
	 * returned in its original order without sortItems.
	 */
	private List<BaseItem> getNoLevelUnitCostSumTabItems(String code, String filterName,
														 UnitProject unitProject, Set<String> removeFeeCodes) {
		if (unitProject == null) {
			return  CollectionUtil.createList();
		}

		//1.取费用汇总表
		List<BaseItem> list = unitProject.getNoLevelUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(code);
		if(list ==null){
			return  CollectionUtil.createList();
		}

		//2.获取汇总表下的费用项
		Set<String> sumCodes = getSumCodes(code);
		Iterator<BaseItem> iterator = list.iterator();
		boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
		int delLevel = 100;
		while (iterator.hasNext()) {
			BaseItem item = iterator.next();
			if (!(item instanceof CostTabSum)) {
				continue;
			}
			CostTabSum sum = (CostTabSum) item;

			//自动编号时汇总行序号置空
			if(autoCode && sumCodes.contains(sum.getCode())){
				sum.setSno("");
			}

			//去掉需剔除的费用项
			if(removeFeeCodes.contains(sum.getCode())){
				iterator.remove();
				continue;

			}else if(!StringUtil.isStringEmptyOrNull(filterName)) {
				if (sum.getName().contains(filterName)) {
					// 将filterName对应的行都去掉
					iterator.remove();
					delLevel = sum.getLevel();
					continue;
				}else if(delLevel < sum.getLevel()){
					//若被剔除的项有下级，将其一并删除
					iterator.remove();
					continue;
				}
				delLevel = 100;
			}

		}

		return list;
	}

	/**
	 * 获取单位工程下的费用汇总表
	 *
	 * @param code
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getCostSumTab(String code, UnitProject unitProject) {

		// No filter name is given, so only code-based removal applies, and exceptions come back as
		// null through getUnitCostSumTab.
		return getUnitCostSumTab(code, null, unitProject);
	}

	/**
	 * 获取单位工程下不分层级的费用汇总表
	 *
	 * @param code
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getNoLevelCostSumTab(String code, UnitProject unitProject) {

		return getNoLevelUnitCostSumTab(code, null, unitProject);
	}


	/**
	 * 获取过滤项
	 *
	 * @param code
	 * @return
	 */
	private Set<String> getRemoveFeeCodes(String code) {
		// Only "QT" has codes to remove. Other codes get a new, mutable empty set, which
		// getUnitCostSumTab4FaBao may extend.
		if ("QT".equals(code)) {
			return CollectionUtil.createSet(new String[] {
					"OTHBHDB", "QTFY" });
		}

		return new HashSet<String>();
	}

	/**
	 * 获取某些汇总项
	 *
	 * @param code
	 * @return
	 */
	private Set<String> getSumCodes(String code) {
		// Summary-row codes per table. They drive sno clearing in the table builders and removal
		// in the FaBao and without-total variants.
		if("ZJHZ".equals(code)){
			return CollectionUtil.createSet(new String[] {"DWGCALLBHDB", "ZJHZQY", "ZJHZ" });

		}else if("GF".equals(code)){
			return CollectionUtil.createSet(new String[] {"GFQY", "GF" });

		}else if("QT".equals(code)){
			return CollectionUtil.createSet(new String[] {"OTHBHDB" });
		}

		return new HashSet<String>();
	}

	/**
	 * Always returns two rows: the main brand and factory, then the optional brand and factory,
	 * even when the optional fields are empty. A null detail yields an empty list.
	 */
	public List<BrandDetail> getBrandInfos(BrandDetail detail) {
		if (detail == null) {
			return new ArrayList<BrandDetail>();
		}

		List<BrandDetail> details = new ArrayList<BrandDetail>();
		BrandDetail main = new BrandDetail();
		main.setBrandName(detail.getBrandName());
		main.setFactory(detail.getFactory());
		details.add(main);


			BrandDetail optional = new BrandDetail();
			optional.setBrandName(detail.getOptionalBrandName());
			optional.setFactory(detail.getOptionalFactory());
			details.add(optional);


		return details;
	}
	/**
	 * 某一类造价的子项
	 *
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<SpecListingReportModel> getUnitFilterChildrenByItem(String type,
			UnitProject unitProject) {
		// For a unit-cost unit, caption rows are taken from the direct children of each spec's
		// type item. For a spec-cost unit, there is one model per spec whose type item passes
		// isAddItem. No specs gives null.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<SpecListingReportModel> models = null;
		// 单位造价则获取对应造价的子项
		if (CostItemUtil.isUnitCost(unitProject)) {
			models = new ArrayList<SpecListingReportModel>();

			for (SpecListing specListing : children) {
				IScript object = specListing.getObjectByName(type);
				if (!(object instanceof CostItem)) {
					continue;
				}

				// 是否按条件过滤
				CostItem ci = (CostItem) object;
				if (ReportFilterUtil.isAddItem(ci)) {
					genChildrenByUnitCost(models, ci);
				}
			}

			return models;
		}

		models = getChildrenBySpecCost(children, type);

		return models;
	}

	/**
	 * 获取Listing在单位工程中的排序编号
	 *
	 * @param listing
	 * @return int
	 */
	public int getListingNoInUnitProject(Listing listing) {
		// Unit-cost listings are numbered among Listing siblings only. With owner items [Caption,
		// Listing, Caption, target], indexOf is 3, pos starts at 4 and loses 2 for the captions,
		// giving 2.
		boolean unitCost = CostItemUtil.isUnitCost(listing);
		int pos = 0;
		if (unitCost) {
			CostItem owenr = (CostItem)listing.getOwner();
			int indexOf = owenr.indexOf(listing);
			pos = indexOf + 1;

			for (int i = 0; i < indexOf; i++) {
				if (!(owenr.getItem(i) instanceof Listing)) {
					pos--;
				}
			}

			return pos;
		}

		// Otherwise the position counts all siblings, then adds the size of the same-named object
		// ("FX", or "CS" when the owner is a StepCost) in every earlier spec of the unit. A target
		// at index 2 with earlier specs of sizes 5 and 4 gives 3 + 9 = 12.
		String name = "FX";
		CostItem owenr = (CostItem)listing.getOwner();
		pos = owenr.indexOf(listing)+1;

		if(owenr instanceof StepCost){
			name = "CS";
		}

		// Relies on the owner sitting inside a spec that sits inside a unit.
		CostItem spec = (CostItem)owenr.getOwner();
		CostItem unit = (CostItem)spec.getOwner();

		int ownerIndex = unit.indexOf(spec);
		for(int i=0; i<ownerIndex; i++){
			CostItem specItem = (CostItem)unit.getItem(i);
			pos +=((CostItem)specItem.getObjectByName(name)).subSize();
		}

		return pos;
	}
	/**
	 * 分部工程合计
	 *
	 * @param unitProject
	 * @return
	 */
	public Double getUnitGrpListingListingTotal(UnitProject unitProject) {
		// When printing by level with a spec selected, reads the FXHJ row of the spec's ZJHZ tab.
		// Otherwise reads it from a FlatSumCost built for the unit with setCostItem(..., true). If
		// FXHJ is not found, the result is 0 rounded with precision 0; a found value is rounded
		// with the FY.ZJHZ precision.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		Double value = 0D;
		int dec = 0;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			CostTab costTab = specListing.getCostTabByCode("ZJHZ");
			List<BaseItem> children = costTab.getChildren();
			for (BaseItem baseItem : children) {
				if(baseItem instanceof FlatCalcCostItem){
					FlatCalcCostItem flat = (FlatCalcCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						value = flat.getTotal();
						dec = projectParam.getPrecision("FY.ZJHZ");
						break;
					}

				}


			}
		}else{
			FlatSumCost sumCost = new FlatSumCost("ZJHZ");
			sumCost.setCostItem(unitProject, true);
			List<BaseItem> children = sumCost.getChildren();
			for (BaseItem baseItem : children) {

				if(baseItem instanceof FlatSumCostItem){
					FlatSumCostItem flat = (FlatSumCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						value = flat.getValue();
						dec = projectParam.getPrecision("FY.ZJHZ");
						break;
					}

				}


			}
		}

		return FuncMath.roundFloatTo(value,dec);
	}

	/**
	 * 分步工程合计
	 *
	 * @param unitProject
	 * @return
	 */
	public Double getUnitStepCostListingTotal(UnitProject unitProject) {
		// Sums the CSQDHJ values across step costs, reading null as 0. Unlike the FX total, no
		// rounding is applied.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		Double value = 0D;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			List<StepCost> stepCosts = specListing.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				Double stepTotal = stepCost.getValueByName("CSQDHJ");
				value += stepTotal == null ? 0 : stepTotal.doubleValue();
			}
		}else{
			List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				Double stepTotal = stepCost.getValueByName("CSQDHJ");
				value += stepTotal == null ? 0 : stepTotal.doubleValue();
			}
		}

		return value;
	}

	/**
	 * 分步工程审核合计
	 *
	 * @param unitProject
	 * @return
	 */
	public Double getUnitStepCostListingAuditTotal(UnitProject unitProject) {
		// Sums getStepCostListingAuditTotal across the step costs of the selected spec or the
		// unit, unrounded.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		Double value = 0D;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			List<StepCost> stepCosts = specListing.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				value += stepCost.getStepCostListingAuditTotal();
			}
		}else{
			List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				value += stepCost.getStepCostListingAuditTotal();
			}
		}

		return value;
	}

	/**
	 * Same scope choice as the audit total, summing each step cost's audit difference.
	 */
	public Double getUnitStepCostListingAuditTotalDif(UnitProject unitProject) {
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		Double value = 0D;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			List<StepCost> stepCosts = specListing.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				value += stepCost.getStepCostListingAuditTotalDiff();
			}
		}else{
			List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);
			for (StepCost stepCost : stepCosts) {
				value += stepCost.getStepCostListingAuditTotalDiff();
			}
		}

		return value;
	}
	/**
	 * 分部分项审核合计
	 *
	 * @param unitProject
	 * @return
	 */
	public Double getUnitFBFXListingAuditTotal(UnitProject unitProject) {
		// On the by-level path, the FXHJ row's audit must be a NormalCalcCostItemAudit. Otherwise
		// the value stays 0 unless a later FXHJ row qualifies. Rounding uses the audit precision.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		Double value = 0D;
		int dec = 0;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			CostTab costTab = specListing.getCostTabByCode("ZJHZ");
			List<BaseItem> children = costTab.getChildren();
			for (BaseItem baseItem : children) {
				if(baseItem instanceof FlatCalcCostItem){
					FlatCalcCostItem flat = (FlatCalcCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						IAudit audit = flat.getAudit();
						if(audit instanceof NormalCalcCostItemAudit){
							NormalCalcCostItemAudit fxhjAudit = (NormalCalcCostItemAudit) audit;
							value = fxhjAudit.getAuditTotal();
							dec = projectParam.getAuditPrecision("FY.ZJHZ");
							break;
						}
					}
				}
			}
		}else{
			FlatSumCost sumCost = new FlatSumCost("ZJHZ");
			sumCost.setCostItem(unitProject, true);
			List<BaseItem> children = sumCost.getChildren();
			for (BaseItem baseItem : children) {

				if(baseItem instanceof FlatSumCostItem){
					FlatSumCostItem flat = (FlatSumCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						value = flat.getAuditValue();
						dec = projectParam.getAuditPrecision("FY.ZJHZ");
						break;
					}

				}

			}
		}

		return FuncMath.roundFloatTo(value,dec);
	}

	/**
	 * The aggregate path computes the difference itself, as value minus audit value, while the
	 * by-level path asks the audit for getTotalDiff.
	 */
	public Double getUnitFBFXListingAuditDiffTotal(UnitProject unitProject) {
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		Double value = 0D;
		int dec = 0;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing	specListing = (SpecListing)PrintCons.costItem;
			CostTab costTab = specListing.getCostTabByCode("ZJHZ");
			List<BaseItem> children = costTab.getChildren();
			for (BaseItem baseItem : children) {
				if(baseItem instanceof FlatCalcCostItem){
					FlatCalcCostItem flat = (FlatCalcCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						IAudit audit = flat.getAudit();
						if(audit instanceof NormalCalcCostItemAudit){
							NormalCalcCostItemAudit fxhjAudit = (NormalCalcCostItemAudit) audit;
							value = fxhjAudit.getTotalDiff(flat);
							dec = projectParam.getAuditPrecision("FY.ZJHZ");
							break;
						}
					}
				}
			}
		}else{
			FlatSumCost sumCost = new FlatSumCost("ZJHZ");
			sumCost.setCostItem(unitProject, true);
			List<BaseItem> children = sumCost.getChildren();
			for (BaseItem baseItem : children) {
				if(baseItem instanceof FlatSumCostItem){
					FlatSumCostItem flat = (FlatSumCostItem) baseItem;
					if("FXHJ".equals(flat.getCode())){
						double auditValue = flat.getAuditValue();
						value = flat.getValue() - auditValue;
						dec = projectParam.getAuditPrecision("FY.ZJHZ");
						break;
					}

				}

			}
		}

		return FuncMath.roundFloatTo(value,dec);
	}

	/**
	 * Flattens the Listing children of each spec's "CS" object, in spec order. Returns null when
	 * the unit has no specs.
	 */
	public List<BaseItem> getUnitStepCostListings(UnitProject unitProject) {
		List<BaseItem> specListings = unitProject
				.getChildItemByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return null;
		}

		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem baseItem : specListings) {
			SpecListing spec = (SpecListing) baseItem;
			IScript objectByName = spec.getObjectByName("CS");
			if (!(objectByName instanceof CostItem)) {
				continue;
			}

			CostItem cItem = (CostItem) objectByName;
			List<Listing> listings = cItem.getChildrenByClass(Listing.class);
			if (CollectionUtil.isEmpty(listings)) {
				continue;
			}

			result.addAll(listings);
		}

		return result;
	}

	/**
	 * 单位工程措施合计，取不到造价汇总表时汇总各子项
	 *
	 * @param unitPrj
	 * @return
	 */
	public double getUnitPrjStepTotal(UnitProject unitPrj) {
		// A unit-level ZJHZ table takes precedence, using its CSHJ or, if that is absent, the
		// level-based total. Without such a table, the CSHJ values of each spec's table are added,
		// skipping missing ones, and no specs gives 0.0.
		CostTab costTab = unitPrj.getCostTabByName("ZJHZ");
		if (costTab != null) {
			return costTab.getValueByName("CSHJ") == null ? unitPrj.getStepCostTotalByLevel()
					: costTab.getValueByName("CSHJ");
		}

		List<SpecListing> specs = unitPrj.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs)) {
			return 0.0;
		}

		double result = 0.0;
		for (SpecListing specListing : specs) {
			CostTab specCostTab = specListing.getCostTabByCode("ZJHZ");
			if (specCostTab != null) {
				Double value = specCostTab.getValueByName("CSHJ");
				if (value != null) {
					result += value;
				}
			}
		}

		return result;
	}

	/**
	 * Adds a model for each Caption among the cost item's direct children that passes isAddItem.
	 * There is no expansion through CalcUtil.getItems.
	 */
	private void genChildrenByUnitCost(List<SpecListingReportModel> models,
			CostItem costItem) {
		List<BaseItem> children = costItem.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return;
		}

		// 获取子项目造价信息
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Caption && ReportFilterUtil.isAddItem(baseItem)) {
				models.add(new SpecListingReportModel((CostItem) baseItem));
			}
		}
	}

	/**
	 * 根据子项获取子单位造价数据
	 *
	 * @param children
	 * @return
	 */
	private List<SpecListingReportModel> getChildrenBySpecCost(
			List<SpecListing> children, String type) {
		// One model per spec whose type item exists as a CostItem and passes isAddItem. The model
		// wraps the spec, not the type item.
		List<SpecListingReportModel> models = new ArrayList<SpecListingReportModel>();

		for (SpecListing specListing : children) {
			IScript objectByName = specListing.getObjectByName(type);
			if (!(objectByName instanceof CostItem)) {
				continue;
			}

			// 是否按条件过滤
			CostItem ci = (CostItem) objectByName;
			if (ReportFilterUtil.isAddItem(ci)) {
				models.add(new SpecListingReportModel(specListing));
			}
		}

		return models;
	}


	/**
	 * Per-unit value: the named ValueSet entry divided by the listing quantity. A zero quantity,
	 * judged by doubleIsZero, returns 0 instead of dividing.
	 */
	public double getListingSingleValue(String flag, Listing listing) {
		if (NumberUtil.doubleIsZero(listing.getQty())) {
			return 0D;
		}
		return ValueSetUtil.getValue(flag, listing.getResultValueSet()) / listing.getQty();
	}

	/**
	 * For example, QGF 300 and LR 200 on a quantity of 10 give 50.
	 */
	public double getLRQGFSingleValue(Listing listing) {
		if (NumberUtil.doubleIsZero(listing.getQty())) {
			return 0D;
		}
		double qgf = ValueSetUtil.getValue("QGF", listing.getResultValueSet());
		double lr = ValueSetUtil.getValue("LR", listing.getResultValueSet());
		return (qgf + lr) / listing.getQty();
	}

	/**
	 * Returns every quota in scope, with no selection filter.
	 */
	public List<Quota> getQuotasByUnitPrj(UnitProject unitProject) {
		return getQuotasByUnitPrj(unitProject, true);
	}

	/**
	 * What remains of the quota price after subtracting the getJXFHJ, getCLFHJ and getRGFHJ sums
	 * of its price ValueSet. For example, 1000 − 200 − 300 − 400 = 100.
	 */
	public double getJJF(Quota quota) {
		// 1、总价-人材机
		double total = quota.getPrice();

		ValueSet vs = quota.getPriceValueSet();
		double jxf = CalcUtil.getJXFHJ(vs);
		double clf = CalcUtil.getCLFHJ(vs);
		double rgf = CalcUtil.getRGFHJ(vs);

		return total - jxf - clf - rgf;
	}

	/**
	 * 获取组成材料的计量单位
	 *
	 * @param content
	 * @return
	 */
	public String getContentUnit(Content content) {
		// Returns "" when the content has no material.
		Material material = content.getMaterial();
		if (material == null) {
			return "";
		} else {
			return material.getCalcUnit();
		}
	}

	/**
	 * Returns every Quota under the sub-project's root project, not just those under the
	 * sub-project.
	 */
	public List<Quota> getQuotas(SubProject subProject) {
		if (subProject == null) {
			return null;
		}

		Project project = (Project) subProject.getRoot();
		List<BaseItem> childItemByClass = project
				.getChildItemByClass(Quota.class);

		return CollectionUtil.castDown(childItemByClass, Quota.class);
	}

	public List<Quota> getSelQuotasByUnitPrj(UnitProject unitProject) {
		return getQuotasByUnitPrj(unitProject, false);
	}

	/**
	 * When printing by level, a selected spec narrows the quotas to that spec, while any other
	 * selection uses the unit. A unit not under a Project yields an empty list. notSelect true
	 * returns every quota; false keeps only selected ones.
	 */
	private List<Quota> getQuotasByUnitPrj(UnitProject unitProject,
			boolean notSelect) {
		List<Quota> quotas = null;
		IBaseItem root = unitProject.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			// 按子项打印
			if (project.isPrintAsLevel()) {
				CostItem item = (CostItem) PrintCons.costItem;
				if (item instanceof SpecListing) {
					quotas = TypeCastUtil.filterAndCastToType(
							item.getChildrenByClass(Quota.class), Quota.class);
					return getSelQuotas(quotas, notSelect);

				} else {
					quotas = TypeCastUtil.filterAndCastToType(
							unitProject.getChildrenByClass(Quota.class),
							Quota.class);
					return getSelQuotas(quotas, notSelect);
				}

			} else {
				quotas = TypeCastUtil.filterAndCastToType(
						unitProject.getChildrenByClass(Quota.class),
						Quota.class);
				return getSelQuotas(quotas, notSelect);
			}
		}
		return new ArrayList<Quota>();
	}

	/**
	 * 获取项目（按层级打印时为选中项）下的定额
	 *
	 * @param project
	 * @return
	 */
	public List<Quota> getQuotasByPrj(Project project, boolean notSelect) {
		// When printing by level, any selected CostItem narrows the quotas. A null project returns
		// an empty list.
		List<Quota> quotas = null;
		if (project != null) {
			// 按子项打印
			CostItem costItem = project;
			if (project.isPrintAsLevel()
					&& PrintCons.costItem instanceof CostItem) {
				costItem = (CostItem) PrintCons.costItem;
			}

			quotas = TypeCastUtil.filterAndCastToType(costItem
					.getChildrenByClass(Quota.class), Quota.class);
			return getSelQuotas(quotas, notSelect);
		}
		return new ArrayList<Quota>();
	}

	public List<Quota> getQuotasByPrj(Project project) {

		return getQuotasByPrj(project, true);
	}

	/**
	 * An empty or null input is returned as it is, so a caller may get null back.
	 */
	private List<Quota> getSelQuotas(List<Quota> quotas, boolean notSelect) {
		if (CollectionUtil.isEmpty(quotas) || notSelect) {
			return quotas;
		}

		List<Quota> list = new ArrayList<Quota>();
		for (Quota quota : quotas) {
			if (quota.isSelected()) {
				list.add(quota);
			}
		}
		return list;
	}

	public String getRemark(Listing listing) {
		return CostItemUtil.getRemark(listing);
	}

	public String getRemark(Quota quota) {
		return CostItemUtil.getRemark(quota);
	}

	/**
	 * 根据人材机类型，取清单下工程量不为0的材料
	 *
	 * @param rcj
	 *            人材机类型
	 * @param listing
	 * @return
	 */
	public List<Material> getMataByRCJ(String rcj, Listing listing) {
		// rcj is a comma-separated type list. A material is kept when its type is listed and its
		// unrounded quantity at the listing is non-zero. An empty or null rcj gives null.
		if (StringUtil.isStringEmptyOrNull(rcj)) {
			return null;
		}

		String[] rcjTypes = rcj.split("\\,");
		Set<String> rcjSet = CollectionUtil.createSet(rcjTypes);
		Project project = (Project) listing.getRoot();
		MaterialList materialList = project.getMaterialList();

		List<Material> materials = new ArrayList<Material>();
		for (BaseItem item : materialList.getChildren()) {
			Material mate = (Material) item;
			if (!rcjSet.contains(mate.getRCJType())) {
				continue;

			}
			double allQty = mate.getQtyNoDec(listing.getId());
			if(NumberUtil.doubleIsZero(allQty)){
				continue;
			}

			materials.add(mate);
		}
		return materials;
	}

	/**
	 * 获取当前Listing下的所有定额子目编号
	 *
	 * @param listing
	 * @return
	 */
	public String getQuotaCodes(Listing listing) {
		// Takes direct Quota children only, joins their codes with "," and trims the trailing
		// comma. A listing with no quotas gives "".
		StringBuffer sb = new StringBuffer();
		if (listing.getChildren() == null) {
			return "";
		}

		for (BaseItem item : listing.getChildren()) {
			if (item instanceof Quota) {
				sb.append(((Quota) item).getCode());

				// 合在一起
				sb.append(",");
			}
		}

		if (sb.length() > 0) {
			return sb
					.substring(
							0, sb.length() - 1);
		}

		return "";
	}

	/**
	 * 按供应方提取材料（PARTY_B、PARTY_C、PARTY_D）
	 * @param unitProject
	 * @return
	 */
	public Collection<Material> getUnitMaterialsListPARTY_BWithoutSB(UnitProject unitProject) {
		// Providers PARTY_B, PARTY_C and PARTY_D, resolved through
		// getUnitMaterialsListByMProvider.
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();
		mpSet.add(MateProvider.PARTY_B);
		mpSet.add(MateProvider.PARTY_C);
		mpSet.add(MateProvider.PARTY_D);
		return getUnitMaterialsListByMProvider(unitProject, mpSet);
	}

	/**
	 * 生成法宝计算格式的费用汇总
	 *
	 * @param code
	 * @param filterName
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getUnitCostSumTab4FaBao(String code, String filterName,
			UnitProject unitProject) {
		// Forces MergeCosttabsum to true for the build and restores the saved value on both return
		// paths. For "ZJHZ" the sum codes replace the removal set, so subtotal rows disappear
		// before addZJHZFaBaoHJXM appends its own total rows. For "GF" the sum codes are added to
		// it, and "QT" keeps its own removal codes.
		boolean oldIsMerge = GlobalParams.getParams().getBoolParam("MergeCosttabsum", false);
		//合并基数和费率
		GlobalParams.getParams().setBoolParam("MergeCosttabsum", true);

		//1.取基类数据
		Set<String> sumCodes = getRemoveFeeCodes(code);
		if("ZJHZ".equals(code)){
			sumCodes = getSumCodes(code);

		}else if("GF".equals(code)){
			// Adding to the set works because getRemoveFeeCodes returns a new HashSet for "GF".
			sumCodes.addAll(getSumCodes(code));
		}

		List<BaseItem> sumTabItems = getUnitCostSumTabItems(code, filterName, unitProject, sumCodes);
		if(CollectionUtil.isEmpty(sumTabItems)){
			GlobalParams.getParams().setBoolParam("MergeCosttabsum", oldIsMerge);
			return sumTabItems;
		}

		//2.基数转为四类费
		transCostTabSumFabaoTotal(filterName, unitProject, sumTabItems);

		//3.根据需要添加单位工程费用合计和其中项目
		if("ZJHZ".equals(code)){
			addZJHZFaBaoHJXM(unitProject, sumTabItems);
		}

		// 恢复旧值
		GlobalParams.getParams().setBoolParam("MergeCosttabsum", oldIsMerge);

		return sumTabItems;
	}

	/**
	 * Produces four base values, one per LBF row prefixed JL_, YL_, BL_ and DL_ in a spec's "GF"
	 * table, in that slot order. A unit sums its children's arrays. A missing row leaves 0 in its
	 * slot, and any other item type returns zeros.
	 */
	private double[] getLBFFaBaoBase(CostItem costItem) {
		if(costItem instanceof UnitProject){
			double[] result = new double[4];
			for(BaseItem item : costItem.getChildren()){
				// Every child of a unit is cast to CostItem for the recursion.
				double[] subResult = getLBFFaBaoBase((CostItem)item);
				for(int i=0; i<4; i++){
					result[i] += subResult[i];
				}
			}
			return result;

		}else if(costItem instanceof SpecListing){
			double[] result = new double[4];
			IScript gFTable = costItem.getObjectByName("GF");
			if(gFTable== null){
				return result;
			}

			FlatCostTab ct = (FlatCostTab) gFTable;
			int itemIndexByCode = ct.getItemIndexByCode("JL_LBF");
			if (itemIndexByCode >= 0) {
				FlatCalcCostItem cItem = (FlatCalcCostItem) ct
						.getItem(itemIndexByCode);
				result[0] = cItem.getBaseValue();
			}

			itemIndexByCode = ct.getItemIndexByCode("YL_LBF");
			if (itemIndexByCode >= 0) {
				FlatCalcCostItem cItem = (FlatCalcCostItem) ct
						.getItem(itemIndexByCode);
				result[1] = cItem.getBaseValue();
			}

			itemIndexByCode = ct.getItemIndexByCode("BL_LBF");
			if (itemIndexByCode >= 0) {
				FlatCalcCostItem cItem = (FlatCalcCostItem) ct
						.getItem(itemIndexByCode);
				result[2] = cItem.getBaseValue();
			}

			itemIndexByCode = ct.getItemIndexByCode("DL_LBF");
			if (itemIndexByCode >= 0) {
				FlatCalcCostItem cItem = (FlatCalcCostItem) ct
						.getItem(itemIndexByCode);
				result[3] = cItem.getBaseValue();
			}

			return result;
		}

		return new double[4];
	}

	/**
	 * 生成法宝计算格式的规费
	 *
	 * @param code
	 * @param filterName
	 * @param type
	 * @param unitProject
	 * @return
	 */
	public List<BaseItem> getGFCostSumTab4Fabao(String code, String filterName,
			String type, UnitProject unitProject) {
		// 合并基数和费率
		boolean oldIsMerge = GlobalParams.getParams().getBoolParam("MergeCosttabsum", false);
		// Saves the merge flag and sets it, then calls getUnitCostSumTab4FaBao. That call saves
		// the now-true value and restores true, so only the outer restore brings back the caller's
		// original value.
		GlobalParams.getParams().setBoolParam("MergeCosttabsum", true);

		// 1.获取法宝格式的费用汇总表
		List<BaseItem> costSumItems = getUnitCostSumTab4FaBao(code, filterName,
				unitProject);
		if (CollectionUtil.isEmpty(costSumItems)) {
			GlobalParams.getParams().setBoolParam("MergeCosttabsum", oldIsMerge);
			return costSumItems;
		}

		// 2.取劳保费项
		CostItem curItem = unitProject;
		Project project = (Project) curItem.getRoot();
		if (project.isPrintAsLevel()
				&& PrintCons.costItem instanceof SpecListing) {
			curItem = (CostItem) PrintCons.costItem;
		}

		CostTabSum lbfItem = null;
		for (BaseItem baseItem : costSumItems) {
			CostTabSum sum = (CostTabSum) baseItem;
			// Only the first row coded "LBF" is rewritten. Its name includes the type, its total
			// becomes the class-specific total, and its rate is total / base × 100 rounded to 3:
			// 30 over 1000 gives 3.0, and a zero base gives 0.
			if ("LBF".equals(sum.getCode())) {
				sum.setName(String.format("劳保费(按%s)", type));
				lbfItem = sum;
				break;
			}
		}

		if (lbfItem != null) {
			double[] calcLBFBase = getLBFFaBaoBase(curItem);
			double baseValue = 0.0;
			double total = 0.0;
			// The three literal types select slots 0 to 2. Any other type, including null, selects
			// slot 3 and the DL values.
			if ("甲类".equals(type)) {
				baseValue = calcLBFBase[0];
				total = lbfItem.getJlTotal();

			} else if ("乙类".equals(type)) {
				baseValue = calcLBFBase[1];
				total = lbfItem.getYlTotal();

			} else if ("丙类".equals(type)) {
				baseValue = calcLBFBase[2];
				total = lbfItem.getBlTotal();
			} else {
				baseValue = calcLBFBase[3];
				total = lbfItem.getDlTotal();
			}

			lbfItem.setTotal(total);
			// A GFCostTabSum keeps the base as a number; other summary rows get it as an
			// expression string.
			if(lbfItem instanceof GFCostTabSum){
				((GFCostTabSum)lbfItem).setBaseValue(baseValue);
			}else{
				lbfItem.setBaseExpression(String.valueOf(baseValue));
			}
			if (NumberUtil.doubleIsZero(baseValue)) {
				lbfItem.setRate(0D);
			} else {
				lbfItem.setRate(FuncMath.roundFloatTo(
						total / baseValue * 100D, 3));
			}
		}

		// 3.添加合计行
		GFCostTabSum addItem = new GFCostTabSum(null, null);
		addItem.setSno("");
		addItem.setName("劳保费按" + type + "计取的规费合计");
		addItem.setRate(100D);

		Double total = 0D;
		if ("甲类".equals(type)) {
			total = curItem.getValueByName("JL_GF");
		} else if ("乙类".equals(type)) {
			total = curItem.getValueByName("YL_GF");
		} else if ("丙类".equals(type)) {
			total = curItem.getValueByName("BL_GF");
		} else {
			total = curItem.getValueByName("DL_GF");
		}
		total = total == null ? 0D : total;

		addItem.setTotal(total);
		addItem.setBaseValue(total);
		addItem.setRate(100D);

		costSumItems.add(addItem);

		// 恢复旧值
		GlobalParams.getParams().setBoolParam("MergeCosttabsum", oldIsMerge);

		return costSumItems;
	}

	/**
	 * 法宝费用汇总基数转换为四类费用
	 *
	 * @param filterName
	 * @param unitProject
	 * @param sumTabItems
	 */
	private void transCostTabSumFabaoTotal(String filterName,
			UnitProject unitProject, List<BaseItem> sumTabItems) {

		// First copies each row's total into all four class totals. It then overwrites a class
		// total wherever the scope item has a value named by that class prefix plus the row's
		// code; code SJ, for example, reads JL_SJ, YL_SJ, BL_SJ and DL_SJ.
		for (Iterator<BaseItem> iterator = sumTabItems.iterator(); iterator.hasNext();) {
			BaseItem baseItem = iterator.next();
			if (!(baseItem instanceof CostTabSum)) {
				continue;
			}

			CostTabSum sum = (CostTabSum) baseItem;
			String feeCode = sum.getCode();
			if(StringUtil.isStringEmptyOrNull(feeCode)){//无编号的费用项删除掉
				iterator.remove();
			}

			String name = sum.getName();

			// A name containing "(劳保费" is cut at that point; names without it are left as they
			// are.
			int index = name.indexOf("(劳保费");
			//去除括号内劳保费描述
			if(index >= 0){
				sum.setName(name.substring(0, index));
			}

			sum.setJlTotal(sum.getTotal());
			sum.setYlTotal(sum.getTotal());
			sum.setBlTotal(sum.getTotal());
			sum.setDlTotal(sum.getTotal());

			//取费信息转换为公式可以取值的费用
			if ("按招标规定".equals(filterName)) {
				// For this filter name, four codes are renamed before the prefixed lookups, and
				// the row's code is changed to match.
				if ("GFQYHJ".equals(feeCode)) {
					feeCode = "GFHJ";
				} else if ("JGTJJJQY".equals(feeCode)) {
					feeCode = "JGTJJJ";
				} else if ("SJQY".equals(feeCode)) {
					feeCode = "SJ";
				} else if ("LBFHDKLB".equals(feeCode)) {
					feeCode = "LBF";
				}

				sum.setCode(feeCode);
			}

			// The scope is the selected spec when printing by level, otherwise the unit. It is
			// recomputed for each row, with the same result every time.
			CostItem curItem = unitProject;
			Project project = (Project) curItem.getRoot();
			if (project.isPrintAsLevel()
					&& PrintCons.costItem instanceof SpecListing) {
				curItem = (CostItem) PrintCons.costItem;
			}

			Double value = curItem.getValueByName("JL_" + feeCode);
			if (value != null) {
				sum.setJlTotal(value);
			}

			value = curItem.getValueByName("YL_" + feeCode);
			if (value != null) {
				sum.setYlTotal(value);
			}

			value = curItem.getValueByName("BL_" + feeCode);
			if (value != null) {
				sum.setBlTotal(value);
			}

			value = curItem.getValueByName("DL_" + feeCode);
			if (value != null) {
				sum.setDlTotal(value);
			}
		}
	}

	/**
	 * 根据需要添加单位工程费用合计和其中项目
	 *
	 * @param unitProject
	 * @param sumTabItems
	 */
	private void addZJHZFaBaoHJXM(UnitProject unitProject,
			List<BaseItem> sumTabItems) {
		// 取专业工程对象
		CostItem curItem = unitProject;
		// The subtotal row is added only when the scope has a JL_DWGCALLBHDB value. The total row
		// is always added, with unset class totals left at the CostTabSum defaults.
		Project project = (Project) curItem.getRoot();
		if (project.isPrintAsLevel()&& PrintCons.costItem instanceof SpecListing) {
			curItem = (CostItem) PrintCons.costItem;
		}

		// 根据需要添加单位工程费用和其中项目
		CostTabSum addItem = new CostTabSum();
		Double value = curItem.getValueByName("JL_DWGCALLBHDB");
		if (value != null) {
			addItem.setSno("");
			addItem.setName("单位工程费小计");

			if (value != null) {
				addItem.setJlTotal(value);
			}

			value = curItem.getValueByName("YL_DWGCALLBHDB");
			if (value != null) {
				addItem.setYlTotal(value);
			}

			value = curItem.getValueByName("BL_DWGCALLBHDB");
			if (value != null) {
				addItem.setBlTotal(value);
			}

			value = curItem.getValueByName("DL_DWGCALLBHDB");
			if (value != null) {
				addItem.setDlTotal(value);
			}
			sumTabItems.add(addItem);
		}

		// The second row reuses the variable but is a new object, so the subtotal row already
		// added is not affected.
		addItem = new CostTabSum();
		addItem.setSno("");
		addItem.setName("单位工程费合计");

		value = curItem.getValueByName("JL_ZJHZ");
		if (value != null) {
			addItem.setJlTotal(value);
		}

		value = curItem.getValueByName("YL_ZJHZ");
		if (value != null) {
			addItem.setYlTotal(value);
		}

		value = curItem.getValueByName("BL_ZJHZ");
		if (value != null) {
			addItem.setBlTotal(value);
		}

		value = curItem.getValueByName("DL_ZJHZ");
		if (value != null) {
			addItem.setDlTotal(value);
		}

		sumTabItems.add(addItem);
	}

	/**
	 * 获取项目的税率
	 *
	 * @param sjCode
	 * @param subProject
	 * @return
	 */
	public double getSJRate(String sjCode,SubProject subProject){
		// Delegates to the root project's rate lookup. Returns 0 when there is no root.
		Project project = (Project)subProject.getRoot();
		if (project != null){
			return project.getSJRate(sjCode);
		}
		return 0;
	}


	/**
	 * 获取清单下各定额子目的主材价格显示
	 *
	 * @param listing
	 * @return
	 */
	public String getZCDisplay(Listing listing){
		// Joins the per-quota displays with commas, skipping empty ones and "0". A listing without
		// children, or a null listing, gives "".
		StringBuffer sb = new StringBuffer();
		if(listing != null){
			if(listing.hasChildren()){
				List<Quota> quotas = listing.getChildrenByClass(Quota.class);
				for(Quota quota:quotas){
					String zcDisplay = getZCDisplay(quota);
					if(!StringUtil.isStringEmptyOrNull(zcDisplay) && !StringUtil.sameStr("0", zcDisplay)){
						sb.append(zcDisplay);
						sb.append(",");
					}
				}
				if(sb.length()>0){
					sb.deleteCharAt(sb.length()-1);
				}
				return sb.toString();
			}else{
				return "";
			}
		}
		return "";
	}

	/**
	 * 获取定额子目中主材的价格显示
	 *
	 * @param quota
	 * @return
	 */
	public String getZCDisplay(Quota quota){
		// Lists the market prices of Z and CZ contents, formatted by formatDecimalByDef and
		// comma-separated. A result of exactly "0" becomes "", while "0,0" is kept.
		StringBuffer sb = new StringBuffer();

		List<BaseItem> zcList =  getZCList(quota);
		if(zcList != null && zcList.size() > 0){
			Content c;
			for(BaseItem bi:zcList){
				if(bi instanceof Content){
					c = (Content)bi;
					if(c.getMaterial() == null){
						continue;
					}
					String curType = c.getMaterial().getRCJType();
					if("Z".equals(curType) || "CZ".equals(curType)){
						sb.append(StringUtil.formatDecimalByDef(c.getMarketPrice())).append(',');
					}
				}

			}
		}

		if(sb.length() > 0){
			sb.deleteCharAt(sb.length()-1);
		}
		String zcDisplay = sb.toString();
		//结果为0时返回空
		if(StringUtil.sameStr("0", zcDisplay)){
			return "";
		}
		return zcDisplay;
	}

	/**
	 * 获取quota中所有的主材组成
	 *
	 * @param quota
	 * @return
	 */
	private List<BaseItem> getZCList(Quota quota){
		// Returns direct Content children whose material type is Z or CZ. Contents without a
		// material are skipped.
		List<BaseItem> result = new ArrayList<BaseItem>();
		List<BaseItem> items = quota.getChildren();
		Content c;
		if(items != null && items.size() > 0){
			for(BaseItem bi:items){
				if(bi instanceof Content){
					c = (Content)bi;
					if(c.getMaterial() == null){
						continue;
					}
					String curType = c.getMaterial().getRCJType();
					if("Z".equals(curType) || "CZ".equals(curType)){
						result.add(bi);
					}
				}
			}
		}

		return result;
	}

	/**
	 * 获取全要素造价数据
	 * @param type
	 * @param model
	 * @return
	 */
	public List<JSONObject> getFullCostDataModels(String type,
			SpecListingReportModel model) {
		// Unit-cost items go to getFullCostItemsByUnitCost; all others go to
		// getFullCostItemsBySpecCost.
		List<JSONObject> models = null;
		CostItem costItem = model.getCostItem();
		if (CostItemUtil.isUnitCost(costItem)) {
			models = FullCostDataSourceHelper.getFullCostItemsByUnitCost(type,costItem);
			return models;
		}
		models = FullCostDataSourceHelper.getFullCostItemsBySpecCost(type,costItem);
		return models;
	}

	/**
	 * 其他项目费汇总表
	 * @param unitProject
	 * @return
	 */
	public List<SpecListingReportModel> getUnitQTFYHZ(
			UnitProject unitProject) {
		// Builds one synthetic CostItem carrying the unit's QTFY value as its total and wraps it
		// in a one-element model list, so the template gets a single row.
		CostItem costItem = new CostItem();
		costItem.setName("其他项目费");
		double value = ValueSetUtil.getValue("QTFY", unitProject.getResultValueSet());
		costItem.setTotal(value);
		SpecListingReportModel model = new SpecListingReportModel(costItem);
		return CollectionUtil.createList(model);
	}

	/**
	 * 获取全要素造价的0级子项
	 */
	public List<SpecListingReportModel> getUnitFullChildrenLevelZero(String type,
																	 UnitProject unitProject){
		// Same selection as getUnitChildrenLevelZero. The difference is the true flag passed to
		// SpecListingReportModel for caption rows.
		List<SpecListing> children = TypeCastUtil.filterAndCastToType(
				unitProject.getFilterChildrenByItem(), SpecListing.class);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}

		List<SpecListingReportModel> models = null;
		// 费用汇总只需获取子项的信息
		if(!CostItemUtil.isUnitCost(unitProject)){
			models = new ArrayList<SpecListingReportModel>();

			for(SpecListing specListing : children){
				models.add(new SpecListingReportModel(specListing));
			}

			return models;
		}

		models = new ArrayList<SpecListingReportModel>();
		for(SpecListing specListing : children){
			IScript object = specListing.getObjectByName(type);
			if(!(object instanceof CostItem)){
				continue;
			}

			CostItem ci = (CostItem) object;
			if(ReportFilterUtil.isAddItem(ci)){
				CostItem cItem = (CostItem)object;
				List<CostItem> items = CalcUtil.getItems(cItem, 0);
				if(CollectionUtil.isEmpty(items)){
					continue;
				}

				List<BaseItem> subItems = CollectionUtil.castUp(items, BaseItem.class);
				genFullChildrenByUnitCost(models,subItems);

			}
		}

		return models;
	}

	private void genFullChildrenByUnitCost(List<SpecListingReportModel> models, List<BaseItem> children){
		if(CollectionUtil.isEmpty(children)){
			return;
		}

		// 获取子项目造价信息
		for(BaseItem baseItem : children){
			if(baseItem instanceof Caption){
				//按条件过滤
				if(ReportFilterUtil.isAddItem(baseItem)){
					// 造价类别
					models.add(new SpecListingReportModel((CostItem)baseItem, true));
				}
			}
		}
	}


	/**
	 * 项目主要材料
	 * @param project
	 * @return
	 */
	public Collection<Material> getProjectMainMaterials(Project project) {
		// All-provider materials from getProjectMaterials, narrowed and sorted by
		// getProjectMainMates.
		Collection<Material> prjMaterials = getProjectMaterials(project);
		return getProjectMainMates(project, prjMaterials);
	}

	/**
	 * 从材料中筛选主材（材料或设备），按合价降序排列
	 *
	 * @param project
	 * @param prjMaterials
	 * @return
	 */
	private Collection<Material> getProjectMainMates(Project project,
			Collection<Material> prjMaterials) {
		// Returns null for empty input. Print-as-level is switched off while main materials that
		// are CL materials or of type SB are picked, and is restored right after the loop.
		if (CollectionUtil.isEmpty(prjMaterials)) {
			return null;
		}
		List<Material> listMaterial = new ArrayList<Material>();

		// 筛选时临时取消按层级打印
		boolean isPrintAsLevel = project.isPrintAsLevel();
		project.setPrintAsLevel(false);
		for (Material material : prjMaterials) {
			if (!material.isMainMate()) {
				continue;
			}

			if (!(zyclsbUtil.isCLMate(material) || "SB".equals(material.getRCJType()))) {
				continue;
			}

			listMaterial.add(material);
		}
		project.setPrintAsLevel(isPrintAsLevel);

		// 按“合价”倒序排列
		List<SortInfo> sortInfoListOld = project.getMaterialList().getSortInfoList();

		// A temporary one-entry sort info, made of the literal text and sort type shown, replaces
		// the material list's own settings for this sort. The previous list is put back right
		// after.
		List<SortInfo> sortInfoList = new ArrayList<SortInfo>();
		SortInfo sortInfo = new SortInfo();
		sortInfo.setText("合价");
		sortInfo.setNo(0);
		sortInfo.setSortType("降");
		sortInfoList.add(sortInfo);
		project.getMaterialList().setSortInfoList(sortInfoList);

		// The sort key is the project's own id.
		MaterialComparatorUtil.sortMaterialBySortInfo(listMaterial, project, project.getId());

		// 恢复旧值
		project.getMaterialList().setSortInfoList(sortInfoListOld);

		// When material sorting is enabled, this call reorders the list again using the restored
		// sort info.
		sortMaterial(listMaterial, project);

		return listMaterial;
	}

	/**
	 * 项目所有供应方的材料（按全部工程量，含设备）
	 * @param project
	 * @return
	 */
	public Collection<Material> getProjectMaterials(Project project) {

		// Uses all four providers, ALLQTY quantities and no equipment filter, through the
		// single-mode path, sorting on the active project. Both PrintCons settings are restored
		// afterwards.
		HashSet<MateProvider> mpSet = new HashSet<MateProvider>();

		mpSet.add(MateProvider.PARTY_A);
		mpSet.add(MateProvider.PARTY_B);
		mpSet.add(MateProvider.PARTY_C);
		mpSet.add(MateProvider.PARTY_D);

		MATE_QTY_TYPE mateQty = PrintCons.MateQty;
		boolean filterEquipment = PrintCons.isFilterEquipment();
		PrintCons.MateQty = MATE_QTY_TYPE.ALLQTY;
		PrintCons.setFilterEquipment(false);

		Collection<Material> result = getUnitMaterialsForSingle(null, mpSet);

		PrintCons.MateQty = mateQty;
		PrintCons.setFilterEquipment(filterEquipment);
		return result;
	}
}
