/*
 * Reads and writes quota entries of a bid document through XStream. On read, a new Quota is
 * attached to the listing stored under the context key "listing", if there is one, and each child
 * element then fills one field. A QUOTACODE element cleans the code and picks a quota standard,
 * either from the code itself or from the project category stored under "ZYLB". It then looks up
 * the quota detail through the quota service and regenerates the quota's content. On write, the
 * converter emits the code, name, unit and formatted quantity, plus the calculation type for
 * 17-type cost quotas.
 */
package com.drametia.mole.zb.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 招标文件导入工具-定额解析器
 */
@SuppressWarnings("rawtypes")
public class ZBQuotaConverter implements Converter {
	private IQuotaService service;
	/**
	 * Maps a project category name, read from the context key "ZYLB", to the standard code used
	 * when the quota code itself does not identify a standard.
	 */
	private Map<String, String> specMap;

	public ZBQuotaConverter() {
		this.service = ServiceFactory.createService(IQuotaService.class);
		this.specMap = new HashMap<String, String>();
		specMap.put("土建", "TJ05");
		specMap.put("安装", "AZ12");
		specMap.put("园林", "YL05");
		specMap.put("市政", "SZ05");
		specMap.put("修缮", "XS02");
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Quota quota = (Quota) source;
		ConvertUtil.writeValueNode(writer, "QUOTACODE", quota.getCode());
		ConvertUtil.writeValueNode(writer, "QUOTANAME", quota.getName());
		ConvertUtil.writeValueNode(writer, "UNIT", quota.getCalcUnit());
		ConvertUtil.writeValueNode(writer, "QUANTITY", quota.getFormatQty());
		if (CostQuotaUtil.is17CostQuota(quota)) {
			// A missing calculation type is written as TOTAL_PRICE, so these quotas never lack a
			// CALCTYPE element.
			ConvertUtil.writeValueNode(writer, "CALCTYPE", quota.getCalcType() == null ? CalcType.TOTAL_PRICE.getName() : quota.getCalcType().getName());
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Quota quota = new Quota();
		// The quota joins the listing before any child is read, so it is attached even when it has
		// no code; without a Listing in the context it is returned unattached.
		Object listingObject = context.get("listing");
		if (listingObject instanceof Listing) {
			Listing listing = (Listing) listingObject;
			listing.add(quota);
		}

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			name = name.toUpperCase();
			String value = reader.getValue();
			if ("QUOTANAME".equals(name)) {
				quota.setName(value);
			} else if ("UNIT".equals(name)) {
				quota.setCalcUnit(value);
				quota.getFormula().setRatio(1.0);
			} else if ("QUANTITY".equals(name)) {
				quota.setQty(value);
			} else if ("QUOTACODE".equalsIgnoreCase(name)) {
				String code = StringUtil.getStringWetherNull(value).trim();
				// The lookup runs as soon as QUOTACODE is met, so the standard guess and content
				// generation see only the fields read before it; a CALCTYPE element after it is
				// not yet set.
				applyQuota(context, code, quota);
			} else if (StringUtil.sameStr("CALCTYPE", name)) {
				quota.setCalcType(CalcType.getCalcTypeByName(value));
			}
			reader.moveUp();
		}
		return quota;
	}

	/**
	 * 定额指引
	 */
	private void applyQuota(UnmarshallingContext context, String code, Quota quota) {
		if (StringUtil.isStringEmptyOrNull(code))
			return;
		// Example: "u1-23换" is upper-cased to "U1-23换", loses the leading U to give "1-23换", and
		// is cut at 换 (index 4) to give "1-23".
		String quotaCode = code.toUpperCase();
		if (quotaCode.startsWith("U"))
			quotaCode = quotaCode.substring(1);
		int index = quotaCode.indexOf("换");
		if (index > -1)
			quotaCode = quotaCode.substring(0, index);
		// The standard is guessed from the code after the U and 换 removal, but before the leading
		// letter is dropped below.
		String spec = getQuotaSpec(context, quotaCode, quota);
		// The cleaned code is stored even if the lookup later finds nothing.
		quota.setCode(quotaCode);
		// A leading letter A–Z is dropped only for the service query, while the stored code keeps
		// it; e.g. "A1-2" is queried as "1-2", and a one-character code is queried unchanged.
		if (quotaCode.length() > 1 && ((quotaCode.toUpperCase().charAt(0) >= 'A' && quotaCode.toUpperCase().charAt(0) <= 'Z'))) {
			quotaCode = quotaCode.substring(1);
		}
		QuotaDataModel qdm = service.queryQuotaDetail(spec, quotaCode);
		updateQuota(quota, qdm);
		// Content generation and the stone-type change run even when the lookup returned no
		// detail.
		QuotaContentGenerator.generateQuotaContent(quota, false);
		StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
	}

	private static void updateQuota(Quota quota, QuotaDataModel quotaDataModel) {
		// A null result, or one with an empty number, leaves the quota untouched, so the cleaned
		// code set in applyQuota stays.
		if (quotaDataModel == null)
			return;
		if (StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber()))
			return;
		quota.setCode(quotaDataModel.getNumber());
		quota.setWorkCode(quotaDataModel.getWorkCode());
		quota.setQuotaDef(quotaDataModel.getSpec());
	}

	/**
	 * 获取标准定额
	 */
	private String getQuotaSpec(UnmarshallingContext context, String quotaCode, Quota quota) {
		// 查找与编号匹配的标准
		AvailableQuotaSpecialty aqs = QuotaDefSingleton.guessSpec(quotaCode, !CostQuotaUtil.is17CostQuota(quota));
		// The default standard is the fallback when neither the code nor the category yields one.
		String spec = QuotaDefSingleton.getDefaultQuotaDefCodeInstance();
		if (aqs == null) {
			// 查找与工程类别匹配的标准
			Object zylb = context.get("ZYLB");
			// The raw context value is the map key, so a missing or unknown category keeps the
			// default.
			String defSpec = specMap.get(zylb);
			if (defSpec != null) {
				spec = defSpec;
			}
		} else {
			spec = aqs.getShortName();
		}
		return spec;
	}

	@Override
	public boolean canConvert(Class type) {
		// Only the exact Quota class matches, not subclasses.
		if (Quota.class == type)
			return true;
		return false;
	}
}
