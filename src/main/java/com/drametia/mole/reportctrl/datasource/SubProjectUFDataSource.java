/*
 * Supplies the report's row collection and its shared parameters for a Project. The rows are the
 * project's children, and the parameter map is built once and kept in an instance field. On the
 * first non-null call, that map is filled with the project name, report directories and precision
 * settings. It also gets the material and main-material lists, a summed measure-cost total, the
 * survey's 标段 value and the tax rate. Later calls return the same map whatever argument they pass.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubProjectUFDataSource implements IReportFillData
{

	/**
	 * Cached parameter map: it is filled on the first non-null call and returned unchanged
	 * afterwards, so one instance serves one project.
	 */
	private Map<String, Object> result;

	/**
	 * Materials whose absolute total quantity is at or below 0.0001 are treated as zero and left
	 * out of the material list.
	 */
	private static double MIN_QTY = 0.0001;

	public Collection<?> getDSCollection(Object data, ReportConfig config)
	{
		if (data instanceof Project) {
			Project project = (Project) data;
			if (project != null) {
				return project.getChildrenbyItem();
			}
		}
		return null;
	}

	/**
	 *设置公共参数
	 */
	public Map<String, Object> getParamaters(Object data) {
		if (data == null) {
			return null;
		}
		// Building happens only while the cache is empty. If the first non-null argument is not a
		// Project, the field stays an empty map, and later calls return that empty map.
		if (result == null) {
			result = new HashMap<String, Object>();
			if (data instanceof Project) {
				Project project = (Project) data;
				// Must run before the other puts only in the sense that it writes into the same
				// map; it adds the 措施项目汇总 entry.
				setCSTotal(project, result);
				result.put("工程名称", project.getName());
				result.put("USER_SUBREPORT_DIR", SystemPathInfo.getReportFilePath() + "/report/");
				result.put("SUBREPORT_DIR", SystemPathInfo.getReportFilePath() + "/report/design/");
				result.put("SUBREPORT_DIR_13", SystemPathInfo.getReportFilePath() + "/报表/13清单/design/");
				result.put("定额精度", project.getProjectParam().getPrecision(new Quota(), "Price"));
				result.put("定额工程量精度", project.getProjectParam().getPrecision(new Quota(), "Qty"));
				result.put("工程材料汇总表", getProjectMaterialList(project));
				result.put("工程主要材料汇总表", getProjectMainMaterialList(project));

				// 设置分类标准名称表头
				result.put("自定义分类材料清单表标题", PrintCons.materialGroupName + "清单表");
				result.put("自定义分类材料价格表标题", PrintCons.materialGroupName + "价格表");
				
				Survey survey = project.getSurvey();
				result.put("标段", getSurveyValue(survey, "标段"));
				result.put("税率", project.getSJ());
				return result;
			} else {
				return null;
			}
		} else {
			return result;
		}
	}

	/**
	 * Returns an empty string when the survey has no item of that name or the item's value is
	 * null; the survey itself must not be null.
	 */
	private String getSurveyValue(Survey survey, String surName)
	{
		SurveyItem surItem = survey.getItemByName(surName);
		return (surItem == null ? "" : surItem.getValue() == null ? "" : surItem.getValue());
	}

	/**
	 * Sums the total of the cost table behind the "CS" script of every SpecListing below the item.
	 * When printing by level and PrintCons.costItem is a CostItem, that item replaces the project;
	 * if it is itself a SpecListing, only it is counted. Listings whose CS script is not a
	 * StepCost, or has no cost table, add nothing. For example, CS totals of 100 and 250 store
	 * 350, and no listings store 0.
	 */
	private void setCSTotal(Project project, Map<String, Object> result) {
		CostItem item = (CostItem) project;
		if (PrintCons.costItem instanceof CostItem && project.isPrintAsLevel()) {
			item = (CostItem) PrintCons.costItem;
		}
		Class calcClasses[] = { SpecListing.class };
		List<BaseItem> list = item.getChildItemByClass(calcClasses, calcClasses);
		double value = 0D;
		if ((item instanceof SpecListing) && project.isPrintAsLevel()) {
			list = new ArrayList<BaseItem>();
			list.add(item);
		}
		if (!CollectionUtil.isEmpty(list)) {
			for (BaseItem child : list) {
				SpecListing specListing = (SpecListing) child;
				IScript script = specListing.getObjectByName("CS");
				if (script instanceof StepCost) {
					StepCost stepCost = (StepCost) script;
					CostTab costTab = stepCost.getCostTab();
					if (costTab != null) {
						value += costTab.getTotal();
					}
				}
			}
		}
		result.put("措施项目汇总", value);
	}

	/**
	 * Returns an empty list rather than null when the project's material list has no children.
	 * Materials of type SB are skipped before the quantity test.
	 */
	private List<Material> getProjectMaterialList(Project project)
	{
		List<BaseItem> list = project.getMaterialList().getChildren();
		List<Material> result = new ArrayList<Material>();
		if (list == null)
		{
			return result;
		}
		// 材料汇总清单-过滤掉自定义设备费的材料
		long id = project.getId();
		for (BaseItem baseItem : list)
		{
			Material material = (Material) baseItem;
			// 材料类型为SB(设备)则排除掉
			if ("SB".equalsIgnoreCase(material.getRCJType()))
				continue;
			// 材料汇总数量为0 则不显示此材料行
			if (Math.abs(material.getAllQty(id)) > MIN_QTY)
			{
				result.add(material);
			}
		}

		return result;
	}

	/**
	 * Unlike the full material list, this returns null when there are no children. Inclusion needs
	 * both ReportHelpDataSource.canMaterialPrint for this project id and the main-material flag.
	 */
	private List<Material> getProjectMainMaterialList(Project project)
	{
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null)
		{
			return null;
		}
		List<Material> result = new ArrayList<Material>();
		ReportHelpDataSource helpSource = new ReportHelpDataSource();
		long id = project.getId();
		for (BaseItem baseItem : list)
		{
			Material material = (Material) baseItem;
			if (helpSource.canMaterialPrint(material, id) && material.isMainMate())
			{
				result.add(material);
			}
		}
		return result;
	}
}
