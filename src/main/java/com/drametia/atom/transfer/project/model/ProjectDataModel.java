/*
 * Mutable description of a project file: many string and flag settings, plus the file's directory
 * and name kept as two separate fields. getPath and the setPath overloads convert between a single
 * path string and that pair, and getSavePath wraps the joined path in a File. assign copies every
 * field from another instance, and changeType turns a type string into a name usable in a file
 * path. Otherwise the fields are independent, and only unitCost has a non-null default.
 */
package com.drametia.atom.transfer.project.model;

import java.io.File;
import java.util.Date;

/** Summary of a project file: where it lives and the choices made when it was created (费用定额, 材料库, 信息价 …). */
public class ProjectDataModel {
	private long id;
	private String name;
	private String code;
	private String type;
	private String city;
	private String county;
	private String calcType;
	private String ruleFileName;
	private String mateDBName;
	private String monFileName;
	private String jxtb;
	private String passWord;
	private String tax;
	private String screeType;
	private String htxs;
	private String jsms;
	private String unitPrjList;
	private String defMonYear;
	/**
	 * samePeriod, byTemplate, jump2ByTemp and newCreate are primitives, so they read false on a
	 * new instance.
	 */
	private boolean samePeriod;
	private boolean byTemplate;
	private boolean jump2ByTemp;
	/**
	 * The only field with an explicit default, Boolean.FALSE, so isUnitCost returns false rather
	 * than null on a new instance; setUnitCost(null) can still make it null.
	 */
	private Boolean unitCost = Boolean.FALSE;
	/**
	 * Boxed Doubles stay null until set, which lets callers tell an unset fee or total apart from
	 * 0.0.
	 */
	private Double fxFee;
	private Double totalPrice;
	private Date createDate;
	/**
	 * When filled by setPath, filePath holds the directory with a trailing separator and fileName
	 * holds the last path element; getPath joins them again.
	 */
	private String filePath;
	private String fileName;
	private boolean newCreate;

	/**
	 * Returns null when fileName is null or empty, whatever filePath holds. It returns fileName
	 * alone when filePath is empty, and otherwise joins the two through File. For example,
	 * "/data/" and "a.prj" give "/data/a.prj", because File drops the extra separator.
	 */
	public String getPath() {
		if (fileName == null || fileName.length() == 0) {
			return null;
		}
		if (filePath == null || filePath.length() == 0) {
			return fileName;
		}
		return new File(filePath, fileName).getPath();
	}

	/**
	 * Splits a path into directory and name, and a null or empty path clears both. "/data/a.prj"
	 * sets filePath to "/data/" and fileName to "a.prj"; a bare "a.prj" has no parent, so filePath
	 * becomes null and getPath returns just the name.
	 */
	public void setPath(String path) {
		if (path == null || path.length() == 0) {
			this.filePath = null;
			this.fileName = null;
			return;
		}
		File file = new File(path);
		String parent = file.getParent();
		// The separator is appended so filePath always ends like a directory; joining it back in
		// getPath still gives a single separator.
		this.filePath = parent == null ? null : parent + File.separator;
		this.fileName = file.getName();
	}

	/**
	 * Delegates to the string overload, so a null File clears the path just as a null string does.
	 */
	public void setPath(File file) {
		setPath(file == null ? null : file.getPath());
	}

	/**
	 * Rebuilds a File from getPath on every call and returns null when no file name is set.
	 */
	public File getSavePath() {
		String path = getPath();
		return path == null ? null : new File(path);
	}

