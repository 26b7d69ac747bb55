/*
 * Builds a UnitProject and keeps it as state, so buildRuleList, buildCostTabTemplate and
 * getUnitProject act on the last unit built or set through setUnitProject. Calling buildRuleList
 * or buildCostTabTemplate before that throws NullPointerException. The type used for rate rules is
 * the field set by setType; the type passed to build only goes into the unit's condition set.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;

import java.util.ArrayList;
import java.util.List;

/** Builds a unit project (单位工程) of a given type (单位工程类别). */
public class UnitProjectBuilder {

	public static final String UNIT_TYPE_COND = UnitProject.UNIT_TYPE_COND;

	private UnitProject unitProject;

	/**
	 * Set only by setType; build's type parameter shadows it and leaves it unchanged.
	 */
	private String type;

	public UnitProject build(String name, String type, String code, Survey survey, String costQuotaName) {
		unitProject = new UnitProject();
		unitProject.setName(name);
		unitProject.setCode(code);
		if (survey == null) {
			survey = getSystemSurvey(costQuotaName);
		}
		unitProject.setSurvey(survey == null ? new Survey() : survey);
		// An existing condition set is reused, or a new one is added so the unit type has
		// somewhere to go; a null type leaves the condition unset.
		CondSet condSet = unitProject.getCondSet();
		if (condSet == null) {
			condSet = new CondSet();
			unitProject.setCondSet(condSet);
		}
		if (type != null) {
			condSet.setCondValue(UNIT_TYPE_COND, type);
		}
		return unitProject;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Rate rules live on the root Project per type and are set only once: if the project already
	 * has rules for this type, nothing changes. Otherwise it stores the quota's rules for the
	 * type, or all of the quota's rate rules when it has none for that type, and clears the unit's
	 * own rules. Nothing happens without a cost quota or when the unit is not under a Project.
	 */
	public void buildRuleList(CostQuota costQuota) {
		IBaseItem root = unitProject.getRoot();
		if (costQuota == null || !(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		if (project.getRateRules(type) != null) {
			return;
		}
		RuleList ruleList = costQuota.getRateRules(type);
		List<RuleList> rules = new ArrayList<RuleList>();
		if (ruleList != null) {
			rules.add(ruleList);
		} else {
			rules.addAll(costQuota.getAllRateRules());
		}
		project.setRateRules(type, rules);
		unitProject.setRateRules(null);
	}

	/**
	 * Applies the template that matches the UnitProject class name and the unit's scheme; nothing
	 * happens when there is none.
	 */
	public void buildCostTabTemplate(CostQuota costQuota) {
		CostTab template = CostTabAssembler.findTemplate(costQuota, UnitProject.class.getSimpleName(),
				unitProject.getCostTabSchemeName());
		if (template == null) {
			return;
		}
		FeeRateService.changeFeeSetting(unitProject, null, null, template, true, unitProject.getCostTabSchemeName());
	}

	public UnitProject getUnitProject() {
		return unitProject;
	}

	public void setUnitProject(UnitProject unitProject) {
		this.unitProject = unitProject;
	}

	public Survey getSystemSurvey(String costQuotaName) {
		return SurveyUtil.getSystemSurvey("UnitProjectSurvey.xml", costQuotaName);
	}
}
