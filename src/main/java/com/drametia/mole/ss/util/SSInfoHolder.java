/*
 * Carries the state shared by one import: the header versions read by the StAX pass, the target
 * project, and a default parent item and flags that converters can read and set. canHandleXml
 * compares the file's major.minor format version with the supported 2.0, and getUnhandleMessage
 * builds the rejection text.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 算量交换文件转换 临时信息类
 */
public class SSInfoHolder {
	/** 当前xml文件格式版本 */
	private static final String CURRENT_XML_FORMAT_VERSION = "2.0";
	/** 版本号 匹配 */
	private Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)");
	/** xml文件格式版本 */
	private String xmlVersion;
	/** 软件版本 */
	private String softwareVersion;
	/** 软件名称 */
	private String softwareName;
	/** 当前 project 对象 */
	private Project project ;
	/** 当前 默认定额依赖 */
	private BaseItem fxParent ;
	/** 是否生成子目编码及工程量代码 */
	private boolean autoResetSubCode = false;
	/** 判断是否是Bim/ss是bim中导出的。 */ 
	private boolean isBimFile = false;
	
	
	public String getXmlVersion() {
		return xmlVersion;
	}
	
	public void setXmlVersion(String xmlVersion) {
		this.xmlVersion = xmlVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
	
	/**
	 * 获取当前版本是否可以处理该xml文件
	 * @return
	 */
	public boolean canHandleXml() {
		// Only a version above 2.0 is rejected; null, blank, or text not shaped as digits.digits
		// (e.g. "2", "2.0.1", "v2.1") is accepted.
		return !isFormatBelow(xmlVersion);
	}
	
	/**
	 * 判断版本 versionSmaller 是否比 CURRENT_XML_FORMAT_VERSION 高
	 * @param versionSmaller
	 * @return
	 */
	private boolean isFormatBelow(String versionSmaller){
		// Empty input counts as not higher, so a file without a version attribute is accepted.
		if(StringUtil.isStringEmptyOrNull(versionSmaller)) {
			return false;
		}
		versionSmaller = versionSmaller.trim();
		// matches() requires the whole trimmed string to be two digit groups separated by a dot,
		// which also guarantees getVersions finds two parts.
		Matcher matcher = versionPattern.matcher(versionSmaller);
		if(!matcher.matches()) {
			return false;
		}
		int[] currentVersions = getVersions(CURRENT_XML_FORMAT_VERSION);
		int[] versions = getVersions(versionSmaller);
		// The major number is compared first and the minor only when the majors are equal: "3.0"
		// gives true, "1.9" false, "2.1" true (0 < 1), "2.0" false.
		if(currentVersions[0] != versions[0]) {
			if(currentVersions[0] < versions[0]) {
				return true;
			}
			return false;
		}
		if(currentVersions[1] < versions[1]) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取版本号
	 * @param version	版本号
	 * @return
	 */
	private int[] getVersions(String version) {
		String[] numbers = version.split("\\.");
		// Callers pass only the constant or a string already matched by versionPattern, so both
		// indexes exist.
		return new int[] {Integer.valueOf(numbers[0]), Integer.valueOf(numbers[1])};
	}

	/**
	 * 判断不能处理时的提示信息
	 * @return
	 */
	public String getUnhandleMessage() {
		String template = "要导入的文件版本号【%s】高于支持的版本号【%s】，请升级程序以导入交换文件";
		// Fills in the file's version and the supported version, e.g. 2.3 and 2.0; it is only
		// meaningful after canHandleXml returned false.
		return String.format(template, xmlVersion, CURRENT_XML_FORMAT_VERSION);
	}

	public BaseItem getFxParent() {
		return fxParent;
	}

	public void setFxParent(BaseItem fxParent) {
		this.fxParent = fxParent;
	}

	/**
	 * 是否生成子目编码及代码
	 * @return
	 */
	public boolean isAutoResetSubCode() {
		return autoResetSubCode;
	}

	/**
	 * 设置是否生成子目编码及代码
	 * @param autoResetSubCode
	 */
	public void setAutoResetSubCode(boolean autoResetSubCode) {
		this.autoResetSubCode = autoResetSubCode;
	}

	public boolean isBimFile() {
		return isBimFile;
	}

	public void setBimFile(boolean isBimFile) {
		this.isBimFile = isBimFile;
	}

	
}
