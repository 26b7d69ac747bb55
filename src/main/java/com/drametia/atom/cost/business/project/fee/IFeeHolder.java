/*
 * Implemented by the tree items that FeeRateService treats as fee holders. That service reads
 * their rules and rate table while walking up owners, and writes new settings through the setters.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;

/** A tree node that holds fee settings: rate rules, a rate table and the cost table scheme it was built from. */
public interface IFeeHolder {

	List<RuleList> getRateRules();

	void setRateRules(List<RuleList> rateRules);

	RuleList getRuleList(String name);

	IRateTable getRateTable();

	void setRateTable(IRateTable rateTable);

	CostTab getCostTabTemplate();

	void setCostTabTemplate(CostTab costTabTemplate);

	String getCostTabSchemeName();

	void setCostTabSchemeName(String costTabSchemeName);
}
