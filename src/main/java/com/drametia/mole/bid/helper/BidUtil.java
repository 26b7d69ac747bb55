/*
 * Imports XML bid lists into a Project by handing the parsing to BidProjectHelper, and turns
 * failures into info dialogs and a boolean result. The UI imports run the helper inside a
 * ProgressDialog that cannot be cancelled. Exceptions from the worker are carried out through
 * OperationError holders, because the anonymous runnable cannot return a value. Policy-file
 * mismatches are kept apart from other errors. The class also offers pre-checks: schema validation
 * before a strict import, a StAX peek at the root element, detection of a 2008 guideline file
 * through its WJMC attribute, and a test for a 17 cost quota paired with an XML type older than
 * XML2017.
 */
package com.drametia.mole.bid.helper;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.bid.check.project.ValidateUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.converters.ConversionException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML招标清单导入相关组件
 */
public class BidUtil {
	/**
	 * Substring searched for in the WJMC attribute by is2008XMLFile; any value containing it
	 * counts as a 2008 file.
	 */
	private static final String XML_2008_TAG = "2008";

	/**
	 * Holder that the anonymous runnables write into, since a captured local must be final; a
	 * non-null message marks failure, and a later setMessage overwrites an earlier one.
	 */
	private static class OperationError {

		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		public boolean hasError() {
			if (this.message != null) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Variant with no dialog that runs printBidList on the caller's thread and never throws; on
	 * failure it appends the exception message, which may be null, to errors.
	 */
	public static void importXMLFile(final Project project,
			final String fileName, final ConvertConfig config,
			final List<String> errors) {
		final BidProjectHelper bidph = new BidProjectHelper();
		try {
			bidph.printBidList(project, fileName, config);
		} catch (Exception e) {
			e.printStackTrace();
			errors.add(e.getMessage());
		}
	}

	/**
	 * 导入招投标清单
	 * @param project
	 * @param fileName
	 * @param config
	 * @return
	 */
	public static boolean importXMLFile(final Project project,
			final String fileName, final ConvertConfig config) {
		boolean result = true;

		// Root element name; null when the file cannot be parsed as XML.
		String startElement = getStartElement(fileName);
		boolean is2008 = "XiangMuInfo".equals(startElement);

		// 执行导入
		final BidProjectHelper bidph = new BidProjectHelper();
		final OperationError error = new OperationError();
		final OperationError policyError = new OperationError();
		ProgressDialog progress = new ProgressDialog(null, "导入XML招标清单");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					// Every exception is caught inside the runnable, so the outer catches only see
					// failures of the dialog itself, and they just print them.
					try {
						monitor.beginTask("导入中", IProgressMonitor.UNKNOWN);
						bidph.importBidList(project, fileName, config);
					} catch (Exception e) {
						// A ConversionException caused by a RemoteBusinessException is recorded as
						// a policy-file mismatch; any other exception is recorded as a general
						// error using its toString.
						if (e instanceof ConversionException) {
							Throwable cause = e.getCause();
							if (cause instanceof RemoteBusinessException) {
								policyError
										.setMessage(((RemoteBusinessException) cause)
												.getMessage());
							} else {
								e.printStackTrace();
								error.setMessage(e.toString());
							}
						} else {
							e.printStackTrace();
							error.setMessage(e.toString());
						}
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The policy error is checked first, so if both holders were set, only the policy message
		// is shown.
		if (policyError.hasError()) {
			DialogAssistant
					.openInfomation(String
							.format("政策文件不匹配，无法按招标政策文件执行，请确认软件版本是否匹配！"));
			return false;
		} else if (error.hasError()) {
			DialogAssistant.openInfomation(String.format("选定文件：\n%s\n无法导入",
					fileName));
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Returns the local name of the first element in the file, or null when there is none or the
	 * stream fails. DTDs and external entities are disabled, and any BOM is skipped.
	 */
	private static String getStartElement(String xmlFilePath) {
		String result = null;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			String xmlFileEncoding = FileCharsetDetector
					.isUTF8Encoding(xmlFilePath);
			// The detector yields null for files it does not take as UTF-8; those are read as
			// GB18030, which also covers GBK content.
			if (xmlFileEncoding == null) {
				xmlFileEncoding = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(xmlFilePath,
					xmlFileEncoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			// Stops at the first START_ELEMENT, so only the root is read; for example,
			// "<XiangMuInfo ...>" yields "XiangMuInfo".
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					result = reader.getLocalName();
					break;
				}
			}
		} catch (XMLStreamException e) {
			// unreadable XML: no start element
		} finally {
			// Closed in finally, so the early break and parse errors still release the file.
			IOUtil.close(inputReader);
		}
		return result;
	}

	/**
	 * 严格导入招投标清单
	 * @param project
	 * @param fileName
	 * @param config
	 * @return
	 */
	@Deprecated
	public static boolean strictImport(final Project project,
			final String fileName, final ConvertConfig config) {
		// Returns false when the file is malformed or the user declines to import a file that does
		// not match the schema.
		boolean result = validXML(fileName);
		if (!result) {
			return false;
		}
		final BidProjectHelper bidph = new BidProjectHelper();
		final OperationError error = new OperationError();
		ProgressDialog progress = new ProgressDialog(null, "打开XML交互导则");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						monitor.beginTask("读取数据中", IProgressMonitor.UNKNOWN);
						bidph.strictImport(project, fileName, config);
					} catch (Exception e) {
						e.printStackTrace();
						error.setMessage(e.toString());
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (error.hasError()) {
			DialogAssistant.openInfomation(String.format("选定文件：\n%s\n无法导入",
					fileName));
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 验证是否是标准XML
	 * @param fileName
	 * @return
	 */
	private static boolean validXML(String fileName) {
		// The schema is loaded as a resource relative to BidbasicPlugin. A matching file passes
		// silently; a parsable file that does not match asks the user, and the user's answer
		// becomes the result.
		String schemaPath = "bidschemas/BaseSchema.xsd";
		try {
			boolean valid = ValidateUtil.isXMLMatchSchema(fileName,
					ResourceManager.getFileAsInputStream(BidbasicPlugin.class,
							schemaPath));
			if (valid) {
				return true;
			} else {
				return DialogAssistant
						.openConfirm("XML招标清单不符合规范，导入后工程结构可能不完整，确定要继续导入?");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// not a well-formed XML file
			DialogAssistant.openInfomation("XML招标清单格式有误，无法导入。");
			e.printStackTrace();
			return false;
		} catch (ParserConfigurationException e) {
			// not a well-formed XML file
			DialogAssistant.openInfomation("XML招标清单格式有误，无法导入。");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 判断是否为2008导则XML文件
	 * @param file
	 * @return
	 */
	public static boolean is2008XMLFile(String file) {
		// The extension check ignores case, so "a.Xml" passes; any other extension returns false
		// without opening the file.
		if (!file.toUpperCase().endsWith(".XML")) {
			return false;
		}
		XPathFactory factory = XPathFactory.newInstance();// 创建工厂
		XPath xpath = factory.newXPath();
		Reader reader = null;
		try {
			// Always decoded as GBK; an InputSource built on a Reader takes its characters from
			// that reader rather than from the declared encoding.
			reader = new InputStreamReader(new FileInputStream(file), "GBK");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (reader == null) {
			return false;
		}
		InputSource source = new InputSource(reader);
		try {
			// External entities and external DTD loading are switched off before parsing.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
			Document document = builderFactory.newDocumentBuilder().parse(source);
			// A string XPath result is empty, not null, when the attribute is missing, so such
			// files fall through to indexOf and return false.
			String wjmc = (String) xpath.evaluate("/GCZJWJ/@WJMC", document,
					XPathConstants.STRING);
			if (wjmc == null) {
				return false;
			}
			return wjmc.indexOf(XML_2008_TAG) >= 0;
		} catch (Exception e) {
			// unreadable file is not a 2008 XML file
		}
		return false;
	}

	/**
	 * 判定是否为17定额且XML清单早于17导则
	 * @param wjmc
	 * @param ver
	 * @param costQuotaName
	 * @return
	 */
	public static boolean con17XMLAndCostQuota(String wjmc, String ver,
			String costQuotaName) {
		// A null type returns false. Earlier means declared before XML2017 in the enum, so
		// reordering XML_TYPE changes the result.
		XML_TYPE xmlType = XML_TYPE.getXMLType(wjmc, ver);
		if (xmlType == null) {
			return false;
		}
		if (CostQuotaUtil.is17CostQuota(costQuotaName)
				&& xmlType.ordinal() < XML_TYPE.XML2017.ordinal()) {
			return true;
		}
		return false;
	}

	/**
	 * Calls BidList on the caller's thread; failures are only printed, and no result is reported
	 * to the caller.
	 */
	public static void readFromXML(final Project project, String fileName,
			final ConvertConfig config) {
		final BidProjectHelper bidph = new BidProjectHelper();
		try {
			bidph.BidList(project, fileName, config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
