/*
 * Prefixes a sub-project name with its root project's name when
 * GlobalParamsUtils.isContainProjectName is true. Otherwise, or when the root is not a Project or
 * the project has an empty name, it returns the plain value.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.StringUtil;

public class SubNameWithProjectNameFormat implements IJRFieldValueFormat {

	@Override
	public String format(Object bean, String fieldTitle, Object value) {
		SubProject sub = (SubProject) bean;
		String subTitleName = (String) value;
		if (GlobalParamsUtils.isContainProjectName()) {
			IBaseItem root = sub.getRoot();
			if (root instanceof Project) {
				Project project = (Project) root;
				return StringUtil.isStringEmptyOrNull(project.getName()) ? subTitleName : new StringBuilder(project.getName()).append(getSeparator(fieldTitle)).append(subTitleName).toString();
			}
		}
		return subTitleName;
	}

	/**
	 * Titles ending in "空格" join with a space and all others with an underscore: project "P" and
	 * sub "S" give "P S" or "P_S".
	 */
	private String getSeparator(String fieldTitle) {
		if (fieldTitle.endsWith("空格"))
			return " ";
		return "_";
	}

}
