/*
 * Pushes one fee rate, keyed by code, into a project. It writes the new value into every leaf of
 * each rule whose code matches, ignoring case, in both the quota's rate rules and the project's
 * rate-rule tuples. It then reapplies rates to every unit project, to the quota templates, and to
 * the cost-table templates of unit projects and their spec listings, sends one downward
 * calculation notice, and finally records the setting. execute fixes that order, and
 * remainUserRate is passed unchanged to every apply call.
 */
package com.drametia.mole.feerate.service;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**<pre> 对批量设置单个费率的操作进行封装。
* 把新的费率值设置到定额及工程中编码匹配的费率规则上，
* 然后应用到各单位工程、定额模板及专业工程的各项方法中，
* 并记录用户设置过的费率。
* remainUserRate用来标识是否保留用户修改过的费率。
* </pre>
*/
public class BatchSetSingleFeeRate
{
	//费率或者工料机的编码
	private String feeCode;
	//费率的新设置值
	private String rate;
	//费率是否为数字
	private boolean rateIsNumber;
	//费率如果是数字的话，值
	private double rateVal;
	//是否保留用户修改的费率
	private boolean remainUserRate = false;
	
	public BatchSetSingleFeeRate(String feeCode, String rate)
	{
		this.feeCode = feeCode;
		this.rate = rate;
		// Only a numeric rate gets a rateVal, passed through FuncMath.roundFloatTo with 3. It is
		// used only when saving to the project parameters, while rules receive the original rate
		// string.
		rateIsNumber = NumberUtil.isDouble(rate);
		if(rateIsNumber){
			rateVal = FuncMath.roundFloatTo(Double.valueOf(rate), 3);
		}
		
	}
	/**
	 * Same as the two-argument constructor but also sets remainUserRate, which otherwise stays
	 * false.
	 */
	public BatchSetSingleFeeRate(String feeCode, String rate,boolean remainUserRate)
	{
		this.feeCode = feeCode;
		this.rate = rate;
		rateIsNumber = NumberUtil.isDouble(rate);
		this.remainUserRate = remainUserRate;
		if(rateIsNumber){
			rateVal = FuncMath.roundFloatTo(Double.valueOf(rate), 3);
		}
		
	}
	
	public void execute(Project project)
	{
		// The rule values are written first, quota then project, so that the apply step in
		// applyRate works on rules already holding the new value.
		applyToCostQuota(project.getCostQuota());
		applyToProject(project);
		applyRate(project);
		
		//记录一下用户设置过的费率信息
		saveModifiedRate(project);
	}
	
	/**应用费率至工程及定额各项方法列表中；
	 * @param project
	 */
	private void applyRate(Project project) {
		List<UnitProject>unitProjects =  project.getChildrenByClass(UnitProject.class);
		if(!CollectionUtil.isEmpty(unitProjects)){
			for(UnitProject unitProject:unitProjects){
				// Each unit project is applied separately, followed by the quota templates and
				// then the cost-table templates.
				FeeRateService.applyRates(unitProject, remainUserRate);
			}
		}
		//应用费率至定额模板各项方法；
		FeeRateService.applyRateForQuota(project,remainUserRate);
		applyCostTabtemplate(project);
		
		// A single notice is sent after all apply steps rather than one per unit project.
		project.calcNotify(project,IMessage.MsgType.DOWNMSG_TYPE );
	}
	/**应用于单位工程及专业工程的模板各项方法
	 * @param project
	 */
	private void applyCostTabtemplate(Project project) {
		List<UnitProject>unitProjects =  project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)){
			return;
		}
		for(UnitProject unitProject:unitProjects){
			// The unit project's own template is applied even when it has no spec listings; the
			// continue below only skips the inner loop.
			RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(),unitProject, unitProject.getCostTabTemplate(),remainUserRate);
			List<SpecListing>speclistings = unitProject.getChildrenByClass(SpecListing.class);
			if(CollectionUtil.isEmpty(speclistings)){
				continue;
			}
			for(SpecListing specListing:speclistings){
				RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(),specListing, specListing.getCostTabTemplate(),remainUserRate);
			}
		}
	}
	/**应用到工程；
	 * @param project
	 */
	private void applyToProject(Project project)
	{
		// Each tuple's right side holds the rule lists, and tuples whose list is empty are
		// skipped.
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		for(Iterator iterator = rateRuleTuples.iterator(); iterator.hasNext();)
		{
			// The raw Iterator returns Object, so each element is cast back to the tuple type.
			Tuple<String, List<RuleList>> tuple = (Tuple<String, List<RuleList>>) iterator.next();
			List<RuleList> right = tuple.right();
			if(CollectionUtil.isEmpty(right)){
				continue;
			}
			for(RuleList ruleList : right)
			{
				applyToRuleList(ruleList);
			}
		}
		
	}
	/**应用到定额；
	 * @param costQuota
	 */
	private void applyToCostQuota(CostQuota costQuota) {
		List<RuleList> rateRules = costQuota.getAllRateRules();
		for(RuleList ruleList : rateRules)
		{
			applyToRuleList(ruleList);
		}
		
	}
	/**把费率设置到编码与feeCode匹配（忽略大小写）的规则上
	 * @param ruleList
	 */
	private void applyToRuleList(RuleList ruleList)
	{
		// Null or empty lists are ignored. Every rule with a matching code is set, not only the
		// first one.
		if(ruleList == null || ruleList.size() == 0)
		{
			return;
		}
		List<Rule> rules = ruleList.getItems();
		for(Rule rule : rules)
		{
			if(feeCode.equalsIgnoreCase(rule.getCode()))
			{
				applyToRule(rule);
			}
		}
	}
	/**如果规则包含分支，则递归为各分支赋值；否则直接设置费率值
	 * @param rule
	 */
	private void applyToRule(Rule rule)
	{
		// The recursion descends through branches so that only leaves receive the value. For
		// example, a rule with two branches, one of which has three branches of its own, gets four
		// leaves set.
		if(rule.branchSize() != 0)
		{
			for(int i=0;i<rule.branchSize();i++)
			{
				Rule branch = rule.getBranch(i);
				applyToRule(branch);
			}
		}
		else
		{
			//只有最底层的规则才设置值；
			rule.setValue(rate);
		}
	}
	/**把用户修改过的费率信息存放在Map中
	 * @param project
	 */
	private void saveModifiedRate(Project project)
	{
		// The plain map always records the string, numeric or not, and replaces any earlier value
		// for the same code; a missing map is created and attached to the project first.
		Map<String,String> feeRateMap = project.getFeeRate();
		if(feeRateMap == null)
		{
			feeRateMap = new HashMap<String, String>();
			project.setFeeRate(feeRateMap);
		}
		feeRateMap.put(feeCode, rate);
		
		// Non-numeric rates stop here, so the parameter map holds only numbers, keyed by fee code.
		if(!rateIsNumber)
		{
			return;
		}
		//---------把编辑过的费率信息保存在IProjectParam中
		//费率信息保存在<BATCH_SET_RATE_PARAM, <费率Code, 费率数值> > 的map中
		final String BATCH_SET_RATE_PARAM = "BATCH_SET_RATE_PARAM";
		IProjectParam projectParam = project.getProjectParam();
		Map<String, Double> params = projectParam.getMapParam(BATCH_SET_RATE_PARAM);
		if(params == null)
		{
			params = new HashMap<String, Double>();
			projectParam.setMapParam(BATCH_SET_RATE_PARAM, params);
		}
		// The stored number is the rateVal computed in the constructor, not the raw string.
		params.put(feeCode, rateVal);
	}

}
