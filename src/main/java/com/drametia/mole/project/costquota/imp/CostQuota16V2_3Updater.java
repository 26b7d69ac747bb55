/*
 * Migrates a project whose quota passes CostQuotaUtil.is16CostQuota, with compareVersion checked
 * against "2.3". It gives each unit project a cloned "ComponentQuota" cost tab. It appends a copy
 * of the quota's "ComponentQuota" rate rule list to the project's rate tuples. It then adds the
 * "构筑物" and "仿古建筑" specialty unit projects through the inherited helper.
 */
package com.drametia.mole.project.costquota.imp;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

public class CostQuota16V2_3Updater extends AbstractCostQuotaUpdater 
{
	private static String COSTQUOTA_VERSION="2.3";
	/**
	 * Handed to the superclass constructor, separate from the "2.3" quota version used by
	 * compareVersion.
	 */
	private static String VERSION="2.0";
	
	public CostQuota16V2_3Updater() {
		super(VERSION);
	}

	//增加构件定额表和费率，并增加新的专业单位工程
	@Override
	public void updateCostQuota(Project project) 
	{
		dealGJCostQuota(project);
		// Runs after the component table and rate steps, through the inherited
		// addNewSpecUnitProject.
		addNewSpecUnitProject(project, "构筑物","仿古建筑");
	}
	
	private void dealGJCostQuota(Project project)
	{
		CostQuota costQuota = project.getCostQuota();
		dealGJTable(project, costQuota);
		dealGJRate(project, costQuota);
	}
	
	private void dealGJRate(Project project,CostQuota costQuota){
		Tuples<String, List<RuleList>> ruleMap = project.getRateRuleTuples();
		// Without rate rule tuples, no component rate list is added.
		if(ruleMap == null){
			return;
		}
		RuleList ruleList = RuleUtil.getRuleListByName(costQuota.getAllRateRules(), "ComponentQuota");
		if(ruleList == null){
			return;
		}
		String name = ruleList.getName();
		// The rule list name must contain an underscore; the part after the first one is the tuple
		// key. Example: a name "A_B" gives the key "B".
		String[] split = name.split("_");
		String unitType = split[1];
		Tuple<String, List<RuleList>> findTuple = ruleMap.findFirstByLeft(unitType);
		// With no tuple for that key yet, an empty one is created and added, so the copy below
		// always has a list to go into.
		if(findTuple == null){
			List<RuleList> rateRules = new ArrayList<RuleList>();
			findTuple = Tuple.of(unitType, rateRules);
			ruleMap.addTuple(findTuple);
		}
		// A copy filled by assign is appended next to the existing rule lists; nothing is
		// replaced.
		RuleList rateRule = new RuleList();
		rateRule.assign(ruleList);
		findTuple.right().add(rateRule);
	}

	private void dealGJTable(Project project, CostQuota costQuota)
	{
		// Only UnitProject children are handled; with none, no tab is set.
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)){
			return ;
		}
		for(UnitProject unitProject : unitProjects){
			// Each unit project's type and scheme name must resolve to a scheme in the quota,
			// because cs is used without a null check.
			CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(), 
					unitProject.getCostTabSchemeName());
			String tabName = cs.getScheme().get("ComponentQuota");
			CostTab costTab = costQuota.getCostTabByName("ComponentQuota", tabName);
			// The tab is cloned through CostTabAssembler, not shared, before it is set on the unit
			// project.
			CostTab template = CostTabAssembler.cloneCostTab(costTab);
			unitProject.setComponentCostTab(template);
		}
	}

	@Override
	public boolean rightCostQuota(Project project) {
		return CostQuotaUtil.is16CostQuota(project);
	}

	@Override
	public boolean compareVersion(String version) {
		return isVersionHigher(version, COSTQUOTA_VERSION);
	}

}
