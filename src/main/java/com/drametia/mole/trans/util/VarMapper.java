/*
 * Pairs an env name with its list of Var; both are plain properties, stored and returned as given.
 */
package com.drametia.mole.trans.util;

import java.util.List;

/** The variables mapped in one environment (cost table or survey). */
public class VarMapper {
	private String env;
	private List<Var> vars;

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public List<Var> getVars() {
		return vars;
	}

	public void setVars(List<Var> vars) {
		this.vars = vars;
	}
}
