/*
 * Shared helper that reads one boolean project parameter.
 */
package com.drametia.atom.cost.business.project.extend;

/** Readings of project parameters used in several places. */
public class ProjectParamUtil {

	public static final String TOTAL_INCLUDE_JG = "totalInclludeJG";

	/** Whether the totals take in the employer-supplied labour, materials and machines (甲供人材机). */
	public static boolean includeJGRCJ(ProjectParam param) {
		// A null param or an unset key reads as false.
		return param != null && param.getBoolParam(TOTAL_INCLUDE_JG, false);
	}
}
