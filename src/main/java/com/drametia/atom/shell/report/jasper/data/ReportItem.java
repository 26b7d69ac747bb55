/*
 * Turns a scheme item into a print list entry by copying its fields into a new object.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.mole.report.ReportSchemeItem;

/** One report of a print list: a template and its data source class, taken from a report scheme. */
public class ReportItem extends ReportSchemeItem {

	public ReportItem() {
	}

	public ReportItem(ReportSchemeItem item) {
		super(item.getName(), item.getReportPath());
		setDsClassPath(item.getDsClassPath());
		setType(item.getType());
		setGroup(item.getGroup());
		setDescripetion(item.getDescripetion());
		setImgName(item.getImgName());
		setLevel(item.getLevel());
		// A copied item is always checked, whatever the source says, so a newly listed report is
		// printed by default.
		setChecked(true);
	}
}
