/*
 * Offers a paged search by key, a create that returns an int, edits and deletes by int code, and
 * linking a rule code to a listing number.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.MeasureRuleDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/** Measure rules (计算规则) of the listing library. */
public interface IMeasureRuleService {

	void saveMeasureRule(MeasureRuleDataModel dataModel);

	IResponseDataNPage queryMeasureRule(String key, IRequestPage requestPage);

	void removeMeasureRule(int code);

	int createMeasureRule(MeasureRuleDataModel dataModel);

	void saveListMeasureRule(String listingNo, int mRuleCode);
}
