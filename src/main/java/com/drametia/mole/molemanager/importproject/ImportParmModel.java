/*
 * Holds the options for one project import: file name and version strings, a file path, several
 * on/off switches and a JFace wizard container. Each of the thirteen fields has a matching getter
 * and setter and nothing else, so no value is checked and the order of calls does not matter.
 */
package com.drametia.mole.molemanager.importproject;

import org.eclipse.jface.wizard.IWizardContainer;

public class ImportParmModel {

    /**
     * Boolean fields without an initializer start as false, the same as the ones set to false
     * explicitly below. A fresh model therefore has every switch off and every string and the
     * container null.
     */
    private boolean isAutoListingCode;
    private boolean isImportCtrl;
    private boolean isCaptionType;
    private String wjmc;
    private String version;
    private String filePath;
    private boolean applyQuota = false;
    private String bzlb;
    private boolean importZBPolicys = false;
    private String fileVerTemp;
    /**
     * Only the reference is kept. This class never calls the container, so whoever fills the model
     * decides which wizard it belongs to and how long it lives.
     */
    private IWizardContainer container;
    private boolean isLockRefQuotaQty;
    private boolean isPS=false;

    public boolean isAutoListingCode() {
        return isAutoListingCode;
    }

    public void setAutoListingCode(boolean isAutoListingCode) {
        this.isAutoListingCode = isAutoListingCode;
    }

    public boolean isImportCtrl() {
        return isImportCtrl;
    }

    public void setImportCtrl(boolean isImportCtrl) {
        this.isImportCtrl = isImportCtrl;
    }

    public boolean isCaptionType() {
        return isCaptionType;
    }

    public void setCaptionType(boolean isCaptionType) {
        this.isCaptionType = isCaptionType;
    }

    public String getWjmc() {
        return wjmc;
    }

    public void setWjmc(String wjmc) {
        this.wjmc = wjmc;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isApplyQuota() {
        return applyQuota;
    }

    public void setApplyQuota(boolean applyQuota) {
        this.applyQuota = applyQuota;
    }

    public String getBzlb() {
        return bzlb;
    }

    public void setBzlb(String bzlb) {
        this.bzlb = bzlb;
    }

    public String getFileVerTemp() {
        return fileVerTemp;
    }

    public void setFileVerTemp(String fileVerTemp) {
        this.fileVerTemp = fileVerTemp;
    }

    public IWizardContainer getContainer() {
        return container;
    }

    public void setContainer(IWizardContainer container) {
        this.container = container;
    }

    public boolean isLockRefQuotaQty() {
        return isLockRefQuotaQty;
    }

    public void setLockRefQuotaQty(boolean isLockRefQuotaQty) {
        this.isLockRefQuotaQty = isLockRefQuotaQty;
    }

    public boolean isImportZBPolicys() {
        return importZBPolicys;
    }

    public void setImportZBPolicys(boolean importZBPolicys) {
        this.importZBPolicys = importZBPolicys;
    }

    /**
     * By the JavaBeans naming rule, this getter and setter pair exposes a boolean property named
     * PS, because the first two letters after "is" are both capitals.
     */
    public boolean isPS() {
        return isPS;
    }

    public void setPS(boolean isPS) {
        this.isPS = isPS;
    }

}
