/*
 * Holds the secrecy settings of a project file: the kind, a forever flag, a deadline and a current
 * date as longs, a password, and the authorized persons as string pairs. It enforces none of them;
 * it only stores them for whatever reads it.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.support.tuple.Tuples;

/** The secrecy setting of a project file: read-only, timed or authorised, with its deadline. */
public class AccessControl {

	/** Kind of secrecy: 只读, 定时保密, 授权保密. */
	public enum AccessControlType {
		READONLY, DEADLINE, AUTHORIZED;
	}

	private AccessControlType type;

	private boolean forever;

	/**
	 * Both dates are plain longs; nothing here fixes their unit or compares them.
	 */
	private long date;

	private long currentDate;

	private String password;

	private Tuples<String, String> authorizedPersons;

	public AccessControlType getType() {
		return type;
	}

	public void setType(AccessControlType type) {
		this.type = type;
	}

	public boolean isForever() {
		return forever;
	}

	public void setForever(boolean forever) {
		this.forever = forever;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(long currentDate) {
		this.currentDate = currentDate;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Tuples<String, String> getAuthorizedPersons() {
		return authorizedPersons;
	}

	public void setAuthorizedPersons(Tuples<String, String> authorizedPersons) {
		this.authorizedPersons = authorizedPersons;
	}
}
