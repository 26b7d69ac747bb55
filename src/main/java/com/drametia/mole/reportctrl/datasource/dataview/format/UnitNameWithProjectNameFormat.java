/*
 * Formats a unit-name report field. A Project bean yields its own name. Any other bean is treated
 * as a UnitProject, and when the global parameter is on, its root project's name is prepended with
 * a separator chosen from the field title.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.StringUtil;

/**
 * 单位名称-格式化: 按全局参数在单位名称前加上工程名称
 * 注意: 传入的bean是Project时直接返回工程名称，否则按UnitProject处理
 *
 */
public class UnitNameWithProjectNameFormat implements IJRFieldValueFormat {

	/** 
	 * @see IJRFieldValueFormat#format(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public String format(Object bean, String fieldTitle, Object value) {
		String unitTitleName = (String) value;
		if(bean instanceof Project){
			String projectName  = ((Project)bean).getName();
			return StringUtil.isStringEmptyOrNull(projectName) ? unitTitleName :projectName;
		}else{
			UnitProject unit = (UnitProject) bean;
			if(GlobalParamsUtils.isContainProjectName()){
				IBaseItem root = unit.getRoot();
				if(root instanceof Project){
					Project project = (Project)root; 
						// Example: project "A" and unit "B" give "A B" for a title ending in 空格
						// and "A_B" otherwise. An empty project name leaves just the unit name.
						return StringUtil.isStringEmptyOrNull(project.getName()) ? unitTitleName : project.getName() + getSeparator(fieldTitle) + unitTitleName;
				}
			}
		}
		// Reached when the parameter is off or the unit's root is not a Project, so the value
		// comes back unchanged.
		return unitTitleName;
	}
	
	private String getSeparator(String fieldTitle){
		if(fieldTitle.endsWith("空格")){
			return " ";
		}
		return "_";
	}
}
