/*
 * Imports project data from bid quotation XML files and exports it back, and picks which
 * guide-rule option list applies to a given XML type. Four rule option lists are loaded once, when
 * the class is loaded, from files under the area workbench path, and getGuidRuleOptions chooses
 * one of them by comparing enum ordinals. The import, print and general bid-list calls each reject
 * a null project and then hand off to the shared BidProjectCtrl. exportYJBA skips that controller
 * and builds a RecordFeaturePersist to write the file.
 */
package com.drametia.mole.bid.util.project;

import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

import java.io.IOException;
import java.util.Map;

/**
 * <p>
 * 工程算量工程项目投标书(报价表)导入导出对外接口调用类
 * </p>
 */
public class BidProjectHelper {
	/**
	 * Static, so every helper instance uses the same controller, and each constructor call
	 * replaces it for all of them.
	 */
	public static BidProjectCtrl bidprojectCtrl;

	/**
	 * Each option list is read once, when the class is loaded; the relative file name decides
	 * which rule set is loaded.
	 */
	private static OptionList bidGuideRuleOptions = BidConverterUtil.getGuideRuleOptions(
			SystemPathInfo.getAreaWorkBenchPath() + "SystemData/bidGuideRuleOption.xml");

	private static OptionList bidGuide16RuleOptions = BidConverterUtil.getGuideRuleOptions(
			SystemPathInfo.getAreaWorkBenchPath() + "SystemData/bidGuide16RuleOption.xml");

	private static OptionList bidGuide16v1_1RuleOptions = BidConverterUtil.getGuideRuleOptions(
			SystemPathInfo.getAreaWorkBenchPath() + "SystemData/bidGuide16V1_1RuleOption.xml");

	private static OptionList bidGuide17RuleOptions = BidConverterUtil.getGuideRuleOptions(
			SystemPathInfo.getAreaWorkBenchPath() + "SystemData/bidGuide17RuleOption.xml");

	/**
	 * A null config gets the 2016 v1.1 rules; otherwise the XML type is matched by ordinal, so any
	 * type declared before XML2016 gets the base rules, and any type at or after XML2017 gets the
	 * 2017 rules.
	 */
	public static OptionList getGuidRuleOptions(ConvertConfig config) {
		if (config == null) {
			return bidGuide16v1_1RuleOptions;
		} else if (config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()) {
			return bidGuideRuleOptions;
		} else if (config.getXmlType() == XML_TYPE.XML2016) {
			return bidGuide16RuleOptions;
		} else if (config.getXmlType() == XML_TYPE.XML2016_v1_1) {
			return bidGuide16v1_1RuleOptions;
		} else if (config.getXmlType().ordinal() >= XML_TYPE.XML2017.ordinal()) {
			return bidGuide17RuleOptions;
		}
		// Reached by any XML type that none of the tests above match; such types also get the 2017
		// rules.
		return bidGuide17RuleOptions;
	}

	public BidProjectHelper() {
		// Overwrites the static controller, so a helper created later changes what earlier helpers
		// delegate to.
		bidprojectCtrl = new BidProjectCtrl();
	}

	/**
	 * @Description: 导出
	 * @param project      工程
	 * @param fileFullName 文件名称
	 */
	public boolean exportBidList(Project project, String fileFullName, ConvertConfig config) throws IOException {
		if (project == null) {
			return false;
		}
		return bidprojectCtrl.exportBidList(project, fileFullName, config);
	}

	/**
	 * Returns without writing anything when the project is null; config must not be null, because
	 * its XML type is read before any export.
	 */
	public void exportYJBA(Project project, String fileFullName, ConvertConfig config, Map<Long, GCTZ> gctzMaps)
			throws IOException {
		if (project == null) {
			return;
		}
		RecordFeaturePersist recordFeaturePersist = new RecordFeaturePersist();
		// The exact 2017 v2.0 match is tested before the ordinal range, so that type always takes
		// this branch, and gctzMaps is not passed to it.
		if (config.getXmlType() == XML_TYPE.XML2017_v2_0) {
			recordFeaturePersist.exportBid17V2_0List(project, fileFullName, config);

		} else if (config.getXmlType().ordinal() >= XML_TYPE.XML2017.ordinal()) {
			recordFeaturePersist.exportBid17List(project, fileFullName, config, gctzMaps);
		} else {
			recordFeaturePersist.exportBidList(project, fileFullName, config, gctzMaps);
		}
	}

	/**
	 * @Description: 导入 工程--/导入数据文件名--
	 */
	public Project importBidList(Project project, String fileFullName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		return bidprojectCtrl.importBidList(project, fileFullName, config);
	}

	/**
	 * 强制导入
	 */
	public Project strictImport(Project project, String fileFullName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		// Changes the caller's config object, so sub-code auto-setting stays off after this call
		// returns.
		config.setAutoSetSubCode(false);
		return bidprojectCtrl.strictImport(project, fileFullName, config);
	}

	/**
	 * @Description: 印模式导入 工程--/导入数据文件名--
	 */
	public Project printBidList(Project project, String fileFullName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		return bidprojectCtrl.printBidList(project, fileFullName, config);
	}

	public Project BidList(Project project, String fileFullName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		return bidprojectCtrl.BidList(project, fileFullName, config);
	}
}
