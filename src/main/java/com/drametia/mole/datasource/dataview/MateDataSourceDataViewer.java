/*
 * Serves report columns for a Material row, scoped by the id passed to the constructor. It adds
 * report-only fields on top of MaterialGetterDataViewer and falls back to it for all others. The
 * report quantity is chosen by the static PrintCons.MateQty setting, and the report total
 * multiplies that quantity by the market price, so a subclass that overrides getMaterialQty
 * changes both columns. Percentage and JG quantity read the active project from
 * ProjectHelperManager and give 0 when none is open.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class MateDataSourceDataViewer extends MaterialGetterDataViewer {

	public MateDataSourceDataViewer(long id) {
		// Stores the id in the inherited field; every id-dependent quantity below is scoped by it.
		setId(id);
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Material material = (Material)obj;
		if ("isHideRGFFields".equals(fieldName)) {

			// True only for R type materials while the global HIDE_RGF_PRICE_QTY flag is on; the
			// flag defaults to false when unset.
			if ("R".equals(material.getRCJType()) &&
					GlobalParams.getParams().getBoolParam("HIDE_RGF_PRICE_QTY", false)) {


				return true;

			}

			return false;

		}

		if("matePercentage".equals(fieldName)) {
			return getMatePercentage(material); 
		} else if("reportAllQty".equals(fieldName)) {
			return getMaterialQty(material, id);
		} else if("reportTotalPrice".equals(fieldName)) {
			return getMaterialTotal(material, id);
		} else if("JGQty".equals(fieldName)) {
			return getJGQty(material);			
		} else if("nameWithSpec".equals(fieldName)) {
			return material.getMSpecReportTagName();
		} else if("nameWithTag".equals(fieldName)) {
			return material.getReportTagName();
		} else if("bm".equals(fieldName)) {
			return material.getDispCode();
		} else if(StringUtil.sameStr("realName", fieldName)) {
			return material.getName();
		} else if("factory/tradeMark".equalsIgnoreCase(fieldName)) {
			return getFactoryAndTradeMark((Material)obj);
		} else if("isZD".equals(fieldName)) {
			//是否是甄定
			return material.isZDItem();
		} else if("zdCoef".equals(fieldName)) {
			return PSConstantUtil.getZdCoef(material);

		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * Joins factory and trade mark with a slash, e.g. "A" and "B" give "A/B". If one is empty the
	 * other is returned alone, and no brand gives null.
	 */
	private Object getFactoryAndTradeMark(Material material) {
		Brand brand = material.getBrand();
		if(brand == null) return null;
		String factory = brand.getFactory();
		String tradeMark = brand.getTradeMark();
		if(StringUtil.isEmpty(factory)) return tradeMark;
		if(StringUtil.isEmpty(tradeMark)) return factory;
		return factory + "/" + tradeMark;
	}

	private double getJGQty(Material material) {
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if(project == null)
			return 0;
		// bcpSumByContent is read from the project parameters and passed, together with those
		// parameters, to CalcUtil.
		boolean contentJGQTy = project.getProjectParam().getBoolParam("bcpSumByContent", false);
		
		ProjectParam prjParam = project.getProjectParam();
		return CalcUtil.getJGMateQty(material, prjParam, contentJGQTy, id);
	}


	/**
	 * The quantity comes from the overridable getMaterialQty, then it is multiplied by the market
	 * price and rounded.
	 */
	private double getMaterialTotal(Material material, long id) {
		return FuncMath.roundFloatTo(getMaterialQty(material, id) * material.getMarketPrice(), -2);
	}
	/**
	 * 获取构件材料汇总时的材料工程量
	 * @param material
	 * @return
	 */
	public double getMaterialQty(Material material, long id) {
		// The branch is picked from a static shared setting, so every viewer follows the current
		// print choice. ALLQTY removes the JG waste for Party A materials, as the centrally
		// supplied viewer does. SUMQTY replaces the sum for Party A materials with JG quantity
		// plus SPT quantity, rounded to Material.DISPLAY_DEC. Unknown values use the all quantity.
		switch (PrintCons.MateQty) {
			case ALLQTY:
				double allQty = material.getAllQty(id);
				if(MateProvider.PARTY_A != material.getMateProv())
					return allQty;
				
				//集中供材特殊处理用
				if(NumberUtil.doubleIsZero(material.getJgWasteRate()))
					return allQty;
				
				if(!material.isNotCalcJGWaste())
					return allQty;
				
				return FuncMath.roundFloatTo( allQty / (1 + material.getJgWasteRate() / 100),3);
			case SUMQTY:
				double sumQty = material.getSumQty(id);

				if(MateProvider.PARTY_A != material.getMateProv())
					return sumQty;
				//集中供材特殊处理用
				return FuncMath.roundFloatTo(CalcUtil.getJGMateQty(material, id) + material.getSptQty(id),Material.DISPLAY_DEC);
			case DIRECTQTY :
				return material.getQty(id);
			case BCPQTY:
				return material.getBcpQty(id);
			case SPTQTY:
				return material.getSptQty(id);
			case JXQTY:
				return material.getJXQty(id);
			default :
				return  material.getAllQty(id);
				
		}

	}

	private double getMatePercentage(Material material) {
		// A non-empty PrintCons ratio map takes precedence: the material's Double entry is
		// returned, and a missing or non-Double entry gives 0. Only an empty map leads to the
		// computation from the project's material cost.
		if(!PrintCons.getClzbMap().isEmpty()){
			if(!(PrintCons.getClzbMap().get(material) instanceof Double))
				return 0;
			return (double) PrintCons.getClzbMap().get(material);
		}
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if(project == null)
			return 0;
		MainMateNSBUtil zyclsbUtil = new MainMateNSBUtil();
		double clf = zyclsbUtil.getProjectCLF(project);	
		return zyclsbUtil.calcMateRatio(material, id, clf);
	}


	@Override
	protected boolean isQuotaRGFMaterial(Material material) {
		return false;
	}
}
