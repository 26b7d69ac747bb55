/*
 * Reads header attributes from the GCZJWJ element of a bid XML file when constructed, then checks
 * the file against an XSD chosen from the year found in the guide name and the file version.
 * fileValid and exportFileValid choose the schema the same way and differ only in which message
 * set they return. An empty string means the file matched the schema.
 */
package com.drametia.mole.bid;

import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.bid.check.project.ValidateUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tools.XMLUtil;
import com.drametia.support.tuple.Tuples;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * @详细功能说明： 验证xml格式，读取xml版本信息
 */
public class BidXMLUtil {
	/**
	 * Messages returned by fileValid.
	 */
	private String msg_1 = "XML格式验证不正确，可能为非清单计价招标清单，无法继续核对。";
	private String msg_2 = "XML格式验证出错，无法继续核对。";
	private String msg_3 = "报错了!";
	
	/**
	 * Messages returned by exportFileValid.
	 */
	private String export_msg_1 = "导出的XML不符合导则规范，请尝试重新导出，如有疑问请联系星河客服。";
	private String export_msg_2 = "XML格式验证出错，请尝试重新导出，如有疑问请联系星河客服。";
	private String export_msg_3 = "报错了，请尝试重新导出，如有疑问请联系星河客服!";
	
	/**
	 * This starts empty and stays empty when no header is read; an empty value finds no year and
	 * falls back to the base schema, just as a null value does.
	 */
	private String xmlGuid = "";
	private String xmlVer = "";
	private String fileName;
	private final String GUID_YEAR_PATTERN_STR = "(\\d{4})";
	private final Pattern GUID_YEAR_PATTERN = Pattern.compile(GUID_YEAR_PATTERN_STR);
	private String calType;//计算规则
	private String bzlb;// 文件标准类别
	
	public BidXMLUtil(String filePath) {
		this.fileName = filePath;
		this.readXMLVerInfo();
	}

	public String fileValid(){//验证xml是否符合指定schema规范
		String msg ="";
		
		if(this.xmlGuid == null) {
			msg = this.xmlSchemeCheck(this.fileName, "bidschemas/BaseSchema.xsd");
			return msg;
		}
		
		// The first run of four digits counts as the year; for example a guide name containing
		// 2017 with VER "1.0" selects bidschemas/BaseSchema2017v1.0.xsd, while no digits or a year
		// before 2017 keeps BaseSchema.xsd.
		Matcher matcher = GUID_YEAR_PATTERN.matcher(this.xmlGuid);
		String guidName = "bidschemas/BaseSchema.xsd";
		if (matcher.find()) {
			String year = matcher.group(1);
			Integer number = Integer.valueOf(year);
			if(number >= 2017) {
				guidName = "bidschemas/BaseSchema" + year + "v" + this.xmlVer + ".xsd";
			}
		}		
		msg = this.xmlSchemeCheck(this.fileName, guidName); 
		return msg;
	}
	
	
	public String exportFileValid(){//验证xml是否符合指定schema规范
		String msg =""; 
		
		if(this.xmlGuid == null) {
			msg = this.xmlSchemeCheck(this.fileName, "bidschemas/BaseSchema.xsd");
			return msg;
		}
		
		// The schema is chosen the same way as in fileValid.
		Matcher matcher = GUID_YEAR_PATTERN.matcher(this.xmlGuid);
		String guidName = "bidschemas/BaseSchema.xsd";
		if (matcher.find()) {
			String year = matcher.group(1);
			Integer number = Integer.valueOf(year);
			if(number >= 2017) {
				guidName = "bidschemas/BaseSchema" + year + "v" + this.xmlVer + ".xsd";
			}
		}		
		msg = this.exportxmlSchemeCheck(this.fileName, guidName);
		return msg;
	}
	
	/**
	 * Returns "" when the file matches. Any other Throwable is also caught and gives an error message.
	 */
	private String exportxmlSchemeCheck(String fileName, String schemaPath){
		// A false match gives export_msg_1, parser and SAX errors give export_msg_2, I/O errors
		// give export_msg_3, and any other Throwable also gives export_msg_2.
		String msg ="";
		try {
			try {
				if(!ValidateUtil.isXMLMatchSchema(fileName,  
				        ResourceManager.getFileAsInputStream(BidbasicPlugin.class, schemaPath))){
					msg = export_msg_1;//验证返回false时的提示
				}	
			} catch (SAXException e) {
				msg = export_msg_2;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				msg = export_msg_2;
				e.printStackTrace();
			} catch (IOException e) {
				msg = export_msg_3;
				e.printStackTrace();	
			}
		}catch(Throwable e) {
			msg = export_msg_2;
			e.printStackTrace();
			
		}

		return msg;
	}
	
	private String xmlSchemeCheck(String fileName, String schemaPath){
		// Uses the same mapping as the export check, but with the msg_1, msg_2 and msg_3 texts.
		String msg ="";
		try {
			try {
				if(!ValidateUtil.isXMLMatchSchema(fileName,  
				        ResourceManager.getFileAsInputStream(BidbasicPlugin.class, schemaPath))){
					msg = msg_1;//验证返回false时的提示
				}	
			} catch (SAXException e) {
				msg = msg_2;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				msg = msg_2;
				e.printStackTrace();
			} catch (IOException e) {
				msg = msg_3;
				e.printStackTrace();	
			}
		}catch(Throwable e) {
			msg = msg_2;
			e.printStackTrace();
			
		}

		return msg;
	}
	
	public void readXMLVerInfo(){
		Map<String, Set<String>> nodeInfos = new HashMap<String, Set<String>>();//需检出的节点及要检出节点内部的attributes
		// A linked set keeps the names in this order, and the positions read below rely on it: 0
		// ZXBZMC, 1 WJMC, 2 VER, 3 JJLX, 4 BZLB.
		nodeInfos.put("GCZJWJ", CollectionUtil.createLinkedSet(new String[]{"ZXBZMC","WJMC","VER","JJLX","BZLB"}));
		Map<String, Tuples<String, String>> xmlInfo = XMLUtil.readXMLInfo(this.fileName, nodeInfos);
		 // When nothing is read, xmlGuid and xmlVer stay empty, while calType and bzlb stay null.
		 if(CollectionUtil.isMapEmpty(xmlInfo))
			 return;


		Tuples<String, String> readTuples = xmlInfo.get("GCZJWJ");//节点名称
		if(CollectionUtil.isTuplesEmpty(readTuples))
			return;
		this.xmlGuid = readTuples.get(0).right();
		// When ZXBZMC is empty, WJMC is used as the guide name instead.
		if(StringUtil.isStringEmptyOrNull(this.xmlGuid)){
			this.xmlGuid = readTuples.get(1).right();
		}

		
		this.xmlVer = readTuples.get(2).right();	
		this.calType = readTuples.get(3).right();
		this.bzlb = readTuples.get(4).right();


	}

	public String getXmlGuid() {
		return xmlGuid;
	}

	public String getXmlVer() {
		return xmlVer;
	}


	public String getBzlb() {
		return bzlb;
	}

	public String getCalType() {
		return calType;
	}
	

}
