/*
 * Resolves which policy files apply to a named fee rule. The rule's own policy names are gathered
 * together with those of its predecessor rules, and each predecessor is re-read by name from the
 * rules list. The names are then resolved through the PolicySourceFactory registered under a given
 * source name. Files whose names equal the name of a rule in defaultNoApply can then be dropped,
 * either into a new list or from the resolved list itself. The filtering methods iterate
 * defaultNoApply directly, so it must be set before they run.
 */
package com.drametia.mole.eqd.policy;

import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PolicyApplyRule {

	/**
	 * Rules used only for their names, which are compared with PolicyFile names to decide which
	 * files to exclude.
	 */
	private List<FeeRule> defaultNoApply;
	
	private List<FeeRule> rules;

	public List<FeeRule> getDefaultNoApply() {
		return defaultNoApply;
	}

	public void setDefaultNoApply(List<FeeRule> defaultNoApply) {
		this.defaultNoApply = defaultNoApply;
	}

	public List<FeeRule> getRules() {
		return rules;
	}

	public void setRules(List<FeeRule> rules) {
		this.rules = rules;
	}
	
	//指定FeeRule ruleName下的所需要应用的PolicyFile List
	public List<PolicyFile> getPolicyFilesByFeeRuleName(String policySourceName,String ruleName){
		// Returns null both when no rules are set and when no rule has this name; the first rule
		// with a matching name wins.
		if(CollectionUtil.isEmpty(this.rules)){
			return null;
		}
		for(FeeRule rule:rules){
			if(rule.getName().equals(ruleName)){
				return this.getPolicyFiles(policySourceName,rule);
			}
		}
		return null;
	}
	
	private List<PolicyFile> getPolicyFiles(String policySourceName,FeeRule rule){
		List<String> policyNames = new ArrayList<String>();
		if(!CollectionUtil.isEmpty(rule.getPolcies())){
			policyNames.addAll(rule.getPolcies());
		}
		// Names are collected in chain order: the rule's own policies first, then each
		// predecessor's, nearest first. Duplicates are kept.
		FeeRule preRule = rule.getPreRule();
		while(preRule!=null){
			List<String> names = getPolicyNames(preRule);
			if(!CollectionUtil.isEmpty(names)){
				policyNames.addAll(names);
			}
			preRule = preRule.getPreRule();
		}
		return getPolicyFilesByNames(policySourceName,policyNames);
	}
	
	private List<String> getPolicyNames(FeeRule feeRule){
		
		for(FeeRule rule :rules){
			if(rule.getName().equals(feeRule.getName())){
				// Copies the registered rule's predecessor onto the chained object, so the walk in
				// getPolicyFiles continues from the registered definition rather than from the
				// link stored on the chain.
				feeRule.setPreRule(rule.getPreRule());
				return rule.getPolcies();
			}
		}
		return null;
	}
	
	private List<PolicyFile> getPolicyFilesByNames(String policySourceName,List<String> names){
		List<PolicyFile> list = new ArrayList<PolicyFile>();
		// An unknown source name gives an empty list, and names that the factory cannot resolve
		// are skipped silently.
		PolicySourceFactory sourceFactory = PolicySourceFactory.get(policySourceName);
		if(sourceFactory!=null){
			for(String name:names){
				PolicyFile f = sourceFactory.getPolicyByName(name);
				if(f!=null){
				   list.add(f);
				}
			}
		}
		return list;
	}
	
	//删除需要默认不适用的文件集合
	protected List<PolicyFile> deleteTheDefaultNoApply(List<PolicyFile> noneDeluxeFiles){
		// Builds a new list, so the caller's list is left unchanged.
		List<PolicyFile> needDeluxeFiles = new ArrayList<PolicyFile>();
		for(PolicyFile f:noneDeluxeFiles){
			boolean isContinue = true;
			for(FeeRule rule:defaultNoApply){
				if(rule.getName().equals(f.getName())){
					isContinue = false;
					break;
				}
			}
			if(isContinue){
				needDeluxeFiles.add(f);
			}
		}
		return needDeluxeFiles;
	}

	//获取默认需要的政策列表,即PolicySourceFactory指定的getDefaultPolicies下的策略文件列表
	public List<PolicyFile> getNeedDefaultApplyPolicies(String costQuotaCode) {
		PolicySourceFactory sourceFactory = PolicySourceFactory.get(costQuotaCode);
		if(sourceFactory == null){
			return new ArrayList<PolicyFile>();
		}else{
			// Returns the factory's own list as is.
			return sourceFactory.getDefaultPolicies();
		}
	}
	
	//通过Rule名称获得对应的方案
	public String getPolicySchemeByFeeRuleName(String ruleName){
		if(CollectionUtil.isEmpty(this.rules)){
			return null;
		}
		for(FeeRule rule:rules){
			if(rule.getName().equals(ruleName)){
				return rule.getScheme();
			}
		}
		return null;
	}
	
	/**
	 * 通过Rule名称获得去除默认不适用文件后的政策文件列表
	 */
	public List<PolicyFile> getNeedPolicysByFeeRuleName(String code,String ruleName){
		List<PolicyFile> files = this.getPolicyFilesByFeeRuleName(code, ruleName);
		// Returns null rather than an empty list when nothing is resolved.
		if(CollectionUtil.isEmpty(files)){
			return null;
		}
		return getNeedPolicyNames(files);
	}
	
	private List<PolicyFile> getNeedPolicyNames(List<PolicyFile> policyNames){
		// Removes entries in place through the iterator; the list passed in here is the fresh
		// ArrayList built by getPolicyFilesByNames.
		Iterator<PolicyFile> it = policyNames.iterator();
		PolicyFile file;
		while(it.hasNext()){
			file = it.next();
			for(FeeRule rule:this.defaultNoApply){
				if(rule.getName().equals(file.getName())){
					it.remove();
				}
			}
		}
		return policyNames;
	}
}
