/*
 * Checks, before import, that an XML project file came from the expected exporter, and reads its
 * header. It parses the file into a DOM and finds the root HEADER element. The header must have
 * the default SOFTWAREID, no DS attribute, and a FILEVER starting with one of two tags. Every
 * failure is reported as a message on the returned ValidateInfo rather than thrown. When the
 * header passes, the node after it is decrypted and matched against a pattern to extract a
 * password.
 */
package com.drametia.mole.eqd.util;

import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class EqdValidator {
	private static final String DEFAULT_SOFTWAREID = "EST2008";
	public static final String FUJIAN_FILE_VER_TAG = "1.01";
	private static final String CHARSET_NAME = "UTF-8";
	public static final String XIAMEN_FILE_VER_TAG = "1.02";
	/**
	 * The whole trimmed decrypted text must match this pattern; group 1 is greedy and takes
	 * everything between the inner tags.
	 */
	private Pattern passwordPattern = Pattern.compile("<PASS><YSPASS>(.*)</YSPASS></PASS>");

	/**
	 * Never throws for read or parse problems. An IOException becomes a read error, and an
	 * XPathExpressionException, including parser errors wrapped by getInfo, becomes the wrong-file
	 * message.
	 */
	public ValidateInfo validateEqd(String eqdFilePath) {
		ValidateInfo info = new ValidateInfo();
		File file = new File(eqdFilePath);
		if (!file.exists()) {
			info.setXmlError("文件不存在");
			return info;
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(eqdFilePath), CHARSET_NAME);
			if (reader != null) {
				getInfo(xpath, reader, eqdFilePath, info);
			}
		} catch (IOException e) {
			info.setXmlError("读取错误");
			return info;
		} catch (XPathExpressionException e) {
			info.setXmlError(String.format("【%s】 不是Acme工程量清单计价软件2008福建版生成的文件!", file.getName()));
			return info;
		} finally {
			IOUtil.close(reader);
		}
		return info;
	}

	/**
	 * Parser configuration, SAX and I/O failures are wrapped as XPathExpressionException, so
	 * validateEqd reports a malformed file with the same wrong-file message.
	 */
	private void getInfo(XPath xpath, Reader reader, String eqdFilePath, ValidateInfo info) throws XPathExpressionException {
		String softwareID = null;
		InputSource source = new InputSource(reader);
		File file = new File(eqdFilePath);

		// 解析时不加载外部实体
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XPathExpressionException(e);
		}

		Node node = (Node) xpath.evaluate("/HYMAKEESTDOC/HEADER", document, XPathConstants.NODE);
		if (node != null) {
			softwareID = xpath.evaluate("@SOFTWAREID", node);
			// Any DS attribute rejects the file, whatever its value.
			Node namedItem = node.getAttributes().getNamedItem("DS");
			if (namedItem != null) // 签过密
			{
				info.setXmlError(String.format("【%s】 不是Acme工程量清单计价软件2008福建版生成的文件!", file.getName()));
				return;
			}
			if (!DEFAULT_SOFTWAREID.equals(softwareID)) {
				info.setXmlError(String.format("【%s】 不是Acme工程量清单计价软件2008福建版生成的文件!", file.getName()));
				return;
			} else {
				info.setSoftwareID(DEFAULT_SOFTWAREID);
			}
			// EXEVER is recorded before FILEVER is checked, so it is set even when the file is
			// then rejected.
			String fileVer = xpath.evaluate("@FILEVER", node);
			info.setEvever(xpath.evaluate("@EXEVER", node));
			// Prefix match: "1.01.0020" and "1.02" pass, while "1.03.0001" or a missing attribute
			// fails.
			if (StringUtil.isStringEmptyOrNull(fileVer) || !(fileVer.startsWith(FUJIAN_FILE_VER_TAG) || fileVer.startsWith(XIAMEN_FILE_VER_TAG))) {
				info.setXmlError(String.format("【%s】 不是Acme工程量清单计价软件2008福建版生成的文件!", file.getName()));
				return;
			}
			info.setFilever(fileVer);

			// 取密码
			node = node.getNextSibling();
			// Reads the DOM node that immediately follows HEADER, which may be a text node, and
			// uses its full text content as the encrypted value.
			if (node != null) {
				String pwd = node.getTextContent();
				String descPwd = getEqdPassword(pwd);
				// An empty result is stored as null, so null means no password.
				if (StringUtil.isStringEmptyOrNull(descPwd)) {
					info.setPassword(null);
				} else {
					info.setPassword(descPwd);
				}
			}
		} else {
			info.setXmlError(String.format("【%s】 不是Acme工程量清单计价软件2008福建版生成的文件!", file.getName()));
			return;
		}
	}

	/**
	 * Returns "" when the input is empty, when decryption yields nothing, or when the decrypted
	 * text does not match the pattern. Otherwise it returns the captured group.
	 */
	private String getEqdPassword(String encryptContent) {
		if (StringUtil.isStringEmptyOrNull(encryptContent)) {
			return "";
		}
		// 解密
		String decryptContent = new Cipher().desCryptStr(encryptContent);
		if (StringUtil.isStringEmptyOrNull(decryptContent)) {
			return "";
		}
		// 匹配密码
		Matcher matcher = passwordPattern.matcher(decryptContent.trim());
		if (!matcher.matches()) {
			return "";
		}
		return matcher.group(1);
	}
}
