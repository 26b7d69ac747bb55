/*
 * Wraps one cost item, a caption or a quota, as a row for caption and quota reports. Plain fields
 * are filled by setters and hold copied display values: code, price, quantity, audit figures and
 * adjustment text. The remaining getters read live from the wrapped cost item. Quota-only lookups
 * check the item's type first and return null or 0 for any other item, so a report template can
 * call them on every row. The cost item is set at construction and is read by getReportTagName and
 * the delegating lookups, so it must be non-null before they run.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CaptionQuotaReportModel extends BaseItem {
    private String code;
    /**
     * Holds the raw adjustment number; getHsCode adds the print prefix when read, so the stored
     * value stays unprefixed.
     */
    private String hsCode;
    private String remark;
    private double price;

    private String calcUnit;
    private double qty;
    /**
     * Holds pre-formatted quantity text beside the numeric qty, so the report can print the cost
     * item's own formatting.
     */
    private String formatQty;
    private String formatAuditQty;
    private String qtyExpr;
    private double total;
    private String calcType;
    private String name;

    private double auditPrice;
    private double auditQty;
    private double auditTotal;
    private double auditTotalDiff;
    private String auditTag;
    /**
     * Holds the adjustment expressions joined with ';' for display; hsList is built from the same
     * joined text.
     */
    private String hs;
    private List<String> hsList;

    private long id;
    private CostItem costItem;
    /**
     * True for rows made from a quota and false for caption rows; the helper sets it rather than
     * deriving it from costItem.
     */
    private boolean isQuota;

    public CaptionQuotaReportModel(CostItem costItem) {
        this.costItem = costItem;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getHsCode() {
        // A null or empty code is returned unchanged, with no prefix; a code "3" is returned as
        // PrintCons.Adjust followed by "3".
        if(hsCode != null && !StringUtil.isEmpty(hsCode)) {
            return PrintCons.Adjust+hsCode;
        }
        return hsCode;
    }
    public void setHsCode(String hsCode) {
        this.hsCode = hsCode;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    public String getCalcUnit() {
        return calcUnit;
    }
    public void setCalcUnit(String calcUnit) {
        this.calcUnit = calcUnit;
    }
    public double getQty() {
        return qty;
    }
    public void setQty(double qty) {
        this.qty = qty;
    }
    public String getQtyExpr() {
        return qtyExpr;
    }
    public void setQtyExpr(String qtyExpr) {
        this.qtyExpr = qtyExpr;
    }
    public double getTotal() {
        return total;
    }
    public void setTotal(double total) {
        this.total = total;
    }
    public String getCalcType() {
        return calcType;
    }
    public void setCalcType(String calcType) {
        this.calcType = calcType;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public double getAuditPrice() {
        return auditPrice;
    }
    public void setAuditPrice(double auditPrice) {
        this.auditPrice = auditPrice;
    }
    public double getAuditQty() {
        return auditQty;
    }
    public void setAuditQty(double auditQty) {
        this.auditQty = auditQty;
    }
    public double getAuditTotalDiff() {
        return auditTotalDiff;
    }
    public void setAuditTotalDiff(double auditTotalDiff) {
        this.auditTotalDiff = auditTotalDiff;
    }
    public double getAuditTotal() {
        return auditTotal;
    }
    public void setAuditTotal(double auditTotal) {
        this.auditTotal = auditTotal;
    }
    public String getHs() {
        return hs;
    }
    public void setHs(String hs) {
        this.hs = hs;
    }
    public List<String> getHsList() {
        return hsList;
    }
    public void setHsList(List<String> hsList) {
        this.hsList = hsList;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public boolean isQuota() {
        return isQuota;
    }
    public void setQuota(boolean isQuota) {
        this.isQuota = isQuota;
    }
    public CostItem getCostItem() {
        return costItem;
    }
    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
    }
    public String getReportTagName(){
    	// The tag ID is prepended only when the global EXPORT_INCLUDETAG_NAME switch is on
    	// (default off) and the item has a tag. Otherwise only the name is used, and a null name
    	// gives an empty string whatever the tag is.
    	boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME",false);
    	StringBuilder sb = new StringBuilder();
        if(getName() != null && ! StringUtil.isStringEmptyOrNull(costItem.getTagID())&&listingTagName){
               sb.append(costItem.getTagID());
               sb.append(getName());
        }else if(getName() != null && ! StringUtil.isStringEmptyOrNull(costItem.getTagID())&&!listingTagName){
        	sb.append(getName());
        }else if(getName() != null && StringUtil.isStringEmptyOrNull(costItem.getTagID())){
        	sb.append(getName());
        }
        return sb.toString();
    }
    public Double getValueByName(String name){
    	return costItem.getValueByName(name);
    }
    public Double getRateByName(String name){
    	// Non-quota items give null, so callers must handle null here and in the other quota-only
    	// lookups below.
    	if(!(costItem instanceof Quota)) return null;
    	Quota quota = (Quota) costItem;
    	return quota.getRateByName(name);
    }
    public List<BaseItem> getFilterChildren(){
    	if(!(costItem instanceof Quota)) return null;
    	return ((Quota)costItem).getChildren();
    }
    public Double getBaseValueByName(String name){
    	if(!(costItem instanceof Quota)) return null;
    	return ((Quota)costItem).getBaseValueByName(name);
    }
    public String getBaseExpByName(String name){
    	if(!(costItem instanceof Quota)) return null;
    	return ((Quota) costItem).getBaseExpByName(name);
    }
    public List<Content> getMataByRCJ(String rcj){
    	if(!(costItem instanceof Quota)) return null;
    	return ((Quota) costItem).getMataByRCJ(rcj);
    }
    /**
     * Returns the quota total less its JXF, CLF and RGF values, each counted as 0 when missing.
     * For example, total 100, JXF 10, CLF 30 and no RGF give 60. Non-quota items give 0.
     */
    public double getQuotaJJF(){
    	if(costItem instanceof Quota){
    		Quota quota= (Quota) costItem;
    		double total = quota.getTotal();
    		double jxf = getQuotaFeeValue(quota,"JXF");
    		double clf = getQuotaFeeValue(quota,"CLF");
    		double rgf = getQuotaFeeValue(quota,"RGF");
    		return total - jxf- clf- rgf;
    	}
    	return 0;
    }
    
    public String getQuotaDef(){
    	if(costItem instanceof Quota){
    		Quota quota= (Quota) costItem;
    		return quota.getQuotaDef();
    	}
    	return null;
    	
    }
    
    /**
     * Turns a missing named value into 0, so the subtraction in getQuotaJJF never unboxes null.
     */
    private double getQuotaFeeValue(Quota quota,String code){
    	Double rlf = quota.getValueByName(code);
		if(rlf == null) return 0;
		return rlf;
    }
    public double getZJHZQY(String name){
    	// Only quotas and captions are read from the result value set; any other item gives 0.
    	if(!(costItem instanceof Quota) && !(costItem instanceof Caption)){
    		return 0;
    	}
    	return costItem.getResultValueSet().getValue(name);
    }
	public String getFormatQty() {
		return formatQty;
	}
	public void setFormatQty(String formatQty) {
		this.formatQty = formatQty;
	}
	public String getFormatAuditQty() {
		return formatAuditQty;
	}
	public void setFormatAuditQty(String formatAuditQty) {
		this.formatAuditQty = formatAuditQty;
	}
	public String getAuditTag() {
		return auditTag;
	}
	public void setAuditTag(String auditTag) {
		this.auditTag = auditTag;
	}
}
