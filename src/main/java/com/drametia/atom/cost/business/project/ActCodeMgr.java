/*
 * Holds one activation code and a list of time stamps; useActCode appends the current local time.
 */
package com.drametia.atom.cost.business.project;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The activation codes entered for a project and when each was used by a bid export. */
public class ActCodeMgr {

	private String actCode;

	private List<String> useTimes = new ArrayList<String>();

	public String getActCode() {
		return actCode;
	}

	public void setActCode(String actCode) {
		this.actCode = actCode;
	}

	public List<String> getUseTimes() {
		// Created on demand, so callers always get a list they can add to.
		if (useTimes == null) {
			useTimes = new ArrayList<String>();
		}
		return useTimes;
	}

	/** Records a use of the code (yyyyMMddHHmmss). */
	public void useActCode() {
		// A new formatter is made on each call; the 14-digit local-time stamps sort as text in the
		// order of use.
		getUseTimes().add(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	}
}
