/*
 * Holds a list of GCTZ entries with a version string and finds them by fee project type, by tzsy
 * value, or by name within a type. Every lookup goes through getGctzs, which recreates the list if
 * it was set to null, so the loops never see null. The getClone methods hand back what GCTZ.clone
 * gives instead of the stored entry itself.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import java.util.ArrayList;
import java.util.List;

/** The feature templates (or a project's stored features) grouped by fee project type. */
public class GCTZManager {

	private String version;

	private List<GCTZ> gctzs = new ArrayList<GCTZ>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<GCTZ> getGctzs() {
		if (gctzs == null) {
			gctzs = new ArrayList<GCTZ>();
		}
		return gctzs;
	}

	public void setGctzs(List<GCTZ> gctzs) {
		this.gctzs = gctzs;
	}

	/**
	 * Types are compared with null read as the empty string, so a null type matches entries whose
	 * fee project type is null or empty.
	 */
	public List<GCTZ> getGCTZByType(String type) {
		List<GCTZ> result = new ArrayList<GCTZ>();
		for (GCTZ gctz : getGctzs()) {
			if (sameType(type, gctz.getFeeProjectType())) {
				result.add(gctz);
			}
		}
		return result;
	}

	public List<GCTZ> getGCTZ(long tzsy) {
		List<GCTZ> result = new ArrayList<GCTZ>();
		for (GCTZ gctz : getGctzs()) {
			if (gctz.getTzsy() == tzsy) {
				result.add(gctz);
			}
		}
		return result;
	}

	/**
	 * An exact name match within the type always wins. Only when there is none is the first entry
	 * taken whose name ends with the query, or that the query ends with. E.g. a stored name "XYZ"
	 * matches the query "YZ" and also "WXYZ". A null name always gives null.
	 */
	public GCTZ getGCTZByMatchName(String type, String name) {
		if (name == null) {
			return null;
		}
		for (GCTZ gctz : getGCTZByType(type)) {
			if (name.equals(gctz.getName())) {
				return gctz;
			}
		}
		for (GCTZ gctz : getGCTZByType(type)) {
			String gctzName = gctz.getName();
			if (gctzName != null && (gctzName.endsWith(name) || name.endsWith(gctzName))) {
				return gctz;
			}
		}
		return null;
	}

	/**
	 * Clones the first entry of the type in list order, or returns null when the type has none.
	 */
	public GCTZ getCloneGCTZbyType(String type) {
		List<GCTZ> list = getGCTZByType(type);
		return list.isEmpty() ? null : copy(list.get(0));
	}

	public GCTZ getCloneGCTZbyType(String type, String name) {
		for (GCTZ gctz : getGCTZByType(type)) {
			if (name != null && name.equals(gctz.getName())) {
				return copy(gctz);
			}
		}
		return null;
	}

	public GCTZ getCloneGCTZbyMatchName(String type, String name) {
		GCTZ gctz = getGCTZByMatchName(type, name);
		return gctz == null ? null : copy(gctz);
	}

	private static boolean sameType(String a, String b) {
		String x = a == null ? "" : a;
		String y = b == null ? "" : b;
		return x.equals(y);
	}

	/**
	 * A clone failure is rethrown unchecked, so callers need not handle
	 * CloneNotSupportedException.
	 */
	private static GCTZ copy(GCTZ gctz) {
		try {
			return (GCTZ) gctz.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
