/*
 * Imports a cost XML file into a project data model and, separately, tests whether a file declares
 * itself as following the engineering cost electronic data exchange guideline. Each import method
 * registers a ProjectHelper with ProjectHelperManager, initialises a project, and runs a converter
 * configured from ImportParmModel. On success it recalculates, saves and closes the project; on
 * failure it only closes it. Every path then unregisters the helper and reports the outcome in a
 * dialog. The format check streams the file with StAX and reads only the attributes of the GCZJWJ
 * element.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.cxxml.CXXmlFileAssistant;
import com.drametia.mole.molemanager.importproject.ImportParmModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ImportProjectXMLUtil {

	public static boolean importXMLToPdm(ImportParmModel importParmModel, ProjectDataModel pdm) {
		if (importXMLFile(importParmModel, pdm) == false) {
			return false;
		}
		// Runs only after a successful import, so a failed import leaves the stored default
		// untouched; a unit-cost model saves the first label, any other the second.
		GlobalParamsUtils.saveXMLDefCostType(pdm.isUnitCost() ? "单位工程取费" : "分部工程取费");
		return true;
	}

	/**
	 * 导入xml文件
	 * 
	 * @param importParmModel
	 * @param pdm
	 */
	private static boolean importXMLFile(ImportParmModel importParmModel, ProjectDataModel pdm) {
		boolean result = false;
		final ProjectHelper helper = new ProjectHelper(pdm);
		// The helper is registered before the project exists, so every exit below, normal or
		// exceptional, removes it again by pdm to avoid leaving a stale entry.
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		Project project;
		try {
			project = createProject(helper);
			ConvertConfig config = new ConvertConfig();
			// 是否自动补全清单编号
			config.setAutoSetSubCode(importParmModel.isAutoListingCode());
			config.setImportCtrlPrice(importParmModel.isImportCtrl());
			config.setAuotoSave(true);
			// The XML type is derived from both the file name field and the version, so the same
			// name with another version may select a different conversion.
			config.setXmlType(XML_TYPE.getXMLType(importParmModel.getWjmc(), importParmModel.getVersion()));
			// 是否应用定额
			config.setApplyQuota(importParmModel.isApplyQuota());
			// 设置标准类别
			config.setBzlb(importParmModel.getBzlb());
			// 是否创建招标条款
			config.setImportZBPolicys(importParmModel.isImportZBPolicys());
			result = doImportXML(project, config, importParmModel.getFilePath());
			if (result) {
				// 创建完成需要重新计算
				project.reCalcAllQty();
				// Quantities are recalculated before calc so that the saved project holds totals
				// computed from the imported data.
				project.calc();
				helper.save(false);
				helper.close();
				DialogAssistant.openInfomation(String.format("已成功导入：%s。", importParmModel.getFilePath()));
			} else {
				// Failure closes without saving; unlike importCXXMLFile, no message is shown here.
				helper.close();
			}
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
		} catch (IOException e) {
			// Both exception types follow the same path: close, unregister, show the message and
			// return false.
			result = false;
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			result = false;
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * 导入XML文件
	 * 
	 * @param pdm
	 * @param importParmModel
	 */
	public static boolean importCXXMLFile(ProjectDataModel pdm, ImportParmModel importParmModel) {
		// Stays false when createProject or the import throws, since it is assigned only from the
		// import's result.
		boolean result = false;
		final ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		Project project;
		try {
			// 创建工程
			project = createProject(helper);
			ConvertConfig config = new ConvertConfig();
			// 是否自动补全清单编号
			config.setAutoSetSubCode(importParmModel.isAutoListingCode());
			config.setAuotoSave(true);
			// This variant uses the model's rule file name as the cost quota name and converts
			// through CXXmlFileAssistant instead of BidUtil.
			config.setCostQuotaName(pdm.getRuleFileName());
			CXXmlFileAssistant assitant = new CXXmlFileAssistant();
			String filePath = importParmModel.getFilePath();
			result = assitant.importXMLFile(filePath, project, config);
			if (result) {
				// 创建完成需要重新计算
				project.reCalcAllQty();
				project.calc();
				// 保存工程
				helper.save(false);
				helper.close();
				DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
			} else {
				helper.close();
				DialogAssistant.openInfomation("XML文件无法识别，无法导入。");
			}
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
		} catch (IOException e) {
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * 导入xml文件
	 * 
	 * @param project
	 * @param config
	 * @param filePath
	 * @return
	 */
	protected static boolean doImportXML(Project project, ConvertConfig config, String filePath) {
		return BidUtil.importXMLFile(project, filePath, config);
	}

	private static Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		// Passes false to initProject; the same call serves both import paths.
		return helper.initProject(false);
	}

	/**
	 * 判断是否是符合工程造价电子数据交换导则的xml文件
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isFJXMLFormat(String path) {
		String encoding = FileCharsetDetector.isUTF8Encoding(path);
		if (encoding == null) {
			// A null result from the UTF-8 check means the file is read as GB18030.
			encoding = "GB18030";
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();// 创建XMLInputFactory的实例
		// 不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		Reader inputReader = null;
		try {
			// The reader skips a byte order mark, so the parser starts at the XML declaration.
			inputReader = FileUtil.getExcludeBomInputStream(path, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);// 创建一个基于Reader流的XMLStreamReader
			int event;
			while (reader.hasNext()) {
				event = reader.next();
				// Every start element is examined until one named GCZJWJ appears; others are
				// skipped, not rejected.
				if (event != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				// 只根据第一个根节点判断
				if ("GCZJWJ".equalsIgnoreCase(reader.getLocalName())) {
					Map<String, String> nodeAttributes = FileUtil.getNodeAttributes(reader);
					String wjmc = nodeAttributes.get("WJMC");
					if (StringUtil.isStringEmptyOrNull(wjmc)) {
						// WJMC takes precedence; ZXBZMC is consulted only when WJMC is missing or
						// empty.
						wjmc = nodeAttributes.get("ZXBZMC");
					}
					if (StringUtil.isStringEmptyOrNull(wjmc)) {
						return false;
					}
					return wjmc.contains("工程造价电子数据交换导则");
				}
			}
		} catch (XMLStreamException e) {
			// Malformed XML counts as not matching rather than propagating the error.
			return false;
		} finally {
			// Closes the reader on every return path, including the early returns inside the loop.
			IOUtil.close(inputReader);
		}
		// Reached when the document contains no GCZJWJ element.
		return false;
	}

}
