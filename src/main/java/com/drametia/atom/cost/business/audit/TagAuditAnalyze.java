/*
 * Walks every listing of a project and groups those that carry an audit tag, filling a tag list
 * and a tag-to-result map in the same first-seen order. Both collections belong to this object,
 * are returned live, and are rebuilt on each analyze call.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups a project's listings by their audit mark, with the sum of their audit differences per mark. */
public class TagAuditAnalyze {

	private List<AuditTag> auditTags = new ArrayList<AuditTag>();

	private Map<String, AuditTagAnalyzeResult> aTagListingMap = new LinkedHashMap<String, AuditTagAnalyzeResult>();

	public List<AuditTag> getAuditTags() {
		return auditTags;
	}

	public Map<String, AuditTagAnalyzeResult> getaTagListingMap() {
		return aTagListingMap;
	}

	/** Collects every marked listing of the project under its mark, into the same list and map; a mark the project defines keeps its remark. */
	public void analyze(Project project) {
		// Both are cleared first, so a second run keeps nothing from the first.
		auditTags.clear();
		aTagListingMap.clear();
		AuditTagManager tagMgr = project.getAuditAnalizer() == null ? null : project.getAuditAnalizer().getTagMgr();
		for (Listing listing : project.getChildrenByClass(Listing.class)) {
			IAudit audit = listing.getAudit();
			// Listings whose audit is not a BaseAudit, or whose tag is null or empty, take no
			// part.
			if (!(audit instanceof BaseAudit)) {
				continue;
			}
			BaseAudit baseAudit = (BaseAudit) audit;
			String tag = baseAudit.getTag();
			if (tag == null || tag.length() == 0) {
				continue;
			}
			AuditTagAnalyzeResult result = aTagListingMap.get(tag);
			if (result == null) {
				result = new AuditTagAnalyzeResult();
				aTagListingMap.put(tag, result);
				AuditTag auditTag = tagMgr == null ? null : tagMgr.find(tag);
				// Example: tags A, B, A give map keys A then B, the list [A, B], and two listings
				// under A; a tag the manager does not know gets a new AuditTag with an empty
				// remark.
				auditTags.add(auditTag != null ? auditTag : new AuditTag(tag, ""));
			}
			result.addListing(listing, baseAudit.getTotalDiff(listing));
		}
	}
}
