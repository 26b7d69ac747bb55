/*
 * Caches fee surveys in one shared instance under a "cost quota name/file name" key, loads each on
 * first request and hands back a clone.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Fee summary surveys (费用汇总表) by cost quota and file: each is read once from the cost quota's
 * survey folder; every caller gets its own copy to calculate.
 */
public class FeeSurveyManager {

	private static FeeSurveyManager manager = new FeeSurveyManager();

	private Map<String, Survey> surveys = new HashMap<String, Survey>();

	public static FeeSurveyManager getManager() {
		return manager;
	}

	public synchronized Survey getFeeSurvey(CostItem costItem, String fileName) {
		String costQuotaName = CostQuotaUtil.getCostQuotaName(costItem);
		String key = costQuotaName + "/" + fileName;
		Survey survey = surveys.get(key);
		if (survey == null) {
			survey = SurveyUtil.getSystemSurvey(fileName, costQuotaName);
			// A missing survey is cached as an empty Survey, so the lookup is not repeated.
			if (survey == null) {
				survey = new Survey();
			}
			surveys.put(key, survey);
		}
		try {
			return survey.clone();
		} catch (CloneNotSupportedException e) {
			// If cloning is refused, the cached instance itself is returned and is shared with
			// every caller.
			return survey;
		}
	}
}
