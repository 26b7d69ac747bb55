/*
 * Restores fee rates to their defaults instead of applying values from a request. check only
 * requires a project, and setFieldsFromModel discards every setting the model carries.
 * settingRuleWithIterative then walks a rule tree depth-first and writes each leaf's default
 * value, or "0" when it is blank, into the rule and into the project.
 */
package com.drametia.mole.feerate.service;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class BatchRecoverFeeRateServiceImpl extends BatchSetFeeRateServiceImpl implements IBatchSetFeeRateService{

	public BatchRecoverFeeRateServiceImpl(Project project) {
		super(project, false ,true);
	}

	@Override
	protected void setFieldsFromModel(BatchSetFeeRateModel batchSetFeeRateModel) {
		//由于过程中默认不做任何操作，这些字段也不使用，全部置空
		//根据默认费率更新（是，则所有项目都更新feerate字段为def_value，否则保留原值）
		countByDefault = false;
		//是否直接更新分项的费率
		isSetFeeAlone =false;
		//默认根据金额更新
		isCalculateByPercent = false;
		//不再接受费率项
		optionsFromModel = null;
	}

	@Override
	protected boolean check(BatchSetFeeRateModel batchSetFeeRateModel) {
		//恢复方法只需要检查，project有值即可
		if (null != project) {
			return true;
		}
		return false;
	}

	@Override
	protected void settingRuleWithIterative(final Rule rule, final String code) {
		//递归恢复叶子费率项的默认值，默认值为空时按0处理
		if(null == rule){
			return;
		}
		// Only leaves get a value; a rule with children is recursed into and left unchanged
		// itself.
		List<Rule> rules = getChildren(rule);
		if(!CollectionUtil.isEmpty(rules)){
			//有子节点则继续递归
			for (Rule children : rules) {
				settingRuleWithIterative(children, code);
			}
			return;
		}
		String defValStr = rule.getDefValue();
		if(StringUtil.isStringEmptyOrNull(defValStr)){
			// A leaf whose default is null or "" is reset to "0".
			defValStr = "0";
		}
		setRuleDefVal(rule, defValStr);
	}
	
	private void setRuleDefVal(final Rule rule, String defValStr){

		// The rule and the project fee rate, keyed by the rule's name, receive the same string.
		rule.setValue(defValStr);
		
		updateProjectFeeRate(rule.getName(), defValStr);
	}
	
	protected boolean setRuleCheck(Rule rule){
		return null != rule && (null != optionsFromModel && !optionsFromModel.isEmpty());
	}

	@Override
	public void setFeeOptionAlone(FeeRateDictOption option) {
	}

}
