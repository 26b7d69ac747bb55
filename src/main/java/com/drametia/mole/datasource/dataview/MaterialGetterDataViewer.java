/*
 * Base viewer that maps column names to values for a Material row, with quantities scoped by the
 * id field that callers set before lookups. getFieldValue checks exact names in order and returns
 * the first match. Unmatched names, and the bTMarketPrice or aTMarketPrice columns for ordinary
 * materials, go to PSBaseItemGetterHelper and then to EasyDataViewer. Several price columns first
 * ask the isQuotaRGFMaterial hook and show the quota RGF price string instead of a number. Audit
 * columns read the material's MaterialAudit and mostly give null when it is absent.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class MaterialGetterDataViewer extends EasyDataViewer {

	/**
	 * Scope id passed to every per-id quantity and audit getter; it stays 0 until setId is called.
	 */
	protected long id;

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * A material counts as BCP only when it has children and its RCJ type is exactly CB.
	 */
	public static boolean isBCPMaterial(Material mate){
        if(mate.hasChildren() && "CB".equals(mate.getRCJType())) return true;
		return false;
	}

	/**
	 * Returns null for quota RGF materials, for BCP materials and for materials without a mon
	 * code; only the rest show their mon price.
	 */
	public static Object getMateMonPrice(Material material) {

		if(material.isQuotaRGFMaterial()) return null;

		if (isBCPMaterial(material)) {
			return  null;
		}

		String monCode = material.getMonCode();
		if(StringUtil.isStringEmptyOrNull(monCode)) return null;
		return material.getMonPrice();
	}



	private String getPriceFixRate(Material material) {
		// Puts the price fix text first and the fix rate in parentheses after it, e.g. "P" and 5
		// give "P(5)".
		return String.format("%s(%s)", material.getPriceFixByMateType(), material.getFixRate());
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Material material = (Material)obj;
		if("mainMate".equals(fieldName)) {
			return material.isMainMate();
		}
		else if("dispCode".equals(fieldName)) {
			return material.getDispCode();
		}
		else if("allQty".equals(fieldName)){
			return material.getAllQty(id);
		}
		else if("sumQty".equals(fieldName)){
			return material.getSumQty(id);
		}
		else if("gjQty".equals(fieldName)){
			return material.getGJQty(id);
		}
		else if("qty".equals(fieldName)){
			return material.getQty(id);
		}
		else if("bcpQty".equals(fieldName)){
			return material.getBcpQty(id);
		}
		else if("jxQty".equals(fieldName)){
			return material.getJXQty(id);
		}else if("sptQty".equals(fieldName)){
			return material.getSptQty(id);
		}
		else if("RCJType".equals(fieldName)) {
			return StringUtil.getStringWhetherNull(MaterialTypeUtil.getTypeText(material.getRCJType()));
		}
		else if("monName".equals(fieldName)) {
			return isBCPMaterial(material) ?  "" : material.getMonName();
		}
		else if("mateProvName".equals(fieldName)) {
			return material.getMateProvName();
		} else if("xmCompareType".equals(fieldName)) {
			// Looks up the name through the active project's executor, so it needs an open
			// project.
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			return project.getExecutor().getXMRGJCNameByCode(material.getXmCompareType());
		} else if("marketPrice".equals(fieldName)) {

			if (isQuotaRGFMaterial(material)) {

				return material.getQuotaRGFMatePriceStr();

			}

			return material.getMarketPrice();

		} else if("priceFixRate".equals(fieldName)) {
			return getPriceFixRate(material);
		}else if("totalPrice".equals(fieldName)) {
			// totalPrice uses the all quantity while sumPrice uses the sum quantity; both are
			// rounded the same way.
			return FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(id), -2);
		}
		else if("sumPrice".equals(fieldName)) {
			return FuncMath.roundFloatTo(material.getMarketPrice() * material.getSumQty(id), -2);
		}
		else if("monPrice".equals(fieldName)) {
			return getMateMonPrice(material);
		}
		else if("name".equals(fieldName)) {
			return material.getDispName();
		}
		else if("source".equals(fieldName)) {
			return isBCPMaterial(material) ?  "自动汇总" : material.getSource();
		}
		else if("ctrlPrice".equals(fieldName)) {

			if (isQuotaRGFMaterial(material)) return "";

			return FuncMath.roundFloatTo(material.getCtrlPrice(), -5);

		}else if("priceSource".equalsIgnoreCase(fieldName)) {
			return material.getPriceSource();
		}else if("materialAudit.totalDiff".equalsIgnoreCase(fieldName)){
			// Without an audit, the difference equals the full computed total. With one, the
			// audited total for this id is subtracted from the rounded total, and the result is
			// rounded again.
			MaterialAudit audit = material.getMaterialAudit();
			if(audit == null){
				return FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(id), -2);
			}else{
				double totalDiff = FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(id), -2) - audit.getAuditTotalPrice(id);
				return FuncMath.roundFloatTo(totalDiff, -2);
			}
		}else if("materialAudit.auditQty".equals(fieldName)){
			return getAuditQty(material);
		}else if("materialAudit.auditTotalPrice".equals(fieldName)){
			MaterialAudit audit = material.getMaterialAudit();
			if(audit == null){
				return null;
			}else{
				return audit.getAuditTotalPrice(id);
			}
		}else if("materialAudit.auditProvider".equals(fieldName)){
			MaterialAudit audit = material.getMaterialAudit();
			if(audit == null){
				return null;
			}else{
				return MateProviderUtil.getMateProviderName(material,audit.getAuditProvider());
			}
		}else if("materialAudit.auditPrice".equals(fieldName)){

			return getAuditPrice(material);

		}else if("fjCtrlPrice".equals(fieldName)){
			return  FuncMath.roundFloatTo(material.getFjCtrlPrice(),-5);
		}else if("fjPriceRate".equals(fieldName)){
			// Percentage by which the market price sits below the FJ control price, e.g. 200 and
			// 150 give (50/200)*100 = 25. A zero control price returns 0.0 instead of dividing.
			if(NumberUtil.doubleIsZero(material.getFjCtrlPrice())){
				return 0.0 ;
			}else{
				double reducePrice = material.getFjCtrlPrice() - material.getMarketPrice();
				return FuncMath.roundFloatTo((reducePrice/material.getFjCtrlPrice()) * 100,-2);
			}
		}else if("afterTaxPrice".equals(fieldName)){

			if (isQuotaRGFMaterial(material)) {

				return material.getQuotaRGFMatePriceStr();

			}

			// BCP materials show 0.0 instead of a tax price.
			return isBCPMaterial(material) ?  0.0 : material.getAfterTaxPrice();
		}else if("beforeTaxPrice".equals(fieldName)){

			if (isQuotaRGFMaterial(material)) {

				return material.getQuotaRGFMatePriceStr();

			}

			return isBCPMaterial(material) ?  0.0 : material.getBeforeTaxPrice();
		}else if("zzsRate".equals(fieldName)){
			return  FuncMath.roundFloatTo(material.getZzsRate(),-2);
		}else if(StringUtil.sameStr("bTMarketPrice", fieldName) ||
				StringUtil.sameStr("aTMarketPrice",fieldName)) {

			// Ordinary materials get no value here and go on to the fallback lookups after the
			// chain.
			if (isQuotaRGFMaterial(material)) {

				return material.getQuotaRGFMatePriceStr();

			}

		}else if("mateTag".equals(fieldName)){
			return material.getMateTag();
		}else if("fxCoef".equals(fieldName)){
			// The sign is dropped and a plus-minus prefix is shown instead, e.g. -0.05 becomes "±"
			// followed by formatDecimalByDef of 0.05. Zero shows as "0" with no prefix.
			Double val = Math.abs(material.getFxCoef());
			if(val == 0d){
				return "0";
			}else{
				return  "±"+StringUtil.formatDecimalByDef(val);
			}

		}

		Object value = PSBaseItemGetterHelper.getPSFieldValue(this, material, fieldName);

		if (value != null) {

			return value;

		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * Audited all quantity for the current id, or null when the material has no audit.
	 */
	protected Object getAuditQty(Material material) {

		MaterialAudit audit = material.getMaterialAudit();
		if(audit == null){
			return null;
		}else{
			return audit.getAuditAllQty(id);
		}

	}

	/**
	 * Quota RGF materials show their price string even when audited. Otherwise the audited price
	 * is rounded, and no audit gives null.
	 */
	protected Object getAuditPrice(Material material) {

		if (isQuotaRGFMaterial(material)) {

			return material.getQuotaRGFMatePriceStr();

		}

		MaterialAudit audit = material.getMaterialAudit();
		if(audit == null){
			return null;
		}else{
			return FuncMath.roundFloatTo(audit.getAuditPrice(), -5);
		}

	}

	/**
	 * Hook that subclasses override to turn off the quota RGF price text in the columns above.
	 */
	protected boolean isQuotaRGFMaterial(Material material) {

		return material.isQuotaRGFMaterial();

	}



}
