/*
 * Stores the index value and the name of its source as two string parameters of the project,
 * overwriting both on every call.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.cost.business.project.Project;

/** The labour cost index (人工费指数) a project is priced with, and which notice it comes from. */
public class RGFZSManager {

	public static final String RGFZS_PARAM = "RGFZS";

	public static final String RGFZS_NAME_PARAM = "RGFZS_NAME";

	public static void setRGFZS(Project project, String value, String name) {
		project.getProjectParam().setStringParam(RGFZS_PARAM, value);
		project.getProjectParam().setStringParam(RGFZS_NAME_PARAM, name);
	}
}
