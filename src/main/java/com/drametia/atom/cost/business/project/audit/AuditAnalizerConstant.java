/*
 * Fixed names the audit report uses: the fields of marks and parameters, the group names, and the
 * ${ } placeholder markers.
 */
package com.drametia.atom.cost.business.project.audit;

/** Names the audit analysis shows: the fields of an audit mark, of an audit parameter and the parameter groups. */
public class AuditAnalizerConstant {

	public static final String[] AUDITTAGFIELDS = { "名称", "说明", "核增核减", "清单结论" };

	public static final String[] AUDITPARAMFIELDS = { "审前造价", "审后造价", "核增核减" };

	public static final String SURVEY_PARAM_GROUP = "工程概况";

	public static final String AUDIT_TAG_GROUP = "审核标签";

	/**
	 * getParamValue strips the markers by the lengths 2 and 1, so both must keep those lengths.
	 */
	public static final String PARAM_PREFIX = "${";

	public static final String PARAM_SUFFIX = "}";
}
