/*
 * Holds the audit export thresholds as a flag plus amount and ratio values for the two sums;
 * AuditAnalizer only stores and returns it.
 */
package com.drametia.atom.cost.business.project.audit;

/** The thresholds of the audit report export: by amount (合计/汇总金额) or by ratio. */
public class AuditExportConfig {

	private boolean controlByJE;

	/**
	 * All values default to zero and false until set, and no method here checks or scales them.
	 */
	private double hjJE;

	private double hzJE;

	private double hjRatio;

	private double hzRatio;

	public boolean getControlByJE() {
		return controlByJE;
	}

	public void setControlByJE(boolean controlByJE) {
		this.controlByJE = controlByJE;
	}

	public double getHjJE() {
		return hjJE;
	}

	public void setHjJE(double hjJE) {
		this.hjJE = hjJE;
	}

	public double getHzJE() {
		return hzJE;
	}

	public void setHzJE(double hzJE) {
		this.hzJE = hzJE;
	}

	public double getHjRatio() {
		return hjRatio;
	}

	public void setHjRatio(double hjRatio) {
		this.hjRatio = hjRatio;
	}

	public double getHzRatio() {
		return hzRatio;
	}

	public void setHzRatio(double hzRatio) {
		this.hzRatio = hzRatio;
	}
}
