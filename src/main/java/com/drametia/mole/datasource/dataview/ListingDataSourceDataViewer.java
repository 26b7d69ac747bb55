/*
 * Extends ListingGetterDataViewer for Listing rows with combined name and feature text, audit
 * quantity, per-unit cost components, child quota codes and progress-settlement fields. Lookup
 * runs in a fixed order. Fields named here are answered first. Next, PSBaseItemGetterHelper is
 * asked, and any non-null answer wins. Then "ljzb" is built from the settlement service, and
 * everything else goes to the parent class.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ListingDataSourceDataViewer extends ListingGetterDataViewer {
	
	/**
	 * Created once per viewer through ServiceFactory and used only for the cumulative completion
	 * ratio.
	 */
	private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);
	
	/**
	 * obj must be a Listing, or the cast throws ClassCastException. Name matching is
	 * case-insensitive for some fields and exact for others, as each branch shows.
	 */
	public Object getFieldValue(Object obj, String fieldName) {
		Listing listing = (Listing)obj;
		
		if("nameNFeatureNoTag".equalsIgnoreCase(fieldName)) { // 子目名称（特征和工程内容）不加前缀
			return super.getListingName(listing, false);
		}
		
		else if("nameNFeature".equalsIgnoreCase(fieldName)) { // 子目名称（特征和工程内容）
			String feature = listing.getFeature();
			// Only a feature of exactly "" gives the bare name; otherwise the name and feature are
			// joined by LF, e.g. "Wall\nC30", unlike the CRLF used by
			// FullCostItemGetterDataViewer.
			if("".equals(feature)) {
				return listing.getName();
			}
			else {
				return listing.getName() + "\n" + feature;
			}		
		}
		
		else if("feature".equalsIgnoreCase(fieldName)) { // 特征
			return listing.getFeature();
		}
		
		else if("workContent".equalsIgnoreCase(fieldName)) { // 工程内容
			return listing.getWorkContent();
		}
		
		else if("sno".equalsIgnoreCase(fieldName)) { // 序号
			return listing.getDispSNo();
		}
				
		else if("audit.auditQty".equalsIgnoreCase(fieldName)) { // 签认数量
			// A listing without an audit record reports 0 rather than null.
			ListingAudit audit = getListingAuditByListing(listing);
			if(audit != null) {
				return audit.getAuditQty();
			}
			else {
				return 0d;
			}
		}
		
		else if("isListing".equals(fieldName)) { // 是否清单
			// Every row here is a Listing, so this is constant.
			return true;
		}
		else if("rgfdj".equals(fieldName)) { // 人工费单价
			// Per-unit component prices follow the same divide-by-quantity rule as getValueByName
			// below.
			return getValueByName(listing,"RGFHJ",getQty(listing));
		}
		else if("clfdj".equals(fieldName)) { // 材料费单价
			return getValueByName(listing,"CLFHJ",getQty(listing));
		}
		else if("jxfdj".equals(fieldName)) { // 机械费单价
			return getValueByName(listing,"JXFHJ",getQty(listing));
		}
		else if("glfdj".equals(fieldName)) { // 管理费单价
			return getValueByName(listing,"QGF",getQty(listing));
		}
		else if("fxfdj".equals(fieldName)) { // 风险费单价
			return getValueByName(listing,"FXF",getQty(listing));
		}
		else if("lrdj".equals(fieldName)) { // 利润单价
			return getValueByName(listing,"LR",getQty(listing));
		}
		else if("gfdj".equals(fieldName)) { // 规费单价
			return getValueByName(listing,"GF",getQty(listing));
		}
		else if("sjdj".equals(fieldName)) { // 税金单价
			return getValueByName(listing,"SJ",getQty(listing));
		}
		else if("ygsbfdj".equals(fieldName)) { // 暂估设备费单价
			return getValueByName(listing,"YGSBFHJ",getQty(listing));
		}
		else if("realName".equalsIgnoreCase(fieldName)) { // 子目名称（名称）
			return listing.getName();
		}
		else if("QDDEBH".equals(fieldName)) { // 清单下的定额编号
			return getQuotaCode(listing);
		}
		
		//---------------------------------------------------------------------------
		// 处理进度结算的字段
		//---------------------------------------------------------------------------
		
		Object data = PSBaseItemGetterHelper.getPSFieldValue(this, listing, fieldName);
		// A null from the settlement helper means the field falls through, so a settlement field
		// whose value is null also continues to the checks below.
		if(data != null) {
			return data;
		}
		
		else if("ljzb".equals(fieldName)) { // 累计完成比例
			// Cumulative ratio is earlier finished ratio plus the current period ratio, e.g. 0.4
			// plus 0.25 gives 0.65.
			return ps.getFinishRatio(listing) + ps.getCurrentRatio(listing);
		}
		
		
		return super.getFieldValue(obj, fieldName);
	}	
	
	/**
	 * Joins the codes of the child quotas with commas in child order, e.g. "A1,A2"; returns null
	 * when there are none.
	 */
	private String getQuotaCode(Listing listing) {
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return null;
		}
		List<String> codes = new ArrayList<String>();
		for(Quota quota:quotas) {
			codes.add(quota.getCode());
		}
		return StringUtil.join(codes, ",");
	}		
	
	/**
	 * Null when the name has no value; returns the raw total at zero quantity to avoid dividing by
	 * zero, else value/qty rounded with -2.
	 */
	private static Double getValueByName(Listing listing,String name,double qty) {
		Double value = listing.getValueByName(name);
		if(value == null) {
			return null;
		}
		else if(NumberUtil.doubleIsZero(qty)) {
			return value;
		}
		else {
			return FuncMath.roundFloatTo(value / qty, -2);
		}
	}
	
	/**
	 * Non-Listing items are cast to Quota, so other types throw ClassCastException.
	 */
	private double getQty(CostItem costItem) {
		return costItem instanceof Listing ? ((Listing)costItem).getQty() : ((Quota)costItem).getQty();
	}
}
