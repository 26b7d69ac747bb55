/*
 * Supplies as report rows the project's materials whose total quantity for the project id is above
 * zero, and a parameter map carrying only the project name.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工程材料数据源，只保留数量大于0的材料
 */
public class ProjectMaterialDataSource implements IReportFillData {

	private Map<String, Object> result;

	@Override
	public Collection<?> getDSCollection(Object data, ReportConfig config) {
		if (data instanceof Project) {
			Project project = (Project) data;
			if (null != project) {
				List<BaseItem> list = project.getMaterialList().getChildren();
				if (list == null)
					return null;
				List<Material> result = new ArrayList<Material>();
				long id = project.getId();
				// The project id is stored on the material list before quantities are read, and
				// the same id is passed to getAllQty.
				project.getMaterialList().setTmpID(id);
				for (BaseItem baseItem : list) {
					Material material = (Material) baseItem;
					// Strictly positive only: a material with quantity 0 or below is left out.
					if(material.getAllQty(id)>0){
						result.add(material);
					}
				}
				return result;
			}
		}
		return null;
	}

	@Override
	public Map<String, Object> getParamaters(Object data) {
		if (data == null) {
			return null;
		}
		// Built once per instance; non-Project data caches and returns an empty map.
		if (result == null) {
			result = new HashMap<String, Object>();
			if (data instanceof Project) {
				Project project = (Project) data;
				result.put("工程名称", project.getName());
			}
			return result;
		}
		return result;
	}

}
