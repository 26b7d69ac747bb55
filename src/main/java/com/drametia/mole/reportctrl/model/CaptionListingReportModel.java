/*
 * Wraps one cost item as a flat row for caption and listing reports. Most fields are plain values
 * that CaptionListingReportModelHelper's factory methods copy in. The computed getters instead
 * read the wrapped cost item live: they branch on whether it is a Caption or a Listing and divide
 * result-value-set entries by its quantity. A ReportHelpDataSource, created in the constructor and
 * replaceable through setReportHelp, supplies the material lists. Getters that only apply to
 * listings return 0, null or an empty string for other item types.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.reportctrl.datasource.ReportHelpDataSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Collection;
import java.util.List;

public class CaptionListingReportModel extends BaseItem {

	public double getGydj() {
		return gydj;
	}

	public void setGydj(double gydj) {
		this.gydj = gydj;
	}

	public double getAzdj() {
		return azdj;
	}

	public void setAzdj(double azdj) {
		this.azdj = azdj;
	}

	/**
	 * Source for every computed getter; it is set only by the constructor and has no setter.
	 */
	private CostItem costItem;
	
	private String code;
	
	private String sno;
	
	/**
	 * Besides identifying the row, getMainMateQty passes this id to Material.getQty.
	 */
	private long id;
	
	/**
	 * Boxed so that null can leave the cell blank; the helper sets it to null for group and
	 * step-cost rows.
	 */
	private Double price; // 单价
	
	private Double auditPrice; // 审计单价

	private String calcUnit; // 单位
	
	private double total; // 合价
	
	/**
	 * Filled by the helper from the ZHDJQY entry of the item's result value set.
	 */
	private double totalQY; // 合价 前移
	
	private double auditTotal; // 审计合价
	
	private String name; // 名称
	
	private Double auditQty; // 审计工程量
	
	private Double qty; // 工程量
	
	private String formatQty; //格式化工程量 
	private String formatAuditQty;// 格式化审计工程量
	
	private String qtyExprStr;// 工程量公式
	
	private double auditTotalDiff; // 送审与审定差
	
	private String dispCode; // 显示编号
	
	private String feature; // 特征
	
	private String fullName;// 全名
	private String fullNameIndent;// 缩进全名
	
	private double qyPrice; /*前移价(商务标)*/
	
	private String calcType; /*金额类型*/
	
	/**
	 * Supply unit price, derived by the helper as ZCF per unit of quantity; azdj holds the rest of
	 * the total per unit, so the two add up to total divided by qty.
	 */
	private double gydj;  // 供应单价
	private double azdj;  // 安装单价
	
	
	
	private ReportHelpDataSource reportHelp ;
	
	private String remark; // 备注
	
	/**
	 * Only createModelByListing sets this to true.
	 */
	private boolean isListing;
	
	/**
	 * costItem may be null, for example when the helper is given a null listing. getValueByName
	 * requires it non-null. In the other getters the instanceof checks treat null as neither
	 * Caption nor Listing, so they return their defaults.
	 */
	public CaptionListingReportModel(CostItem costItem) {
		this.costItem = costItem;
		this.reportHelp = new ReportHelpDataSource();
	}
	
	/**
	 * 传入字段 按照名称获取 值
	 * 
	 * @param name
	 * @return
	 */
	public Double getValueByName(String name){
		return this.costItem.getValueByName(name);
	}
	
	/**
	 * Divides the result-value-set entry named by flag by the item's quantity. Caption results are
	 * not rounded. Listing results are rounded to the project's Price precision, for example
	 * 1234.5 / 10 at precision 2 gives 123.45.
	 */
	public double getListingSingleFee(String flag){
		if( this.costItem instanceof Caption ){
			Caption caption = (Caption) this.costItem;
			// A zero quantity returns 0 instead of dividing by zero.
			if( NumberUtil.doubleIsZero(caption.getQty()) ){
				return 0;
			}else{
				return ValueSetUtil.getValue(flag, caption.getResultValueSet()) / caption.getQty();	
			}
		}else if( this.costItem instanceof Listing ){
			Listing listing = (Listing)this.costItem;
			// Requires the listing's root to be a Project, otherwise the cast throws
			// ClassCastException.
			Project prj = (Project) listing.getRoot();
			IProjectParam projectParam = prj.getProjectParam();
			int priceDec = projectParam.getPrecision(listing, "Price");
			
			if( NumberUtil.doubleIsZero(listing.getQty()) ){
				return 0;
			}else{
				return FuncMath.roundFloatTo(ValueSetUtil.getValue(flag, listing.getResultValueSet()) / listing.getQty(),priceDec);	
			}
		}
		
		return 0;
	}
	
	public String getZCPrices(){
		if(this.costItem instanceof Listing){
			Listing listing = (Listing) this.costItem;
			// This builds a fresh ReportHelpDataSource instead of using the reportHelp field, so a
			// helper set through setReportHelp is not used here.
			return new ReportHelpDataSource().getZCDisplay(listing);
		}
		return "";
	}
	
	/**
	 * 获取企业管理费与利润之和的单价
	 * @return
	 */
	public double getListingRGPrice(){
		if(!( this.getCostItem() instanceof Listing)){
			return 0;
		}
		Listing listing = (Listing) this.getCostItem();
		if(NumberUtil.doubleIsZero(listing.getQty())){
			return 0;
		}
		double qgf = ValueSetUtil.getValue("QGF", listing.getResultValueSet());
		double lr = ValueSetUtil.getValue("LR", listing.getResultValueSet());
		return (qgf + lr) / listing.getQty();
	}
	
	/**
	 * 获取企业管理费与利润之和的单价
	 */
	public double getGLFLVSingleValue(){
		if(!(this.getCostItem() instanceof Listing)){
			return 0;
		}
		Listing listing = (Listing) this.getCostItem();
		if(NumberUtil.doubleIsZero(listing.getQty())){
			return 0;
		}
		if(NumberUtil.doubleIsZero(listing.getQty())){
			return 0;
		}
		double qgf = ValueSetUtil.getValue("QGF", listing.getResultValueSet());
		double lr = ValueSetUtil.getValue("LR", listing.getResultValueSet());
		return (qgf + lr) / listing.getQty();
	}
	
	/**
	 * 获取数形显示的名称,包含TagId
	 * 
	 * @return
	 */
	public String getFullTagReportName(){
		// getName and getTagID are this model's own values, not the wrapped item's. The tag is
		// prefixed only when EXPORT_INCLUDETAG_NAME is true and the tag is non-empty. A null name
		// adds nothing, even when a tag exists.
		boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
		StringBuilder sb = new StringBuilder();
		if (getName() != null && !StringUtil.isStringEmptyOrNull(getTagID()) && listingTagName) {
			sb.append(getTagID());
			sb.append(getName());
		}else if (getName() != null && !StringUtil.isStringEmptyOrNull(getTagID()) && !listingTagName) {
			
			sb.append(getName());
			
		} else if (getName() != null && StringUtil.isStringEmptyOrNull(getTagID())) {
			
			sb.append(getName());
		}
		
		// Any non-empty feature goes on a new line after a CRLF.
		if (!StringUtil.isStringEmptyOrNull(getFeature())) {
			sb.append("\r\n");
			sb.append(getFeature());
		}
		return sb.toString();
	}
	
	public Collection<Material> getListingMaterialsList(String rcpType){
		if (!(this.costItem instanceof Listing)) {
			return null;
		}
		// rcpType is passed through unchanged; non-listings get null.
		return this.reportHelp.getListingMaterialsList(rcpType,(Listing) this.costItem);
	}
	
	/**
	 * 获取主材量
	 * @return
	 */
	public String getMainMateQty(){
		String mainMateQty = "";
		// "Z" selects the material type that is joined here as the main-material quantity.
		Collection<Material> mainMates = getListingMaterialsList("Z");
		if(!CollectionUtil.isEmpty(mainMates)){
			for (Material mainMate : mainMates) {
				// Each material's quantity for this row's id is followed by a comma, and the
				// trailing comma is cut afterwards, so quantities 1.5 and 3.0 give "1.5,3.0"; no
				// materials give "".
				mainMateQty = mainMateQty + mainMate.getQty(this.id) +",";
			}
			return mainMateQty.substring(0,mainMateQty.length() - 1 );
		}
		return mainMateQty;
	}
	
	/**
	 * 获取工作内容
	 * @return
	 */
	public String getWorkContent(){
		if(!(this.costItem instanceof Listing)){
			return null;
		}
		// Uses the toString form of the listing's work contents; non-listings get null.
		return ((Listing)this.costItem).getWorkContents().toString();
	}
	
	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(Double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getTotalQY() {
		return totalQY;
	}

	public void setTotalQY(double totalQY) {
		this.totalQY = totalQY;
	}

	public double getAuditTotal() {
		return auditTotal;
	}

	public void setAuditTotal(double auditTotal) {
		this.auditTotal = auditTotal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getAuditQty() {
		return auditQty;
	}

	public void setAuditQty(Double auditQty) {
		this.auditQty = auditQty;
	}

	public Double getQty() {
		return qty;
	}

	public void setQty(Double qty) {
		this.qty = qty;
	}

	public String getQtyExprStr() {
		return qtyExprStr;
	}

	public void setQtyExprStr(String qtyExprStr) {
		this.qtyExprStr = qtyExprStr;
	}

	public double getAuditTotalDiff() {
		return auditTotalDiff;
	}

	public void setAuditTotalDiff(double auditTotalDiff) {
		this.auditTotalDiff = auditTotalDiff;
	}

	public String getDispCode() {
		return dispCode;
	}

	public void setDispCode(String dispCode) {
		this.dispCode = dispCode;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFullNameIndent() {
		return fullNameIndent;
	}

	public void setFullNameIndent(String fullNameIndent) {
		this.fullNameIndent = fullNameIndent;
	}

	public double getQyPrice() {
		return qyPrice;
	}

	public void setQyPrice(double qyPrice) {
		this.qyPrice = qyPrice;
	}

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public ReportHelpDataSource getReportHelp() {
		return reportHelp;
	}

	public void setReportHelp(ReportHelpDataSource reportHelp) {
		this.reportHelp = reportHelp;
	}

	public List<BaseItem> getFilterChildren() {
		if (!(this.costItem instanceof Listing)) {
			return null;
		}
		// Returns null for non-listings, so callers must tell that apart from an empty list.
		return ((Listing) this.costItem).getFilterChildren();
	}



	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * Overrides the inherited remark with this model's own field, which the helper fills from
	 * CostItemUtil.getRemark.
	 */
	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isListing() {
		return isListing;
	}

	public void setListing(boolean isListing) {
		this.isListing = isListing;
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

	/**
	 * Filled from the listing's ListingAudit tag or from the caption audit tag, and stays null
	 * without an audit.
	 */
	private String auditTag; // 审核标识
	
}
