/*
 * Feeds a report whose single row is the project itself, and a parameter map built from that
 * project. The map holds the project name, one survey item's value, two subreport directories
 * under the report file path, and quota price and quantity precisions. It also holds two lists:
 * selected, printable materials sorted by ReportHelpDataSource, and equipment models kept only
 * when ReportFilterUtil finds a nonzero price. The map is stored in a field on first use, so each
 * instance answers every later call with that same map.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectDataSource implements IReportFillData {

	private Map<String, Object> result;

	private static double MIN_QTY =0.0001;

	/**
	 * Any non-Project input, including null, gives null instead of a collection.
	 */
	public Collection<?> getDSCollection(Object data, ReportConfig config) {
		if (data instanceof Project) {
			Project project = (Project) data;
			if (null != project) {
				List<BaseItem> list = new ArrayList<BaseItem>();
				list.add(project);
				return list;
			}
		}
		return null;
	}

	public Map<String, Object> getParamaters(Object data) {
		if (data == null) {
			return null;
		}
		// Built only once; a later call with a different project still returns the map built for
		// the first one.
		if (result == null) {
			result = new HashMap<String, Object>();
			if (data instanceof Project) {
				Project project = (Project) data;
				result.put("工程名称", project.getName());
				result.put("标段", project.getSurvey().getItemByName("标段")
						.getValue());
				result.put("SUBREPORT_DIR", SystemPathInfo.getReportFilePath()
						+ "/report/design/");
				result.put("定额精度",project.getProjectParam().getPrecision(
						new Quota(), "Price"));
				result.put("定额工程量精度", project.getProjectParam().getPrecision(
						new Quota(), "Qty"));
				result.put("SUBREPORT_DIR_13",SystemPathInfo.getReportFilePath()+"/报表/13清单/design/");
				result.put("工程主要材料汇总表", getProjectMainMaterialList(project));
				result.put("工程设备表", getSBEquipmentsList(project));
				return result;
			}
			return null;
		}
		return result;
	}

	/**
	 * @param project
	 *            影响设备的工程<br>
	 *            （设备下价不为0的设备model）
	 */
	public Collection<EquipModel> getSBEquipmentsList(Project project) {
		List<EquipModel> models = new ArrayList<EquipModel>();
		for (Equipment equip : project.getEquipmentList()
				.getAllEquipmentsByCostQuota(project)) {
			EquipModel model = EquipModel.from(equip, project);
			if(ReportFilterUtil.isEquipPriceNotZero(model)){
				models.add(model);
			}
		}
		return models;
	}

	/**
	 * 获得工程的主要材料汇总表<br>
	 * 即只保留可打印且已选中的材料，并排序
	 */
	private List<Material> getProjectMainMaterialList(Project project) {
		List<BaseItem> list = project.getMaterialList().getChildren();
		if (list == null)
			return null;
		List<Material> result = new ArrayList<Material>();
		long id = project.getId();
		// When printing by level and the shared print item is a CostItem, its id replaces the
		// project id, so printability is checked against the item being printed.
		if(project.isPrintAsLevel()){
			if (PrintCons.costItem instanceof CostItem) {
				id=((CostItem)PrintCons.costItem).getId();
			}
		}
		ReportHelpDataSource helpSource=new ReportHelpDataSource();
		for (BaseItem baseItem : list) {
			// Every child of the material list is assumed to be a Material; any other type throws
			// ClassCastException.
			Material material = (Material) baseItem;
			if(helpSource.canMaterialPrint(material,id)){
				if(material.isSelected())
					result.add(material);
			}
		}
		// The return value of sortMaterial is ignored, so any ordering must be applied to result
		// itself.
		ReportHelpDataSource dataSource=new ReportHelpDataSource();
		dataSource.sortMaterial(result, project);
		return result;
	}
}
