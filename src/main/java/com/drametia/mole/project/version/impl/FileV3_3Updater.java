/*
 * Migrates a project file to format 3.3 in three steps on the same project. It copies one boolean
 * parameter into a new one and rewrites material class types that contain "PC". For projects whose
 * survey names a particular fee quota, it fixes one survey item's expression and adds a sibling
 * item after it when that item is absent.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.StringUtil;

/**
 * @功能 3.3版本工程格式更新类
 */
public class FileV3_3Updater extends AbstractUpdater {

	private static final String VERSION = "3.3";
	
	public FileV3_3Updater() {
		super(VERSION);
	}
	
	@Override
	public void updateProject(Project project, boolean withProcess) {
		updateProjectParam(project.getProjectParam());
		updateErrorMateCtype(project);
		updatePrjSurvey(project);
	}

	private void updatePrjSurvey(Project project) {
		Survey survey = project.getSurvey();
		if(survey == null) {
			return;
		}
		
		SurveyItem item = survey.getItemByName("费用定额");
		if(item == null) {
			return;
		}
		
		if("厦门(清单08)".equals(item.getValue())) {
			SurveyItem auditItem = project.getSurvey().getItemByName("审前总造价");
			if(auditItem != null) {
				// The expression is reset and recalculated only when it differs, so an already
				// migrated project is left as is.
				if(!"SQ_ZJHZQY".equals(auditItem.getEditValue())) {
					auditItem.setEditValue("SQ_ZJHZQY");
					auditItem.calcExpr();
				}
				
				// The position is taken from the first item so the new item can be placed
				// immediately after it.
				int idx = survey.getSurveyItems().indexOf(auditItem);
				auditItem = project.getSurvey().getItemByName("审前总造价(劳保费按招标)");
				// The item is created only when no item with this name exists, which keeps
				// repeated runs from adding duplicates; calcExpr runs after it has been inserted.
				if(auditItem == null) {
					auditItem = new SurveyItem();
					auditItem.setLevel(2);
					auditItem.setName("审前总造价(劳保费按招标)");
					auditItem.setEditValue("SQ_HJ");
					auditItem.setClassType(SurveyItem.ClassType.EXPRESSION);
					auditItem.setReadOnly(true);
					auditItem.setSystem(true);
					auditItem.setAddToSummary(false);
					auditItem.setVisible(true);
					auditItem.setCatalogue(127);
					survey.add(idx + 1, auditItem);
					auditItem.calcExpr();
				}
			}
		}
	}

	private void updateErrorMateCtype(Project project) {
		MaterialList materialList = project.getMaterialList();
		if(materialList == null || !materialList.hasChildren()) {
			return;
		}
		
		for(BaseItem item : materialList.getChildren()) {
			if(!(item instanceof Material)) {
				continue;
			}
			Material mate = (Material)item;
			String cType = mate.getCType();
			if(StringUtil.isStringEmptyOrNull(cType)) {
				continue;
			}
			
			// The stored type ends up fully upper-cased: "pc5" becomes "PC5" and then "P125", and
			// "PCPC" becomes "P12P12".
			cType = cType.toUpperCase();
			if(!cType.contains("PC")) {
				continue;
			}
			
			cType = cType.replaceAll("PC", "P12");
			mate.setCType(cType);
		}
	}

	private void updateProjectParam(IProjectParam param) {
		// The new parameter takes the old parameter's current value.
		param.setBoolParam("statiticsYjdeGRSN", param.getBoolParam("statiticsYjde"));
	}
}
