/*
 * Checks and runs the import of a bid file into a project. canImportFile parses the file as
 * GB18030 XML with external entities disabled and reads its version, software id and pricing type.
 * It then asks the user through dialogs whenever the pricing type, source software or major
 * version does not fit the project. It returns false on a parse failure, a pricing-type mismatch
 * or a refused prompt. importZBFile performs the import and, depending on the config flags, runs
 * one of two automatic quota-matching passes over the project's quotas.
 */
package com.drametia.mole.zb.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.quota.match.AutoSetQuota17Util;
import com.drametia.atom.cost.extend.quota.match.AutoSetQuotaUtil;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.ZTBSystemPersist;
import com.drametia.support.tools.CollectionUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * @Description: 招标文件导入工具-工具类
 */
public class ZbUtil {
	/**
	 * Prompts shown when the project's cost-quota generation does not fit the file's major
	 * version; each names one generation.
	 */
	public static final String IMPORT_NOTICE = "招投标文件不是根据17规范导出，使用17费用定额导入后会出现单位工程类别无法匹配，是否继续导入？";
	public static final String IMPORT_NOTICE_16 = "招投标文件不是根据16规范导出，使用16费用定额导入后会出现单位工程类别无法匹配，是否继续导入？";
	public static final String IMPORT_NOTICE_13 = "招投标文件不是根据13规范导出，使用13费用定额导入后会出现单位工程类别无法匹配，是否继续导入？";
	public static final String IMPORT_NOTICE_08 = "招投标文件不是根据08规范导出，使用08费用定额导入后会出现单位工程类别无法匹配，是否继续导入？";

