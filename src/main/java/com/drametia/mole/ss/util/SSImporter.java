/*
 * Imports a quantity exchange file into the given Project. The input is first turned into a plain
 * XML temp file: it is copied when it has no extension, SM4-decrypted when the extension ends in
 * ss2, and passed to Cipher otherwise. A StAX pass then reads the document and software versions
 * into the shared SSInfoHolder, and the holder decides whether that format version can be handled.
 * XStream, with converters that share the holder, then deserializes the same temp file into the
 * project. The temp file is deleted after that pass, and the project is recalculated last.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ISyncQuotaNameProc;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.ss.converter.SSListingConverter;
import com.drametia.mole.ss.converter.SSProjectConveter;
import com.drametia.mole.ss.exception.SSImportException;
import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.sec.sm.cipher.SM4Utils;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 算量交换文件导入类
 */
public class SSImporter {
	
	/** 工程信息 */
	private Project project = null;
	
	/** 定额同步名称 */
	private ISyncQuotaNameProc syncNameProc;
	
	/** 内部使用的信息临时存储类 */
	private SSInfoHolder infoHolder = null;
	
	/**
	 * 构造方法
	 * @param project 			工程信息
	 * @param holder 			信息保存类
	 * @param syncNameProc 		同步名称接口
	 */
	public SSImporter(Project project, SSInfoHolder holder, ISyncQuotaNameProc syncNameProc) {
		// Nothing is read or checked here; the three references are kept for importSSFile and for
		// the converters built in getXStream.
		this.project = project;
		this.infoHolder = holder;
		this.syncNameProc = syncNameProc;
	}	

	/**
	 * 导入算量交换文件
	 * @param filePath			文件路径
	 */
	public void importSSFile(String filePath) {
		// An empty or null path is a silent no-op: no holder field is set and the project is not
		// recalculated.
		if(StringUtil.isStringEmptyOrNull(filePath)) {
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			throw new SSImportException("文件不存在");
		}
		// The order is required: decryption yields a readable XML path, the header must be in the
		// holder before checkFormatReadable can judge it, and XStream parses only after the check
		// passes; every failure throws SSImportException.
		String xmlFilePath = decryptFile(file);
		readInfoToHolder(xmlFilePath, infoHolder);
		checkFormatReadable(infoHolder, xmlFilePath);
		importSSXMLFile(infoHolder, xmlFilePath);
		
		// Only reached when deserialization succeeded, because every failure above throws.
		calcProject();
	}
	
	private void calcProject() {
		//计算下工程量
		this.project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		// Quantities are fully recomputed before calc runs on the imported data.
		this.project.reCalcAllQty();		//直接重算
		this.project.calc();
	}
	
	/**
	 * 删除解压临时文件
	 * @param xmlFilePath	文件路径
	 */
	private void deleteTempFile(String xmlFilePath) {
		new File(xmlFilePath).delete();
	}
	
