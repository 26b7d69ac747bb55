/*
 * Finds project template XML files in a template folder under the cost quota path from
 * SystemPathInfo. It lists the template subfolders and the XML templates inside them as PrjInfo
 * entries. It also pre-reads single attributes from structure XML files with a StAX reader. The
 * no-argument getTempletPath supplies the root that every other lookup builds on. When that root
 * is absent, the lookups return null or an empty list. Both pre-read methods return at the first
 * matching start element, so only the part of the file before the match is parsed.
 */
package com.drametia.mole.molemanager.filemanage;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/***************************************************************
 * ClassName: PrjTempletUtil <br>
 * Description: 工程模板文件相关工具方法. <br>
 ***************************************************************/
public class PrjTempletUtil {
	// 工程模板的文件夹名
	private static final String TEMPLET_FOLDER = "工程模板"; //$NON-NLS-1$
	// 工程结构文件扩展名
	public static final String STRUCT_EXP = ".xml"; //$NON-NLS-1$

	/**
	 * getTempletPath:(获取工程模板根目录，不存在时返回null). <br>
	 *
	 * @return
	 */
	public static String getTempletPath() {
		// The root is the TEMPLET_FOLDER entry directly under the cost quota path, and a plain
		// file with that name counts as absent.
		File folder = new File(SystemPathInfo.getCostQuatoFilePath(), TEMPLET_FOLDER);
		if (folder.exists() && folder.isDirectory()) {
			// The trailing separator lets the overloads below build paths by plain string
			// concatenation, as in prefix + folderName.
			return FileUtil.includeTrailingBackslash(folder.getPath());
		}
		return null;
	}

	/**
	 * getTempletPath:(获取指定文件夹下的模板文件路径，不存在时返回null). <br>
	 *
	 * @param folderName
	 * @param fileName
	 * @return
	 */
	public static String getTempletPath(final String folderName, final String fileName) {
		// The path is the root prefix plus folderName, with fileName and STRUCT_EXP as the child,
		// e.g. root ".../T/", folder "A", file "B" gives ".../T/A/B.xml".
		String prefix = PrjTempletUtil.getTempletPath();
		File file = new File(prefix + folderName, fileName
		        + PrjTempletUtil.STRUCT_EXP);
		if (file.exists()) {
			return file.getPath();
		}
		return null;
	}

	/**
	 * getTempletPath:(获取工程信息对应的模板文件路径，不存在时返回null). <br>
	 *
	 * @param info
	 * @return
	 */
	public static String getTempletPath(final PrjInfo info) {
		// This resolves a PrjInfo from getTempletFileNames back to its XML file by joining its
		// folder, its template name and STRUCT_EXP.
		String prefix = PrjTempletUtil.getTempletPath();
		File file = new File(prefix + info.getFolder(), info.getTemplate()
		        + PrjTempletUtil.STRUCT_EXP);
		if (file.exists()) {
			return file.getPath();
		}
		return null;
	}

	/**
	 * getTempletFolderNames:(获取工程模板文件夹列表). <br>
	 *
	 * @return
	 */
	public static List<String> getTempletFolderNames() {
		List<String> folderNames = new ArrayList<String>();
		String templetPath = getTempletPath();
		if (templetPath == null) {
			return folderNames;
		}

		File folder = new File(templetPath);

		File[] subFolders = folder.listFiles();

		// Only visible directories are kept, in the order File.listFiles returns them, which is
		// unspecified.
		for (File subFolder : subFolders) {
			if (subFolder.isDirectory() && !subFolder.isHidden()) {
				folderNames.add(subFolder.getName());
			}
		}

		return folderNames;
	}

	/**
	 * getTempletFileNames:(获取工程模板XML名). <br>
	 *
	 * @param folderName
	 * @param costType
	 * @return
	 */
	public static List<PrjInfo> getTempletFileNames(final String folderName,
	        final String costType) {
		List<PrjInfo> fileNames = new ArrayList<PrjInfo>();
		String templetPath = getTempletPath();
		if (templetPath == null) {
			return fileNames;
		}
		// The folderName/costType subfolder is tried first, and if it is not a directory
		// folderName alone is used. UID records the one chosen so each PrjInfo maps back to its
		// file, e.g. "A/C" when A/C exists, else "A".
		File folder = new File(templetPath, folderName + "/" + costType); //$NON-NLS-1$
		String UID = folderName + "/" + costType; //$NON-NLS-1$
		if (!folder.exists() || !folder.isDirectory()) {
			folder = new File(templetPath, folderName);
			UID = folderName;
		}

		// If the fallback folder is also missing, the result is an empty list rather than null.
		if (!folder.exists() || !folder.isDirectory()) {
			return fileNames;
		}

		File[] files = folder.listFiles();

		for (File file : files) {
			String fileName = file.getName();
			// The extension test ignores case, and the stored name drops the text after the last
			// dot, so "B.XML" becomes "B".
			if (file.isFile() && !file.isHidden()
			        && fileName.toLowerCase().endsWith(STRUCT_EXP)) {
				fileNames.add(new PrjInfo(UID, fileName.substring(0,
				        fileName.lastIndexOf('.'))));
			}
		}

		return fileNames;
	}

