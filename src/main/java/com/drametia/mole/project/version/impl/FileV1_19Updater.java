/*
 * Brings a project to version 1.19 by loading the default unit precision rules for its cost quota
 * from an XML file. Then, for an audit project whose audit total is nonzero, a clone of the
 * current precision rules is stored as the audit precision rules.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 载入默认的单位精度规则，审计工程有审计值时备份当前精度规则
 */
public class FileV1_19Updater extends AbstractUpdater {

	private static final String VERSION = "1.19";

	public FileV1_19Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		// If the file cannot be read, the loaded list is null, and null is still set as the unit
		// precision rules.
		RuleList unitPreRuleList = getDefaultRuleList(SystemPathInfo.getUnitPreSettingFilePath(project.getCostQuotaName()));
		project.setUnitPrecisionRules(unitPreRuleList);
		
		IAudit audit = project.getAudit();
		if (!(audit instanceof BaseAudit)) {
			return;
		}
		
		if (this.hasAuditTotal(audit)) {
			RuleList precisionRules = project.getPrecisionRules();
			try {
				project.setAuditPreRules(precisionRules.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
	}

	private boolean hasAuditTotal(IAudit audit) {
		// Magnitudes up to 1e-7 count as zero: 0.00000005 counts as no total, while -0.5 counts as
		// one.
		if (Math.abs(((BaseAudit) audit).getAuditTotal()) > 1e-7) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null on any IOException, including a missing file; the stream is closed in finally
	 * on both paths.
	 */
	private RuleList getDefaultRuleList(String filePath) {
		InputStream is = null;
		RuleList ruleList = null;
		try {
			is = new FileInputStream(filePath);
			ruleList = (RuleList) PersistentUtil.loadFromXML(is);
		} catch (IOException e) {
			return ruleList;
		} finally {
			IOUtil.close(is);
		}
		return ruleList;
	}

}
