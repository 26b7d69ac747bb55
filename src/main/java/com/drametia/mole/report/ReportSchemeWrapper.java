/*
 * Pairs a ReportScheme with a string mark through plain getters and setters. Both setters catch
 * ReportSchemeWrapperParseException and discard it.
 */
package com.drametia.mole.report;

public class ReportSchemeWrapper {
	private String Mark;
	private ReportScheme scheme;

	public ReportScheme getScheme() {
		return this.scheme;
	}

	public void setScheme(ReportScheme scheme) {
		try {
			this.scheme = scheme;
		} catch (ReportSchemeWrapperParseException e) {
		}
	}

	public String getMark() {
		return this.Mark;
	}

	public void setMark(String Mark) {
		try {
			this.Mark = Mark;
		} catch (ReportSchemeWrapperParseException e) {
		}
	}
}
