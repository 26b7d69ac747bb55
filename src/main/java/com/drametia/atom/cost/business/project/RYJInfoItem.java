/*
 * Holds one record as plain string fields plus an int authType, read and set through bean
 * accessors, and copies itself with clone.
 */
package com.drametia.atom.cost.business.project;

/** One hardware and real-name record: machine serials, software, bid section and the time it was fixed. */
public class RYJInfoItem implements Cloneable {

	/**
	 * Every string field starts as null and accepts null, so readers must allow for unset values.
	 */
	private String cpuNo;

	private String memNo;

	private String hardDiskNo;

	private String ipAddr;

	private String macNo;

	private String lockNo;

	private String softwareVer;

	/**
	 * Like authTime, this is a plain string; no format is enforced here.
	 */
	private String ghSJ;

	private String prjName;

	private String bd;

	private String tbr;

	private String rjgsmc;

	private String rjgn;

	private String authName;

	private String authCode;

	/**
	 * Kept as a string; this class neither parses nor checks its form.
	 */
	private String authTime;

	/**
	 * Defaults to 0 until it is set.
	 */
	private int authType;

	public String getCpuNo() {
		return cpuNo;
	}

	public void setCpuNo(String cpuNo) {
		this.cpuNo = cpuNo;
	}

	public String getMemNo() {
		return memNo;
	}

	public void setMemNo(String memNo) {
		this.memNo = memNo;
	}

	public String getHardDiskNo() {
		return hardDiskNo;
	}

	public void setHardDiskNo(String hardDiskNo) {
		this.hardDiskNo = hardDiskNo;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getMacNo() {
		return macNo;
	}

	public void setMacNo(String macNo) {
		this.macNo = macNo;
	}

	public String getLockNo() {
		return lockNo;
	}

	public void setLockNo(String lockNo) {
		this.lockNo = lockNo;
	}

	public String getSoftwareVer() {
		return softwareVer;
	}

	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}

	public String getGhSJ() {
		return ghSJ;
	}

	public void setGhSJ(String ghSJ) {
		this.ghSJ = ghSJ;
	}

	public String getPrjName() {
		return prjName;
	}

	public void setPrjName(String prjName) {
		this.prjName = prjName;
	}

	public String getBd() {
		return bd;
	}

	public void setBd(String bd) {
		this.bd = bd;
	}

	public String getTbr() {
		return tbr;
	}

	public void setTbr(String tbr) {
		this.tbr = tbr;
	}

	public String getRjgsmc() {
		return rjgsmc;
	}

	public void setRjgsmc(String rjgsmc) {
		this.rjgsmc = rjgsmc;
	}

	public String getRjgn() {
		return rjgn;
	}

	public void setRjgn(String rjgn) {
		this.rjgn = rjgn;
	}

	public String getAuthName() {
		return authName;
	}

	public void setAuthName(String authName) {
		this.authName = authName;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAuthTime() {
		return authTime;
	}

	public void setAuthTime(String authTime) {
		this.authTime = authTime;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	/**
	 * Makes a field-by-field copy. The fields are strings and an int, and strings can't change, so
	 * the copy shares no changeable state with this record.
	 */
	@Override
	public RYJInfoItem clone() {
		try {
			return (RYJInfoItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached while the class implements Cloneable; wrapping the checked exception
			// means callers need not catch it.
			throw new IllegalStateException(e);
		}
	}
}