	/**
	 * getTempletFileNames:(获取指定文件夹下的工程模板XML名). <br>
	 *
	 * @param folderName
	 * @return
	 */
	public static List<PrjInfo> getTempletFileNames(final String folderName) {
		List<PrjInfo> fileNames = new ArrayList<PrjInfo>();
		String templetPath = getTempletPath();
		if (templetPath == null) {
			return fileNames;
		}
		File folder = new File(templetPath, folderName);

		if (!folder.exists() || !folder.isDirectory()) {
			return fileNames;
		}

		File[] files = folder.listFiles();

		// This works the same as the costType overload but has no subfolder fallback, so every
		// entry's folder is folderName.
		for (File file : files) {
			String fileName = file.getName();
			if (file.isFile() && !file.isHidden()
			        && fileName.toLowerCase().endsWith(STRUCT_EXP)) {
				fileNames.add(new PrjInfo(folderName, fileName.substring(0,
				        fileName.lastIndexOf('.'))));
			}
		}

		return fileNames;
	}

	/**
	 * 工具方法 getNodeAttributes() Description: 获取节点属性名 </p>.
	 *
	 * @param reader
	 * @return
	 */
	private static Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		// Keys are local names, so namespace prefixes are dropped and a repeated local name keeps
		// the last value. Callers invoke this only while the reader is on a START_ELEMENT, the one
		// state where the attribute getters are valid.
		Map<String, String> attributes = new HashMap<String, String>();
		int count = reader.getAttributeCount();
		for (int index = 0; index < count; index++) {
			String key = reader.getAttributeLocalName(index);
			String value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		return attributes;
	}

	/**
	 * 方法 preReadCostQuota() Description: 读取结构文件中费用定额的特征内容</p>.
	 *
	 * @return
	 */
	public static String preReadCostQuota(String filePath) {
		// A missing file returns null before any reader is opened.
		if (!FileUtil.fileExist(filePath)) {
			return null;
		}
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing joins adjacent text into one event, and external entities are not supported,
		// so the parser does not resolve references to outside content.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			String charset = FileCharsetDetector.isUTF8Encoding(filePath);
			// When the detector gives no charset, the file is read as UTF-8.
			if (charset == null) {
				charset = "UTF-8";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, charset);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			while (reader.hasNext()) {
				int event = reader.next();

				if (event == XMLStreamConstants.START_ELEMENT) {
					// The element name is matched ignoring case, and the scan continues through
					// each TZXM element until one whose TZMC matches the marker. The TZNR of that
					// first match is returned.
					if ("TZXM".equalsIgnoreCase(reader.getLocalName())) { //$NON-NLS-1$
						Map<String, String> attributes = getNodeAttributes(reader);
						String tzmc = attributes.get("TZMC"); //$NON-NLS-1$
						if (StringUtil.sameStr(tzmc, "费用定额")) { //$NON-NLS-1$
							return attributes.get("TZNR"); //$NON-NLS-1$
						}
					}
				}
			}
			// Reaching the end with no match returns null, and a parse error is printed and also
			// ends in null. The finally block closes the reader on every path, including the early
			// return.
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(inputReader);
		}
		return null;
	}

	/**
	 * Returns the attribute named attr on the first GCZJWJ element, matched ignoring case. It
	 * returns null when that element lacks the attribute, no such element exists, or parsing
	 * fails. The fallback charset here is GB18030, not UTF-8.
	 */
	public static String preReadGCZJWJ(String filePath, String attr) {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			String charset = FileCharsetDetector.isUTF8Encoding(filePath);
			if (charset == null) {
				charset = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, charset);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			while (reader.hasNext()) {
				int event = reader.next();

				if (event == XMLStreamConstants.START_ELEMENT) {
					if ("GCZJWJ".equalsIgnoreCase(reader.getLocalName())) {
						Map<String, String> attributes = getNodeAttributes(reader);
						// The scan stops at the first GCZJWJ element even if attr is missing on
						// it, so later elements are never examined.
						return attributes.get(attr);
					}
				}
			}
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(inputReader);
		}
		return null;
	}
}
