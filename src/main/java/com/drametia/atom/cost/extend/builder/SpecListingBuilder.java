/*
 * Creates a SpecListing named after its argument, with the system SpecListingSurvey.xml of the
 * cost quota (or an empty survey). It gets a GrpListing child followed by a StepCost child, and
 * optionally a level-0 Caption with the same name inside the group.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;

/** Builds a spec listing (分部工程) with its listings group (分部分项, FX) and its measures (措施项目, CS). */
public class SpecListingBuilder {

	public SpecListing build(String name, boolean withCaption, String costQuotaName) {
		SpecListing specListing = new SpecListing();
		specListing.setName(name);
		Survey survey = getSystemSurvey(costQuotaName);
		specListing.setSurvey(survey == null ? new Survey() : survey);
		GrpListing grpListing = new GrpListing();
		specListing.add(grpListing);
		specListing.add(new StepCost());
		if (withCaption) {
			Caption caption = new Caption();
			caption.setLevel(0);
			caption.setName(name);
			grpListing.add(caption);
		}
		return specListing;
	}

	/**
	 * Null when the quota name is null or the file is missing or unreadable.
	 */
	public Survey getSystemSurvey(String costQuotaName) {
		return SurveyUtil.getSystemSurvey("SpecListingSurvey.xml", costQuotaName);
	}
}
