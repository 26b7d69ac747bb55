/*
 * Shared helpers for reading bill-of-quantities listings from bid XML and tying them to the
 * listing library through IListingService. setListing fills a listing from the reader, then
 * setListingFromDB finds its library code and caches it per listing code; setFeatures later reuses
 * that cached code to load feature items. The caches are instance fields, so one converter reuses
 * lookups for every listing it reads.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLListingConverter extends XMLBaseConverter {
	/**
	 * Created once when the class loads and shared by all instances.
	 */
	protected static IListingService listingService = ServiceFactory
			.createService(IListingService.class);

	protected final String SEPARATE_STRING = "//";
	/**
	 * Feature lists by listing code, filled by setFeatures.
	 */
	protected Map<String, List<ListingFeature>> feaListMap = new HashMap<String, List<ListingFeature>>();

	/**
	 * Library code by listing code; an empty string records a lookup that found nothing, so it is
	 * not repeated.
	 */
	protected Map<String, String> listingDefMap = new HashMap<String, String>();
	/**
	 * Library unit by listing code, kept only for multi-unit entries and null otherwise.
	 */
	private Map<String, String> listingUnitMap = new HashMap<String, String>();

	public XMLListingConverter(ConvertConfig config) {
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	public boolean canConvert(Class type) {
		return Listing.class.equals(type);
	}

	/**
	 * Only 单价方式 or 单价 gives UNIT_PRICE; null and any other text give TOTAL_PRICE.
	 */
	protected CalcType setCalcTypeValue(String calctype) {
		if (calctype == null) {
			return CalcType.TOTAL_PRICE;
		}

		if ("单价方式".equals(calctype) || "单价".equals(calctype)) {
			return CalcType.UNIT_PRICE;
		} else {
			return CalcType.TOTAL_PRICE;
		}
	}

	/**
	 * Text that is not a number gives 0 instead of an exception.
	 */
	protected double setValue(String value) {
		double result = 0;
		try {
			result = Double.valueOf(value);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/** 从清单库读取清单特征 */
	protected void setFeatures(Listing listing, String code) {
		// Relies on setListingFromDB having cached the code first; a missing or empty entry means
		// no library match, so nothing is loaded.
		String listingDBCode = listingDefMap.get(code);
		if (StringUtil.isStringEmptyOrNull(listingDBCode))
			return;

		List<CharacterDataModel> charList = new ArrayList<CharacterDataModel>();
		charList = listingService.getCharacterData(listingDBCode, code);
		if (charList == null || charList.isEmpty()) {
			return;
		}
		// Features carry only code and name, and replace the listing's feature list.
		List<ListingFeature> feaList = new ArrayList<ListingFeature>();
		for (CharacterDataModel charDM : charList) {
			ListingFeature lf = new ListingFeature();
			lf.setCode(charDM.getCode());
			lf.setName(charDM.getName());
			feaList.add(lf);
		}
		listing.setFeatureList(feaList);
		feaListMap.put(code, feaList);
	}

	protected void setListing(HierarchicalStreamReader reader, Listing listing,
			List<String> stringlist) {
		String stringvalue = readStrValue(reader, "XMBM");
		// A blank XMBM leaves the listing code as it was, as does a root that is not a Project.
		if (stringvalue != null && !"".equals(stringvalue.trim())) {
			if (listing.getRoot() instanceof Project) {
				Project project = (Project) listing.getRoot();
				ListingSubCodeCreator creator = project
						.getListingSubCodeCreator();
				ListingUtil.setListingCode(creator, listing, stringvalue,
						config.isAutoSetSubCode());
			}
		}
		listing.setName(readStrValue(reader, "XMMC"));
		listing.setCalcUnit(readStrValue(reader, "JLDW"));
		listing.setQtyExpr(readStrValue(reader, "GCSL"));
		// GCNR becomes a one-element work content list.
		listing.setWorkContents(CollectionUtil.createList(new String[] { readStrValue(
				reader, "GCNR") }));
		listing.setFeatures(stringlist);
		// 关联清单库
		setListingFromDB(listing);
	}

	protected void setListingFromDB(Listing listing) {

		String lstCode = listing.getCode();
		String lstDBDef = listingDefMap.get(lstCode);
		// Null means never looked up; a cached empty string counts as a lookup and is reused
		// below.
		if (lstDBDef == null) {
			// 没有找到，增加数据库查询结果map
			lstDBDef = getListingDBCode(listing);
			ListingDataModel model = listingService.queryListingDetail(
					lstDBDef, lstCode);
			// A library hit needs a model with a non-empty number.
			if (model != null && !StringUtil.isStringEmptyOrNull(model.getNumber())) {
				listingDefMap.put(lstCode, lstDBDef);
				listing.setListingDef(lstDBDef);

				String unit = model.getUnit();
				if (!ListingUtil.isMultiUnit(model)) {
					unit = null;
				}
				listingUnitMap.put(lstCode, unit);
			} else {
				// 如果没在数据库中找到记录，也要添加空字符串记录，避免重复查询
				listingDefMap.put(lstCode, "");
				listingUnitMap.put(lstCode, null);
				listing.setListingDef("");
			}
		} else {
			listing.setListingDef(lstDBDef);
		}
	}
}