	public static String changeType(String type) {
		if (type == null || type.trim().length() == 0) {
			// Null, empty or all-blank input falls back to this constant rather than yielding an
			// empty name.
			return "其他";
		}
		// Trims the text and then replaces each backslash, slash, colon, asterisk, question mark,
		// double quote, angle bracket and pipe with an underscore, so " a/b:c " becomes "a_b_c".
		return type.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * Copies every field from src by direct assignment, including filePath and fileName, so this
	 * instance takes src's file location. createDate and the boxed values are shared references
	 * afterward. src must not be null, and any field added to the class must also be copied here,
	 * or assign will leave its old value in place.
	 */
	public void assign(ProjectDataModel src) {
		this.id = src.id;
		this.name = src.name;
		this.code = src.code;
		this.type = src.type;
		this.city = src.city;
		this.county = src.county;
		this.calcType = src.calcType;
		this.ruleFileName = src.ruleFileName;
		this.mateDBName = src.mateDBName;
		this.monFileName = src.monFileName;
		this.jxtb = src.jxtb;
		this.passWord = src.passWord;
		this.tax = src.tax;
		this.screeType = src.screeType;
		this.htxs = src.htxs;
		this.jsms = src.jsms;
		this.unitPrjList = src.unitPrjList;
		this.defMonYear = src.defMonYear;
		this.samePeriod = src.samePeriod;
		this.byTemplate = src.byTemplate;
		this.jump2ByTemp = src.jump2ByTemp;
		this.unitCost = src.unitCost;
		this.fxFee = src.fxFee;
		this.totalPrice = src.totalPrice;
		this.createDate = src.createDate;
		this.filePath = src.filePath;
		this.fileName = src.fileName;
		this.newCreate = src.newCreate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public String getRuleFileName() {
		return ruleFileName;
	}

	public void setRuleFileName(String ruleFileName) {
		this.ruleFileName = ruleFileName;
	}

	public String getMateDBName() {
		return mateDBName;
	}

	public void setMateDBName(String mateDBName) {
		this.mateDBName = mateDBName;
	}

	public String getMonFileName() {
		return monFileName;
	}

	public void setMonFileName(String monFileName) {
		this.monFileName = monFileName;
	}

	public String getJxtb() {
		return jxtb;
	}

	public void setJxtb(String jxtb) {
		this.jxtb = jxtb;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getTax() {
		return tax;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public String getScreeType() {
		return screeType;
	}

	public void setScreeType(String screeType) {
		this.screeType = screeType;
	}

	public String getHtxs() {
		return htxs;
	}

	public void setHtxs(String htxs) {
		this.htxs = htxs;
	}

	public String getJsms() {
		return jsms;
	}

	public void setJsms(String jsms) {
		this.jsms = jsms;
	}

	public String getUnitPrjList() {
		return unitPrjList;
	}

	public void setUnitPrjList(String unitPrjList) {
		this.unitPrjList = unitPrjList;
	}

	public String getDefMonYear() {
		return defMonYear;
	}

	public void setDefMonYear(String defMonYear) {
		this.defMonYear = defMonYear;
	}

	public boolean isSamePeriod() {
		return samePeriod;
	}

	public void setSamePeriod(boolean samePeriod) {
		this.samePeriod = samePeriod;
	}

	public boolean isByTemplate() {
		return byTemplate;
	}

	public void setByTemplate(boolean byTemplate) {
		this.byTemplate = byTemplate;
	}

	public boolean isJump2ByTemp() {
		return jump2ByTemp;
	}

	public void setJump2ByTemp(boolean jump2ByTemp) {
		this.jump2ByTemp = jump2ByTemp;
	}

	/**
	 * Returns the boxed field, so a caller that unboxes it gets NullPointerException if
	 * setUnitCost(null) was called.
	 */
	public Boolean isUnitCost() {
		return unitCost;
	}

	public void setUnitCost(Boolean unitCost) {
		this.unitCost = unitCost;
	}

	public Double getFxFee() {
		return fxFee;
	}

	public void setFxFee(Double fxFee) {
		this.fxFee = fxFee;
	}

	public Double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets the directory as given, without the trailing separator that setPath adds; getPath joins
	 * either form through File to the same result.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isNewCreate() {
		return newCreate;
	}

	public void setNewCreate(boolean newCreate) {
		this.newCreate = newCreate;
	}

}
