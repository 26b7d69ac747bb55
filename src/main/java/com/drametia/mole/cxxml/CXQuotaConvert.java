/*
 * Turns a quota element of the legacy XML into a Quota and appends it to the Listing held in the
 * context under "Listing". The bh attribute picks a quota set. Codes with a dash use the zylb
 * category that the unit converter stored in the context, and other codes are guessed by
 * QuotaDefSingleton. The matching detail from IQuotaService then fills the quota. After that, the
 * mc, dw and gcl attributes override or add to it, and lb chooses the calc type.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 定额转换器
 *
 */
public class CXQuotaConvert implements Converter {

	/**
	 * Keys are the category names CXUnitProjectConvert stores under "zylb"; a category missing
	 * here gives a null spec, and the quota then gets only its code.
	 */
	private Map<String, String> zylbTo02Spec = new HashMap<String, String>();
	
	public CXQuotaConvert() {
		zylbTo02Spec.put("土建", "TJ02");
		zylbTo02Spec.put("装饰", "ZS02");
		zylbTo02Spec.put("安装", "AZ02");
		zylbTo02Spec.put("市政", "SZ01");
		zylbTo02Spec.put("园林", "YL02");
		zylbTo02Spec.put("修缮", "XS02");
	}
	
    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

	@Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Without bh nothing is built and nothing is added to any listing.
		String bh = reader.getAttribute("bh");
		if(StringUtil.isStringEmptyOrNull(bh)){
			return null;
		}
		
		Quota quota = new Quota();
		
		Object listingOwner = context.get("Listing");
		if(!(listingOwner instanceof Listing)){
			return null;
		}
		((Listing)listingOwner).add(quota);
		
		String spec = getSpecByCode(bh, context, (CostItem)listingOwner);
		applyQuota(bh, spec, quota);
		
		// Applied after the service lookup, so a non-empty mc or dw replaces the looked-up name or
		// unit.
		String mc = reader.getAttribute("mc");
		if(!StringUtil.isStringEmptyOrNull(mc)){
			quota.setName(mc);
		}
		
		String dw = reader.getAttribute("dw");
		if(!StringUtil.isStringEmptyOrNull(dw)){
			quota.setCalcUnit(dw);
		}
		
		String qty = reader.getAttribute("gcl");
		if(!StringUtil.isStringEmptyOrNull(qty)){
			quota.setQtyExpr(qty);
		}
		
		String lb = reader.getAttribute("lb");
		quota.setCalcType(getTypeByName(lb));
		
	    return quota;
    }

	private CalcType getTypeByName(String name) {
		// An unknown or absent lb, e.g. null, falls back to TOTAL_PRICE, the same as "合价".
		CalcType type = CalcType.TOTAL_PRICE;
		if("合价".equals(name)){
			type = CalcType.TOTAL_PRICE;
		}else if("单价".equals(name)){
			type = CalcType.UNIT_PRICE;
		}else if("议价".equals(name)){
			type = CalcType.CONSULTED_PRICE;
		}
		return type;
	}

	private String getSpecByCode(String bh, UnmarshallingContext context, CostItem owner){
		// Example: "1-5" with zylb "安装" gives "AZ02"; "A1-5" goes to guessSpecByCode, whose flag
		// is true unless CostQuotaUtil.is17CostQuota holds for the owner.
		if(bh.contains("-")){
			String zylb = (String) context.get("zylb");
			if(zylb != null){
				return zylbTo02Spec.get(zylb);
			}
			return null;
		}
		
		return QuotaDefSingleton.guessSpecByCode(bh, !CostQuotaUtil.is17CostQuota(owner));
	}
	
	private void applyQuota(String code, String spec, Quota quota) {
		QuotaDataModel qdm = null;
		if(code != null && spec != null){
			IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
			
			// Affects only the lookup key: "1-5l" becomes "1-5L" and then "1-5", while the quota
			// still stores "1-5l".
			String qno = code.toUpperCase();
			if(qno.endsWith("L")){
				qno = qno.substring(0, qno.length()-1);
			}
			qdm = quotaService.queryQuotaDetail(spec, qno);
		}
			
		if(qdm != null){
			quota.setCode(code);
			quota.setName(qdm.getName());
			quota.setCalcUnit(qdm.getUnit());
			quota.setQuotaDef(qdm.getSpec());
			quota.setWorkCode(qdm.getWorkCode());
			// The second argument is true when the detail carries no number, and it is always true
			// in the fallback below.
			QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null);
		}else{
			quota.setCode(code);
			QuotaContentGenerator.generateQuotaContent(quota, true);
		}
	}

	@Override
    public boolean canConvert(Class type) {
	    return Quota.class.equals(type);
    }

}
