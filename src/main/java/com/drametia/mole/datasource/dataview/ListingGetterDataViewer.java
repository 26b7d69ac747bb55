/*
 * Turns a Listing row into the value shown for a named grid or report column. getFieldValue tests
 * the field name against a fixed chain of names, some compared ignoring case and some exactly, and
 * returns the first match. Names it does not handle, and the listingSource case for non-enterprise
 * data, go to PSBaseItemGetterHelper and then to the inherited DispatchCommandDataViwer lookup.
 * Display names come from getListingName, whose layout depends on the global feature type read
 * through getListingFType; subclasses can replace that hook, the name builder and the audit
 * lookup.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.grid.dataviewer.DispatchCommandDataViwer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

public class ListingGetterDataViewer extends DispatchCommandDataViwer {

	/**
	 * 特征要求换行符
	 */
	protected static final String WRAP_STRING  = "\r\n";


	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// The cast assumes every row object is a Listing; any other type throws
		// ClassCastException.
		Listing listing = ((Listing)obj);
		if("code".equalsIgnoreCase(fieldName)){
			return listing.getDispCode();
		}
		else if("qty.expr".equals(fieldName)){
			return listing.getFormula().getDispExpr();
		}
		else if("qty".equalsIgnoreCase(fieldName)){
			return listing.getQty();
		}
		else if("totalqty".equalsIgnoreCase(fieldName)){
			return listing.getFormatQty();
		} else if("name".equalsIgnoreCase(fieldName)) {
			// The name is built in non-editing mode, so the SINGLE type always appends the
			// one-line feature. A non-null tag ID puts its first character in front, e.g. tag
			// "T01" and name "Pipe" give "TPipe".
			String listingName = getListingName(listing, false);

			String tagID = listing.getTagID();
			if(tagID != null){
				listingName = tagID.charAt(0) + listingName;
			}
			return listingName;
		} else if("audit.totalDiff".equalsIgnoreCase(fieldName)){
			// Without a ListingAudit, the difference column falls back to the listing's own total
			// rather than null.
			ListingAudit audit = getListingAuditByListing(listing);
			if(audit != null){
				return audit.getTotalDiff(listing);
			}else{
				return listing.getTotal();
			}
		}else if("audit.auditQty".equals(fieldName)){
			ListingAudit audit = getListingAuditByListing(listing);
			if( audit != null ){
				return FormatUtil.roundDecimal(audit.getAuditQty(), -5);
			}else{
				return null;
			}
		}else if("ctrlPrice".equals(fieldName)){
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(listing.getCtrlPrice(), 5));
		}else if("zcf".equals(fieldName)){
			// The zcf, sbf and zcfhjg columns are always blank for listings.
			return "";
		}else if("sbf".equals(fieldName)){
			return "";
		}else if("zcfhjg".equals(fieldName)){
			return "";
		}else if("zcfhj".equals(fieldName)){
			Double curValue = listing.getValueByName("ZCF");
			if(curValue != null){
				return FormatUtil.roundDecimal(curValue, 4);
			}else{
				return null;
			}
		}else if("sbfhj".equals(fieldName)){
			Double curValue = listing.getValueByName("SBF");
			if(curValue != null){
				return FormatUtil.roundDecimal(curValue, 4);
			}else{
				return null;
			}
		}else if("zcfhjghj".equals(fieldName)){
			Double curValue = listing.getValueByName("ZCF");
			if(curValue != null){
				return FormatUtil.roundDecimal(curValue, 4);
			}else{
				return null;
			}
		}else if("ctrlTotal".equals(fieldName)){
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(listing.getCtrlTotal(), 5));
		}else if("mainCtrlItem".equals(fieldName)){
			return listing.isMainCtrlItem();
		}else if("priceCtrlRate".equals(fieldName)){
			return listing.getPriceCtrlRate();
		}else if("totalCtrlRate".equals(fieldName)){
			return listing.getTotalCtrlRate();
		}else if("calcType".equalsIgnoreCase(fieldName)){
			// Calc types other than the three known ones give null.
			if(CalcType.TOTAL_PRICE == listing.getCalcType()){
				return"合价";
			}else if( CalcType.UNIT_PRICE == listing.getCalcType()){
				return"单价";
			}else if( CalcType.CONSULTED_PRICE == listing.getCalcType()){
				return"议价";
			}else{
				return null;
			}

		}else if("spec".equalsIgnoreCase(fieldName)) {
			// No definition gives an empty string. Otherwise the library name comes from the
			// enterprise quota table for enterprise data, or from the listing definition table for
			// other data.
			String listingDef = listing.getListingDef();
			if(StringUtil.isStringEmptyOrNull(listingDef)) {
				return "";
			} else {
				if(listing.isEnterpriseData()) {
					return QuotaDefSingleton.getQuotaDBName(listingDef);
				} else {
					return IListingService.ListingDBDef.getListingDBNameByDef(listingDef);
				}
			}
		}else if("rgfhj".equalsIgnoreCase(fieldName)){
			return CostItemUtil.getTotalValue(listing, "RGFHJ");
		}else if("clfhj".equalsIgnoreCase(fieldName)){
			return CostItemUtil.getTotalValue(listing, "CLFHJ");
		}else if("jxfhj".equalsIgnoreCase(fieldName)){

			// For listings that is16Or17CostQuota accepts, the jxfhj column reads the JJFHJ cost
			// item instead of JXFHJ.
			if (CostQuotaUtil.is16Or17CostQuota(listing)) {
				return CostItemUtil.getTotalValue(listing, "JJFHJ");
			}

			return CostItemUtil.getTotalValue(listing, "JXFHJ");
		}else if("glfhj".equalsIgnoreCase(fieldName)){
			return CostItemUtil.getTotalValue(listing, "QGF");
		}else if("fxfhj".equalsIgnoreCase(fieldName)){
			return CostItemUtil.getTotalValue(listing, "FXF");
		}else if("lrhj".equalsIgnoreCase(fieldName)){
			return CostItemUtil.getTotalValue(listing, "LR");
		}
		else if("quotaType".equalsIgnoreCase(fieldName)){
			return "清";
		} else if("listingSource".equalsIgnoreCase(fieldName)) {
			// Only enterprise data returns a label here; other listings leave the chain and reach
			// the fallback lookups below.
			if(listing.isEnterpriseData()) {
				return "企业库";
			}
		} else if("lockConstract".equalsIgnoreCase(fieldName)) {
			// A service instance is created on each request for this column.
			IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
			return service.isListingLockConstract(listing)?"清单结算":"定额结算";
		}

		// Fallback order: the PS helper is asked first, and only a null result passes the request
		// on to the superclass.
		Object value = PSBaseItemGetterHelper.getPSFieldValue(this, listing, fieldName);

		if (value != null) {

			return value;

		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * Returns null both when there is no audit and when the audit is another IAudit type, so
	 * callers need only one null check.
	 */
	protected ListingAudit getListingAuditByListing(Listing listing){
		IAudit iAudit = listing.getAudit();
		if(!(iAudit instanceof ListingAudit)){
			return null;
		}
		ListingAudit audit = (ListingAudit) iAudit;
		return audit;
	}

	/**
	 * Builds the display name from the listing name plus its features. With SINGLE, the one-line
	 * feature is appended after a space unless isSingleEditing. With MULTI, an editing call on a
	 * standard-model listing returns the bare name; otherwise each feature is added on its own
	 * line, e.g. features ["a", "\r\n", "b"] give name + "\r\na\r\nb". Any other type returns the
	 * bare name. Every path passes through StringUtil.filterCr.
	 */
	protected String getListingName(Listing listing, boolean isSingleEditing) {
		String type = getListingFType(listing);
		StringBuilder sb = new StringBuilder();
		sb.append(listing.getName());

		if("SINGLE".equals(type)) {
			if(!isSingleEditing) {
				sb.append(" ");
				sb.append(listing.getSingleLineFeature());
			}
		} else if("MULTI".equals(type)) {
			if(listing.isFeatureStandardModel() && isSingleEditing) {
				return StringUtil.filterCr(sb.toString());
			}

			if(listing.getFeatures() != null && listing.getFeatures().size() > 0) {
				for (String feature : listing.getFeatures()) {
					if(!WRAP_STRING.equals(feature)) {
						sb.append(WRAP_STRING);
						sb.append(feature);
					}
				}
			}
		}

		return StringUtil.filterCr(sb.toString());
	}

	/**
	 * Hook for the feature layout; the base reads a global parameter, so all listings share one
	 * layout unless a subclass overrides it.
	 */
	protected String getListingFType(Listing listing) {
		return GlobalParamsUtils.getListingFeatureType();
	}
}
