/*
 * Holds one comparison outcome between a tender listing or quota record and the matching project
 * record. It carries a check type, an id path, a result text, five tender-side text fields, five
 * project-side text fields and the project Listing. The tender-side fields start as "" and their
 * setters turn null into "", so their getters never return null. The project-side fields have no
 * default and keep null exactly as given.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;

/** 校对结果封装 */
public class CheckResult {
    /** 差异 */
    public static final int CHECK_TYPE_DIFFERENT = 0;
    /** 清单、定额编码不存在 */
    public static final int CHECK_TYPE_XML_NO_EXISTED = 1;
    /** 工程清单、定额编码不存在 */
    public static final int CHECK_TYPE_PROJECT_NO_EXISTED = 2;

    /**
     * Holds one of the three CHECK_TYPE_ constants. It reads 0 (CHECK_TYPE_DIFFERENT) until a
     * setter assigns another value, so a result that is never typed counts as a difference.
     */
    private int checkType;
    /** 校对结果路径 */
    private String idPath;
    /** 校对结果 */
    private String resultInfo;
    /** 清单编码 */
    private String xmlCode = "";
    /** 清单名称 */
    private String xmlName = "";
    /** 清单特征 */
    private String xmlFeature = "";
    /** 清单工程量 */
    private String xmlQty = "";
    /** 清单单位 */
    private String xmlUnit = "";
    /** 项目清单编码 */
    private String projectCode;
    /** 项目清单名称 */
    private String projectName;
    /** 项目清单特征 */
    private String projectFeature;
    /** 项目工程量 */
    private String projectQty;
    /** 项目清单单位 */
    private String projectUnit;
    /** 项目清单 */
    private Listing listing;

    public int getCheckType() {
        return checkType;
    }
    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }
    public String getIdPath() {
        return idPath;
    }
    public void setIdPath(String idPath) {
        this.idPath = idPath;
    }
    public String getResultInfo() {
        return resultInfo;
    }
    public void setResultInfo(String resultInfo) {
        this.resultInfo = resultInfo;
    }
    public String getXmlCode() {
        return xmlCode;
    }
    public void setXmlCode(String xmlCode) {
        // A null code is stored as "", so callers can compare or display it without a null check.
        this.xmlCode = (xmlCode == null ? "" : xmlCode);
    }
    public String getXmlName() {
        return xmlName;
    }
    public void setXmlName(String xmlName) {
        // The nested assignment also overwrites the parameter, but the stored result matches the
        // other tender-side setters: null becomes "".
        this.xmlName = (xmlName = (xmlName == null ? "" : xmlName));
    }
    public String getXmlFeature() {
        return xmlFeature;
    }
    public void setXmlFeature(String xmlFeature) {
        this.xmlFeature = (xmlFeature == null ? "" : xmlFeature);
    }
    public String getXmlQty() {
        return xmlQty;
    }
    public void setXmlQty(String xmlQty) {
        this.xmlQty = (xmlQty == null ? "" : xmlQty);
    }
    public String getXmlUnit() {
        return xmlUnit;
    }
    public void setXmlUnit(String xmlUnit) {
        this.xmlUnit = (xmlUnit == null ? "" : xmlUnit);
    }
    public String getProjectCode() {
        return projectCode;
    }
    public void setProjectCode(String projectCode) {
        // Unlike the tender-side setters, the project-side setters store null unchanged, so
        // readers of these fields must allow for null.
        this.projectCode = projectCode;
    }
    public String getProjectName() {
        return projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public String getProjectFeature() {
        return projectFeature;
    }
    public void setProjectFeature(String projectFeature) {
        this.projectFeature = projectFeature;
    }
    public String getProjectQty() {
        return projectQty;
    }
    public void setProjectQty(String projectQty) {
        this.projectQty = projectQty;
    }
    public String getProjectUnit() {
        return projectUnit;
    }
    public void setProjectUnit(String projectUnit) {
        this.projectUnit = projectUnit;
    }
    public Listing getListing() {
        return listing;
    }
    public void setListing(Listing listing) {
        // Stores the reference as given; the result and the caller then share the same Listing
        // object.
        this.listing = listing;
    }
}
