/*
 * Builds report rows from four kinds of cost item: Listing, GrpListing, StepCost and Caption. Each
 * factory copies display fields from its item and derives per-unit prices by dividing totals by
 * quantity, guarding against zero quantity. Audit fields are filled only when the item's audit
 * object has the expected type. Group and step-cost rows take their name from the owning item and
 * leave price and quantity null. Whether names carry a tag prefix depends on the global
 * EXPORT_INCLUDETAG_NAME parameter.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MultyFormulaUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class CaptionListingReportModelHelper {

	public CaptionListingReportModelHelper() {
		super();
	}

	public static CaptionListingReportModel createModelByListing(Listing listing){
		CaptionListingReportModel model = new CaptionListingReportModel(listing);
		// A null listing still yields a model, wrapping null with every field at its default.
		if(listing == null){
			return model;
		}
		model.setId(listing.getId());
		model.setCode(listing.getCode());
		model.setListing(true);
		
		model.setDispCode(listing.getDispCode());
		
		model.setPrice(listing.getPrice());
		model.setCalcUnit(listing.getCalcUnit());
		model.setTotal(listing.getTotal());
		// The name may carry the tag prefix, while fullName below comes from the listing's own
		// full tag name.
		model.setName(getReportTagName(listing));//设置Tag编号和名称
		
		// ZHDJQY is read from the listing's result value set; a missing entry yields whatever
		// ValueSetUtil returns for it.
		model.setTotalQY(ValueSetUtil.getValue("ZHDJQY" ,listing.getResultValueSet()));
		
		model.setAuditTotalDiff(listing.getAuditTotalDiff());
		model.setDispCode(listing.getDispCode());
		
		model.setFeature(listing.getFeature());
		
		model.setFullName(listing.getFullTagReportName());
		model.setFullNameIndent(listing.getFullTagNameInIndent());
		
		model.setQty(listing.getQty());
		model.setFormatQty(listing.getFormatQty());
		model.setFormatAuditQty(listing.getFormatAuditQty());
		
		String qtyExpr = MultyFormulaUtil.getQuotaOrListingFormulaDispExpr(listing);
		model.setQtyExprStr(qtyExpr);
		
		model.setQyPrice(listing.getQYPrice());
		// Requires getCalcType to be non-null, because toString is called on it directly.
		model.setCalcType(listing.getCalcType().toString());
		model.setRemark(CostItemUtil.getRemark(listing));
		
		model.setGydj(getListingGYDJ(listing));
		model.setAzdj(getListingAZDJ(listing));
		
		// Without a ListingAudit, auditPrice and auditQty stay null and auditTotal stays 0.
		ListingAudit audit = getListingAuditByListing(listing);
		if(audit != null){
			Double auditPrice = audit.getAuditPrice();
			model.setAuditPrice(auditPrice);
			Double auditQty = audit.getAuditQty();
			model.setAuditQty(auditQty);
			model.setAuditTotal(audit.getAuditTotal());
			model.setAuditTag(audit.getTag());
		}
		
		return model;
	}

	/**
	 * Install unit price: the total minus ZCF, with a null ZCF counted as 0, divided by quantity,
	 * for example (1000 - 400) / 20 gives 30. When quantity is zero the whole unsplit amount is
	 * returned instead of 0.
	 */
	private static double getListingAZDJ(Listing listing) {
		Double ZCF = listing.getValueByName("ZCF") == null?0:listing.getValueByName("ZCF");
		double aZfee = listing.getTotal() -ZCF;
		if( NumberUtil.doubleIsZero(listing.getQty()) ){
			return aZfee;
		}else{
			return aZfee/listing.getQty();
		}
	}

	/**
	 * Supply unit price: ZCF divided by quantity, for example 400 / 20 gives 20, so together with
	 * getListingAZDJ it splits total / qty. A zero quantity returns the raw ZCF amount.
	 */
	private static double getListingGYDJ(Listing listing) {
		Double ZCF = listing.getValueByName("ZCF") == null?0:listing.getValueByName("ZCF");
		if( NumberUtil.doubleIsZero(listing.getQty()) ){
			return ZCF;
		}else{
			return ZCF/listing.getQty();
		}	
	}

	public static CaptionListingReportModel createModelByGrpListing(GrpListing grpListing){
		// Requires grpListing to be non-null and its owner to be a CostItem; an audit of any type
		// other than BaseAudit throws ClassCastException at the cast below.
		CaptionListingReportModel model = new CaptionListingReportModel(grpListing);
		model.setId(grpListing.getId());
		model.setCode(grpListing.getCode());
		model.setDispCode(grpListing.getCode());
		model.setListing(false);
		model.setCalcUnit("");
		model.setTotal(grpListing.getTotal());
		model.setName(((CostItem) grpListing.getOwner()).getName());
		//grpListing的Total已经包含子清单的Total 所以方量和单价设为空
		model.setPrice(null);
		model.setQty(null);
		model.setAuditQty(null);
		model.setAuditPrice(null);
		BaseAudit audit = (BaseAudit) grpListing.getAudit();
		if (audit != null) {
			model.setAuditTotal(audit.getAuditTotal());
			model.setAuditTotalDiff(audit.getTotalDiff(grpListing));
		}
		
		return model;
	}
	
	public static CaptionListingReportModel createModelByStepCost(StepCost stepCost){
		CaptionListingReportModel model = new CaptionListingReportModel(stepCost);
		
		model.setId(stepCost.getId());
		model.setCode(stepCost.getCode());
		model.setDispCode(stepCost.getCode());

		model.setListing(false);
		model.setCalcUnit("");
		// The step-cost listing total is used here rather than getTotal, and the audit figures
		// below follow the same step-cost listing values.
		model.setTotal(stepCost.getStepCostListingTotal());

		model.setName(((CostItem) stepCost.getOwner()).getName());

		//Total已经包含子清单的Total 所以方量和单价设为空
		model.setPrice(null);
		model.setQty(null);
		model.setAuditQty(null);
		model.setAuditPrice(null);
		model.setAuditTotal(stepCost.getStepCostListingAuditTotal());
		model.setAuditTotalDiff(stepCost.getStepCostListingAuditTotalDiff());
		
		return model;
	}
	
	
	public static CaptionListingReportModel createModelByCaption(Caption caption){
		CaptionListingReportModel model = new CaptionListingReportModel(caption);
		model.setId(caption.getId());
		model.setCode(caption.getCode());
		model.setDispCode(caption.getCode());
		model.setCalcUnit(caption.getCalcUnit());
		model.setTotal(caption.getTotal());
		
		model.setName(getReportTagName(caption));
		
		model.setFullName(caption.getName());
		
		model.setGydj(0.0);
		// gydj is fixed at 0, so the caption's whole total per unit is reported as install price.
		model.setAzdj(getCaptionAZDJ(caption));
		
		model.setListing(false);
		model.setFullNameIndent(caption.getFullTagNameInIndent());
		
		// A zero quantity leaves qty null so the cell prints blank. Price is still set, to 0.0, by
		// calcCaptionPrice.
		if(!NumberUtil.doubleIsZero(caption.getQty())){
			model.setQty(caption.getQty());	
		}
		if(!NumberUtil.doubleIsZero(CaptionModelUtil.getCaptionAuditQty(caption))){
			model.setAuditQty(CaptionModelUtil.getCaptionAuditQty(caption));
		}
		if(!NumberUtil.doubleIsZero(CaptionModelUtil.getCaptionAuditPrice(caption))){
			model.setAuditPrice(CaptionModelUtil.getCaptionAuditPrice(caption));
		}
		
		model.setPrice(calcCaptionPrice(caption));
		model.setQyPrice(calcCaptionQYPrice(caption));
		model.setTotalQY(ValueSetUtil.getValue("ZHDJQY",caption.getResultValueSet()));
		model.setAuditTotalDiff(CaptionModelUtil.getCaptionAuditTotalDiff(caption));
		
		model.setAuditTotal(CaptionModelUtil.getCaptionAuditTotal(caption));
		model.setAuditTag(CaptionModelUtil.getCaptionAuditTag(caption));
		model.setRemark(CostItemUtil.getRemark(caption));
		
		return model;
	}

	/**
	 * 计算分部合计前移
	 * @param caption
	 * @return
	 */
	private static double calcCaptionQYPrice(Caption caption) {
		double qty = caption.getQty();
		if( NumberUtil.doubleIsZero(qty)){
			return 0;
		}
		
		Project prj = (Project) caption.getRoot();
		IProjectParam projectParam = prj.getProjectParam();
		IBaseItem owner = caption.getOwner();
		int totalDec = projectParam.getPrecision(owner, "Total");
		if( owner instanceof StepCost){
			totalDec = projectParam.getPrecision("StepCostListing.Total");
		}
		double captionZHDJQY = ValueSetUtil.getValue("ZHDJQY", caption.getResultValueSet());
		
		return FuncMath.roundFloatTo(captionZHDJQY / qty, totalDec);
		
	}

	/**
	 * A zero quantity returns the total itself rather than a per-unit value.
	 */
	private static double getCaptionAZDJ(Caption caption) {
		if( NumberUtil.doubleIsZero(caption.getQty())){
			return caption.getTotal();
		}else {
			return caption.getTotal()/caption.getQty();
		}
	}

	/**
	 * Applies the same precision choice as calcCaptionQYPrice, but to the caption total, for
	 * example 900 / 4 gives 225.0; a zero quantity gives 0.0.
	 */
	private static Double calcCaptionPrice(Caption caption) {
		
		double qty = caption.getQty();
		if( NumberUtil.doubleIsZero(qty)){
			return 0.0;
		}
		
		Project prj = (Project) caption.getRoot();
		IProjectParam projectParam = prj.getProjectParam();
		IBaseItem owner = caption.getOwner();
		int totalDec = projectParam.getPrecision(owner, "Total");
		if( owner instanceof StepCost){
			totalDec = projectParam.getPrecision("StepCostListing.Total");
		}
		
		return FuncMath.roundFloatTo(caption.getTotal() / qty, totalDec);
	
	}

	/**
	 * 获取清单的审核对象
	 * @param listing
	 * @return
	 */
	private static ListingAudit getListingAuditByListing(Listing listing) {
		// Any audit that is not a ListingAudit, including null, yields null, which makes the
		// caller skip the audit fields.
		IAudit iAudit = listing.getAudit();
		if (!(iAudit instanceof ListingAudit)) {
			return null;
		}
		return (ListingAudit) iAudit;
	}

	/**
	 * 获取数形显示的名称，含序号、
	 * @param listing
	 * @return
	 */
	public static String getReportTagName(Listing listing){
		// A tag prefix is added only when the parameter is true and the tag is non-empty, so tag
		// "A1" and name "Wall" give "A1Wall". A null name yields "" whatever the tag.
		boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
		StringBuilder sb = new StringBuilder();
		if (listing.getName() != null && !StringUtil.isStringEmptyOrNull(listing.getTagID()) && listingTagName) {
			sb.append(listing.getTagID());
			sb.append(listing.getName());
		}else if (listing.getName() != null && !StringUtil.isStringEmptyOrNull(listing.getTagID()) && !listingTagName) {
			sb.append(listing.getName());
		} else if (listing.getName() != null && StringUtil.isStringEmptyOrNull(listing.getTagID())) {
			sb.append(listing.getName());
		}
		return sb.toString();
	}
	
	/**
	 * 获取分部显示的名称，按参数决定是否包含Tag编号
	 * @param caption
	 * @return
	 */
	public static String getReportTagName(Caption caption){
		// Applies the same rule to captions: a tag prefix only when the parameter is true and the
		// tag is non-empty, and "" for a null name.
		boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
		StringBuilder sb = new StringBuilder();
		if (caption.getName() != null && !StringUtil.isStringEmptyOrNull(caption.getTagID()) && listingTagName) {
			sb.append(caption.getTagID());
			sb.append(caption.getName());
		}else if (caption.getName() != null && !StringUtil.isStringEmptyOrNull(caption.getTagID()) && !listingTagName) {
			sb.append(caption.getName());
		} else if (caption.getName() != null && StringUtil.isStringEmptyOrNull(caption.getTagID())) {
			sb.append(caption.getName());
		}
		return sb.toString();
	}
}
