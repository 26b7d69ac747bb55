/*
 * Plain holder of one sign-in's key id, key type, version text and dates. It can also carry a list
 * of further LoginInfo records, so one record can act as the parent of a log.
 */
package com.drametia.atom.cost.security.protect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A sign-in record kept in a project (软件使用记录); the project's own record holds the list of them. */
public class LoginInfo {
	private String keyId;
	private String keyType;
	private String verInfo;
	private Date loginDate;
	private Date useFirstDateTime;
	private Date useLastDateTime;
	/**
	 * Null until the first addLoginInfo or setLogs call, so getLogs can return null.
	 */
	private List<LoginInfo> logs;

	/**
	 * Ignores null entries, creates the list on first use and allows duplicates.
	 */
	public void addLoginInfo(LoginInfo info) {
		if (info == null) {
			return;
		}
		if (logs == null) {
			logs = new ArrayList<LoginInfo>();
		}
		logs.add(info);
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getVerInfo() {
		return verInfo;
	}

	public void setVerInfo(String verInfo) {
		this.verInfo = verInfo;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public Date getUseFirstDateTime() {
		return useFirstDateTime;
	}

	public void setUseFirstDateTime(Date useFirstDateTime) {
		this.useFirstDateTime = useFirstDateTime;
	}

	public Date getUseLastDateTime() {
		return useLastDateTime;
	}

	public void setUseLastDateTime(Date useLastDateTime) {
		this.useLastDateTime = useLastDateTime;
	}

	public List<LoginInfo> getLogs() {
		return logs;
	}

	public void setLogs(List<LoginInfo> logs) {
		this.logs = logs;
	}

}