	/**
	 * 导入xml文件
	 * @param holder 			信息保存类
	 * @param xmlFilePath 		Xml文件路径
	 */
	private void importSSXMLFile(SSInfoHolder holder, String xmlFilePath) {
		// Set before building XStream so the converters created with this holder can reach the
		// target project.
		holder.setProject(project);
		
		XStream xs = getXStream(holder);
		
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(xmlFilePath), "UTF-8");
			// The return value is discarded; the converters write the imported data into the
			// project through the holder.
			xs.fromXML(reader);
		} catch (UnsupportedEncodingException e) {
			throwException("读取算量交换文件发生错误");
		} catch (FileNotFoundException e) {
			throwException("读取算量交换临时文件发生错误");
		} catch (Exception e) {
			e.printStackTrace();
			throwException("读取算量交换文件发生错误");
		}
		finally {
			// Runs on success and failure alike, so the temp file is closed and deleted before
			// this method returns.
			removeTempFile(xmlFilePath, reader);
		}
	}

	/**
	 * 读信息到 holder
	 * @param xmlFilePath	读xml文件路径
	 * @param holder		信息保存类
	 */
	private void readInfoToHolder(String xmlFilePath, SSInfoHolder holder) {
		//io.读入数据
		XMLInputFactory factory = XMLInputFactory.newInstance();
		//不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		
		InputStreamReader inputReader = null;
		try {
			inputReader = new InputStreamReader(new FileInputStream(xmlFilePath), "UTF-8");
			XMLStreamReader reader =  factory.createXMLStreamReader(inputReader);
			// Only start elements are handled, and the loop stops right after SoftInfo, so only
			// the header is scanned; e.g. the DrametiaDoc root sets xmlVersion, then SoftInfo sets
			// name and version and ends the loop.
			while(reader.hasNext()) {
				int event = reader.next();
				if(event != XMLStreamConstants.START_ELEMENT) {		//只管开始节点
					continue;
				}
				// Must run before the SoftInfo check so that element's attributes are stored
				// before the break.
				readInfoFromXML(holder, reader);
				if("SoftInfo".equals(reader.getLocalName())) {
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// The temp file is removed before throwing because importSSFile will not reach the
			// deletion in importSSXMLFile.
			removeTempFile(xmlFilePath, inputReader);
			throwException("读取算量交换文件发生错误");
		} catch (FileNotFoundException e) {
			throwException("读取算量交换临时文件发生错误");
		} catch (XMLStreamException e) {
			removeTempFile(xmlFilePath, inputReader);
			throwException("读取算量交换文件发生错误");
		} finally {
			// Runs on every path, so the temp file is not held open by this reader during the
			// later XStream pass.
			IOUtil.close(inputReader);
		}
		
	}

	/**
	 * 移除临时文件
	 * @param xmlFilePath	临时文件路径
	 * @param inputReader	读流
	 */
	private void removeTempFile(String xmlFilePath, InputStreamReader inputReader) {
		// The stream is closed before the file is deleted, so the delete does not target a file
		// this reader still holds open.
		IOUtil.close(inputReader);	
		deleteTempFile(xmlFilePath);
	}

	/**
	 * 通过流读取信息到类
	 * @param holder   			信息保存类
	 * @param reader 			流
	 */
	private void readInfoFromXML(SSInfoHolder holder, XMLStreamReader reader) {
		// Attributes are collected for every start element, but only DrametiaDoc and SoftInfo use
		// them; a missing attribute leaves the holder field null.
		Map<String, String> attributes = getNodeAttributes(reader);
		String nodeName = reader.getLocalName();
		if("DrametiaDoc".equals(nodeName)) {	//xml版本
			holder.setXmlVersion(attributes.get("version"));
		} else if("SoftInfo".equals(nodeName)) {	//软件名称和版本
			holder.setSoftwareName(attributes.get("name"));
			holder.setSoftwareVersion(attributes.get("version"));
		}
	}
	
	/**
	 * 读属性列表
	 * @param reader	流
	 * @return
	 */
	private Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		// Keys are local names, so namespace prefixes are dropped and a repeated local name keeps
		// the last value.
		Map<String, String> attributes = new HashMap<String, String>();
		int count = reader.getAttributeCount();
		for(int index=0; index<count; index++) {
			String key = reader.getAttributeLocalName(index);
			String value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		return attributes;
	}
	
	/**
	 * 抛出读交换文件错误的异常
	 * @param message 		错误信息
	 */
	private void throwException(String message) {
		// Every read failure surfaces as an unchecked SSImportException carrying a user message,
		// so code after a call to this method does not run.
		throw new SSImportException(message);
	}
	
	/**
	 * 判断是否支持读该文件
	 * @param holder			信息保存类
	 * @param xmlFilePath 		算量交换文件路径
	 */
	private void checkFormatReadable(SSInfoHolder holder, String xmlFilePath) {
		// The temp file is deleted first, since importSSXMLFile will not run to delete it.
		if(!holder.canHandleXml()) {
			deleteTempFile(xmlFilePath);
			throwException(holder.getUnhandleMessage());
		}
	}
	
	/**
	 * 解包并解密算量交换文件
	 * @param file 文件
	 * @return
	 */
	private String decryptFile(File file) {
		String fileExtension = FileUtil.getFileExtension(file);	
		// A file with no extension is taken as plain XML and copied, so the later delete removes
		// only the copy, not the user's file.
		if(StringUtil.isStringEmptyOrNull(fileExtension)) {
			return copyToTempFile(file);
		}
		fileExtension = fileExtension.toLowerCase();	//忽略大小写
		// endsWith after lowercasing matches "SS2", "ss2" and any extension ending in those
		// letters, e.g. "xss2".
		if(fileExtension.endsWith("ss2")) {	//ss2文件
			File decSS2File = decSS2File(file);
			// Null means the ss2 content could not be decrypted (empty root text or a parse or IO
			// error), so the file is read as plain XML from a copy instead.
			if(decSS2File == null) {
				return copyToTempFile(file);
			}
			return decSS2File.getPath();
		}
		Cipher cipher = new Cipher();
		// The returned string is used as the decrypted file path and, when no such file exists, as
		// the exception message.
		String path = cipher.desCryptFile("TSSCipherHandler", file.getPath());
		File tempFile = new File(path);
		if(!tempFile.exists() || ! tempFile.isFile()) {
			throwException(path);
		}
		return tempFile.getPath();
	}
	
	/**
	 * 复制文件到临时目录
	 * @param file 文件
	 * @return 临时文件路径
	 */
	private String copyToTempFile(File file) {
		// The name is the current time in milliseconds inside the system temp directory;
		// REPLACE_EXISTING overwrites a file that has the same name.
		File tmpFile = new File(SystemPathInfo.getSystemTmpFilePath(), String.valueOf(Calendar.getInstance().getTimeInMillis()));
		try {
			Files.copy(file.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throwException("读取算量交换文件发生错误");
		}
		return tmpFile.getPath();
	}
	
    public static void main(String[] args) {
        decSS2File(new File("c://test.ss2"));
    }
	
	/**
	 * 对ss2格式文件进行解密
	 * @param srcFile
	 * @return
	 */
	private static File decSS2File(File srcFile) {
        SAXReader srcReader = new SAXReader();
        disableExternalEntities(srcReader);
        try {
            Document document = srcReader.read(srcFile);
            Element rootElement = document.getRootElement();
            // getStringValue joins all text under the root, and that text is what gets decrypted;
            // an empty value means there is nothing to decrypt.
            String cValue = rootElement.getStringValue();
            if (StringUtil.isStringEmptyOrNull(cValue)) {
                return null;
            }
            final SM4Utils sm4Utils = new SM4Utils();//调用SM4Utils类对cValue字符串进行解密
            sm4Utils.setSecretKey("<SM4_SECRET>");
            sm4Utils.setHexString(false);
            sm4Utils.setIv("<SM4_SECRET>");

            final String strDec = sm4Utils.decryptData_ECB(cValue, "UTF-8");
            final SAXReader subReader = new SAXReader();
            disableExternalEntities(subReader);
            // The decrypted text is parsed as its own document, with the same external entity
            // settings as the outer one.
            final Document subDoc = subReader.read(new ByteArrayInputStream(strDec.getBytes("UTF-8")));
            // The decrypted root becomes a child of the outer root, and the outer root is then
            // serialized, so the temp file starts at the outer root with the plaintext nested
            // inside it.
            rootElement.add(subDoc.getRootElement());
            String asXML = rootElement.asXML();
            // Uses the same millisecond naming as copyToTempFile.
            File tmpPrjFile = new File(SystemPathInfo.getSystemTmpFilePath(), String.valueOf(Calendar.getInstance().getTimeInMillis()));
            FileUtil.saveFile(asXML.getBytes("UTF-8"), tmpPrjFile);
            return tmpPrjFile;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
        // Parse, encoding and write errors are only printed; the null return makes decryptFile
        // fall back to copying the file as plain XML.
        return null;
    }

	/**
	 * 禁止解析外部实体
	 * @param reader	读取器
	 */
	private static void disableExternalEntities(SAXReader reader) {
		try {
			// Both general and parameter external entities are turned off; if the parser rejects a
			// feature, only a stack trace is printed and reading continues with the parser's
			// defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取xstream
	 * @param holder		信息类
	 * @return
	 */
	private XStream getXStream(SSInfoHolder holder) {
		XStream xs = new XStream();
		
		// Classes are resolved through AtomPlugin's class loader, so types visible to that loader
		// can be created while deserializing.
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());
		xs.setClassLoader(classLoader);
		
		// NONE clears all permissions first; after the next lines, only null, primitives, Project,
		// String and types under com.drametia packages may be created.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] {Project.class, String.class});
		xs.allowTypesByWildcard(new String[] {"com.drametia.**"});
		
		// The DrametiaDoc root element is read as a Project, and both converters registered below
		// share the holder; the listing converter also gets syncNameProc.
		xs.alias("DrametiaDoc", Project.class);
		xs.registerConverter(new SSProjectConveter(holder));
		xs.registerConverter(new SSListingConverter(holder, syncNameProc));
		return xs;
	}

}