	/**
	 * Returns the integer before the first dot. Null, empty, dotless or non-numeric input gives 0;
	 * e.g. "2.1" gives 2, while "12" and ".5" give 0.
	 */
	public static int getMajorVer(String ver) {
		if (ver == null || ("").equals(ver)) {
			return 0;
		}
		int idx = ver.indexOf('.');
		if (idx >= 0) {
			String majorver = ver.substring(0, idx);
			try {
				return Integer.valueOf(majorver);
			} catch (Exception e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static boolean canImportFile(Project project, String fileName) {
		Document document = null;
		String softID = null;
		Reader reader = null;
		String calcType = null;
		String version = null;
		try {
			// If opening fails, the error is only printed, parsing is skipped, and the checks
			// below run with null values.
			reader = new InputStreamReader(new FileInputStream(fileName), "GB18030");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (reader != null) {
			InputSource source = new InputSource(reader);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = factory.newDocumentBuilder();
				// Any configuration, parse or read error ends the check with false and no dialog.
				document = docBuilder.parse(source);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return false;
			} catch (SAXException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (document != null) {
				XPath xpath = XPathFactory.newInstance().newXPath();
				try {
					Node node = (Node) xpath.evaluate("/INVITEBIDDINGPROJECT", document, XPathConstants.NODE);
					version = xpath.evaluate("@VER", node);
					// SOFTID and JJLX are read only when PRJSURVEY exists; otherwise they stay
					// null.
					node = (Node) xpath.evaluate("/INVITEBIDDINGPROJECT/PRJSURVEY", document, XPathConstants.NODE);
					if (node != null) {
						softID = xpath.evaluate("SOFTID", node);
						calcType = xpath.evaluate("JJLX", node);
					}
				} catch (XPathExpressionException e) {
					// An XPath error caused by a SAX parse failure is reported as an invalid file;
					// other XPath errors are printed, and the check continues with whatever was
					// read.
					if (e.getCause() instanceof SAXParseException) {
						DialogAssistant.openInfomation(String.format("招标文件：\n    %s\n\n不是有效的招标ZB文件，导入失败。", fileName).replace("&", "&&"));
						return false;
					} else {
						e.printStackTrace();
					}
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The pricing type is checked first, so a mismatch ends the check before the software and
		// version prompts.
		if (!checkCalcType(project, calcType)) {
			return false;
		}

		boolean result = true;
		// A software id outside the three listed, including a null id when PRJSURVEY is absent,
		// needs explicit confirmation.
		if (!"EST2008".equals(softID) && !"MOLE".equals(softID) && !"MOLEHY_GD".equals(softID)) {
			result = DialogAssistant.openConfirm(String.format("招标文件：\n    %s\n\n可能不是按清单08规范导出。\n点击【确定】按清单08规范导入，点击【取消】放弃导入。", fileName).replace("&", "&&"));
			if (!result) {
				return false;
			}
		}

		// Expected major versions are 2 for 17, 1 for 16, and 0 for 13 and 08 quotas. For example,
		// a 17 project and VER "1.0" give majorVer 1, so IMPORT_NOTICE is asked. Only the first
		// matching generation is checked, and an answer of 0 lets the import go on.
		int majorVer = getMajorVer(version);
		if (project.is17CostQuota() && majorVer != 2) {
			result = DialogAssistant.openQuestion(IMPORT_NOTICE) == 0;
		} else if (project.is16CostQuota() && majorVer != 1) {
			result = DialogAssistant.openQuestion(IMPORT_NOTICE_16) == 0;
		} else if (project.is13CostQuota() && majorVer != 0) {
			result = DialogAssistant.openQuestion(IMPORT_NOTICE_13) == 0;
		} else if (project.is08CostQuota() && majorVer != 0) {
			result = DialogAssistant.openQuestion(IMPORT_NOTICE_08) == 0;
		}

		return result;
	}

	private static boolean checkCalcType(Project project, String calcType) {
		if (project == null) {
			return false;
		}
		// Returns false for a null project and true when the project has no pricing type or the
		// file has none. Otherwise each value is reduced to quota-based (contains 定额) or
		// list-based, and a mismatch shows a dialog and returns false.
		String projectCalcType = ConvertUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
		if (projectCalcType == null || projectCalcType.isEmpty()) {
			return true;
		}
		if (calcType != null && project != null && project.getSurvey() != null) {
			String projCalcType = ConvertUtil.getSurveyItemValue(project.getSurvey(), "计价方式").indexOf("定额") >= 0 ? "定额" : "清单";
			String xmlCalcType = calcType.indexOf("定额") >= 0 ? "定额" : "清单";
			if (!projCalcType.equals(xmlCalcType)) {
				DialogAssistant.openInfomation("工程与招标文件的计价类型不一致，无法导入");
				return false;
			}
		}
		return true;
	}

	public static void importZBFile(String fileName, Project project, ConvertConfig config, List<String> errors) {
		ZTBSystemPersist zbsp = new ZTBSystemPersist();
		try {
			// The project's cost-quota name is put into the config before the import runs.
			config.setCostQuotaName(project.getCostQuotaName());
			zbsp.importZBFile(project, config, fileName);
			// With neither the general nor the 17 flag set, autoSetQuota runs and acts only if the
			// OLD flag is set. If the general flag is set, it takes precedence over the 17 flag.
			if (!config.isAutoSetQuota_17() && !config.isAutoSetQuota()) {
				autoSetQuota(project, config.isAutoSetQuota(), config.isAutoSetQuota_OLD());
			} else {
				if (config.isAutoSetQuota()) {
					autoSetQuota(project, config.isAutoSetQuota(), config.isAutoSetQuota_OLD());
				} else {
					autoSetQuota17(project, config.isAutoSetQuota_17(), config.isAutoSetQuota_OLD());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errors.add(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			errors.add(e.getMessage());
		}
	}

	/**
	 * 招投标项目导入后，执行自动匹配定额
	 */
	private static void autoSetQuota(Project project, boolean autoSetQuota, boolean autoSetQuota_OLD) {
		if (!autoSetQuota && !autoSetQuota_OLD) {
			return;
		}
		// Matching is skipped when the project holds no quotas.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas))
			return;
		AutoSetQuotaUtil.autoSetQuota(quotas, autoSetQuota, autoSetQuota_OLD);
	}

	/**
	 * 17招投标项目导入后，执行自动匹配定额
	 */
	private static void autoSetQuota17(Project project, boolean autoSetQuota_17, boolean autoSetQuota_OLD) {
		if (!autoSetQuota_17 && !autoSetQuota_OLD) {
			return;
		}
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas))
			return;
		IGjService gjService = ServiceFactory.createService(IGjService.class);
		// The service flag is set for the duration of the 17 matching pass and reset once it
		// returns.
		gjService.setUseFirstGJ(true);
		AutoSetQuota17Util.autoSetQuota17(quotas);
		gjService.setUseFirstGJ(false);
	}

}
