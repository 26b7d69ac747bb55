/*
 * Converts a Listing to and from an XStream bid node. Export writes the code, name, unit,
 * quantity, price and total. It then joins the work contents and features with the // separator,
 * adds the measure rule from the listing service and six cost figures, and writes quotas when the
 * shared controller allows. Import creates the listing through BidProjectHelper's controller and
 * sets its fields from node attributes. It also resolves the listing definition and feature list
 * from the listing service, caching both per listing code in this converter instance, and then
 * reads DEXM children as quotas.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BidListingConverter extends BidAbstractConverter implements Converter{
	
	public BidListingConverter(ConvertConfig config){
		this.config = config;
	}
	
	private ConvertConfig	config;
	
	/**
	 * Created once when the class loads and shared by every instance, both for export lookups and
	 * for import queries.
	 */
	private static IListingService 	listingService = ServiceFactory.createService(IListingService.class); 
	
	/**
	 * The same separator is used to join lists on export and to split them on import, so the two
	 * sides match.
	 */
	protected static final String SEPARATE_STRING = "//";
	
	/**
	 * Maps each listing code to the feature list built from the service's character data. Later
	 * listings with that code reuse the cached list instead of querying again.
	 */
	private Map<String, List<ListingFeature>> feaListMap = new HashMap<String, List<ListingFeature>>();
	
	/**
	 * 清单定义缓存
	 * key: 清单编码; value: 清单定义ID
	 */
	private Map<String, String> listingDefMap = new HashMap<String, String>();
	
	/**
	 * 清单编码为key，value为单位字符串。单位为null表示不是多单位
	 */
	private Map<String, String> listingUnitMap = new HashMap<String, String>();
	
	
	protected String[] getProperties() {
		return null;
	}
	
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Listing listing = (Listing)source;
		int decimal = -2;
		
		writerStr(writer, "XMBM", listing.getDispCode());
		// When the config asks for tagged names, XMMC carries the tag name instead of the plain
		// name.
		if (config.isExportNameWithTag()) {
			writerStr(writer, "XMMC", listing.getTagName());
		} else {
			writerStr(writer, "XMMC", listing.getName());
		}
		writerStr(writer, "JLDW", listing.getCalcUnit());
		writerStr(writer, "GCSL", listing.getFormatQty());
		
		// Listing export mode writes the string 0 in place of the price, the total and the six
		// cost figures below, so no amounts leave the project.
		if (config.isExportListing()) {
			writerStr(writer, "ZHDJ", "0");
			writerStr(writer, "HJ", "0");
		} else {
			writerDec(writer, "ZHDJ", listing.getPrice(), decimal);
			writerDec(writer, "HJ", listing.getTotal(), decimal);
		}
		
		List<String>	contentlist	= listing.getWorkContents();
		// The work contents and features are joined with //. For example, the contents a and b
		// export as a//b, and the import splits that string again.
		writerStr(writer, "GCNR", BidConverterUtil.getListStringValue(contentlist, SEPARATE_STRING)); // 清单工作内容
		String	textfeature	= BidConverterUtil.getFeatureValue(listing.getFeatures(), SEPARATE_STRING);
		writerStr(writer, "XMTZ", textfeature); // 取清单的工程特征
		// The measure rule is looked up by the listing's library code together with its code, and
		// any null result is handled by StringUtil.
		String jsgz =  StringUtil.getStringWhetherNull(listingService.getMeasureRuleName(
				getListingDBCode(listing), listing
				.getCode()));
		writerStr(writer, "JSGZ",jsgz); // 取清单定义对应的计算规则
		
		// ************************************导出指标********************************************************
		if (config.isExportListing()) {
			writerStr(writer, "RGF", "0");
			writerStr(writer, "CLF", "0");
			writerStr(writer, "JXF", "0");
			writerStr(writer, "QGF", "0");
			writerStr(writer, "FXF", "0");
			writerStr(writer, "LR", "0");
		} else {
			writerDec(writer, "RGF", listing.getValueByName("RGFHJ"), decimal);
			writerDec(writer, "CLF", listing.getValueByName("CLFHJ"), decimal);
			// JXF is computed by CalcUtil from the whole result value set, while the other figures
			// are read by name.
			writerDec(writer, "JXF", CalcUtil.getJXFHJ(listing.getResultValueSet()), decimal);
			writerDec(writer, "QGF", listing.getValueByName("QGF"), decimal);
			writerDec(writer, "FXF", listing.getValueByName("FXF"), decimal);
			writerDec(writer, "LR", listing.getValueByName("LR"), decimal);
		}
		// ************************************导出指标********************************************************
		
		// 计价方式
		writerStr(writer, "ZJFS", getCalcTypeValue(listing.getCalcType()));
		
		// DEXM nodes appear only when the shared controller's quota-export flag is set; a listing
		// without children writes none.
		BidProjectCtrl	ctrl = BidProjectHelper.bidprojectCtrl;
		if (ctrl.isExportQuota()) { // 导出定额
			List quotalist = listing.getChildren();
			if (quotalist != null && !quotalist.isEmpty()) {
				for(Iterator iter = quotalist.iterator(); iter.hasNext();){
					Quota quota = (Quota)iter.next();
					writeObj(context, writer, "DEXM", quota);
				}
			}
		} 
	}

	public Object unmarshal(HierarchicalStreamReader reader , UnmarshallingContext context) {
		//查看节点是否为空
		//<XMMC><XMBM>
		String	name = reader.getAttribute("XMMC");
		String	bm = reader.getAttribute("XMBM");
		// The node is skipped only when both name and code are empty, so either one alone is
		// enough to create a listing.
		if(StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(bm)){
			return null;
		}
		Listing listing = BidProjectHelper.bidprojectCtrl.addListing();
		if(listing != null){
			String stringvalue = reader.getAttribute("XMBM");
			// The code is set only for a non-blank XMBM on a listing whose root is a Project. The
			// config decides whether the sub-code is generated automatically.
			if(stringvalue != null && !"".equals(stringvalue.trim()) && listing.getRoot() instanceof Project){
				Project prj = (Project) listing.getRoot();
				ListingSubCodeCreator creator = prj.getListingSubCodeCreator();
				ListingUtil.setListingCode(creator, listing, stringvalue, this.config.isAutoSetSubCode());
			}
			listing.setName(reader.getAttribute("XMMC"));	
			listing.setCalcUnit(reader.getAttribute("JLDW"));
			listing.setQtyExpr(reader.getAttribute("GCSL"));
			stringvalue = reader.getAttribute("GCNR");
			listing.setWorkContents(BidConverterUtil.splitFeatureString(stringvalue, SEPARATE_STRING));
			stringvalue = reader.getAttribute("XMTZ");
			List<String> stringlist = new ArrayList<String>();
			stringlist = BidConverterUtil.splitFeatureString(stringvalue, SEPARATE_STRING);
			listing.setFeatures(stringlist);
			// Must run before the definition map is read below, because it fills the cache entry
			// for this code.
			setListingFromDB(listing);
			String listingcode = listing.getCode();
			String listingDBCode = listingDefMap.get(listingcode);
			// Cached features are used first. Otherwise the service is queried only when the code
			// resolved to a non-empty definition. An empty result is not cached, so that code is
			// queried again on its next appearance.
			if(feaListMap.containsKey(listingcode)) {
				ListingUtil.setListingFeature(listing, feaListMap.get(listingcode));
			} else if(!StringUtil.isStringEmptyOrNull(listingDBCode)) {
				List<CharacterDataModel> charList = new ArrayList<CharacterDataModel>();
				charList = listingService.getCharacterData(listingDBCode, listingcode);
				if (charList != null && !charList.isEmpty()) {
					List<ListingFeature> feaList = new ArrayList<ListingFeature>();
					for(CharacterDataModel charDM : charList){
						ListingFeature lf = new ListingFeature();
						lf.setCode(charDM.getCode());
						lf.setName(charDM.getName());
						feaList.add(lf);
					}
					listing.setFeatureList(feaList);
					feaListMap.put(listingcode, feaList);
				}
			}
			// ZJFS is mapped by setCalcTypeValue, which falls back to total pricing.
			listing.setCalcType(setCalcTypeValue(reader.getAttribute("ZJFS")));
			
			// The control price and total are set only when the config imports them; missing or
			// unparsable values become 0.
			if (this.config.isImportCtrlPrice()) {//导入控制价
			    listing.setCtrlPrice(setValue(reader.getAttribute("ZHDJ")));
			    listing.setCtrlTotal(setValue(reader.getAttribute("HJ")));
			}
			String nodeName = "";
			// Only DEXM children are read, each as a Quota attached to this listing; any other
			// child node is passed over.
			while(reader.hasMoreChildren()){
				reader.moveDown();
				nodeName = reader.getNodeName();
				//读取所有定额
				if("DEXM".equals(nodeName)){
					context.convertAnother(listing, Quota.class);
				}
				reader.moveUp();
			}	
			return listing;
		}
		return listing;
	}
	
	/**
	 * 根据清单编码从清单库中查询清单定义，并缓存查询结果。
	 * @param listing
	 */
	private void setListingFromDB(Listing listing) {
		String lstCode = listing.getCode();
		String lstDBDef = listingDefMap.get(lstCode);
		if (lstDBDef == null) {
			lstDBDef = this.getListingDBCode(listing);
			ListingDataModel model = listingService.queryListingDetail(lstDBDef,lstCode);
			if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber())) {
				this.listingDefMap.put(lstCode, "");
				this.listingUnitMap.put(lstCode, null);
				listing.setListingDef("");
			} else {
				this.listingDefMap.put(lstCode, lstDBDef);
				listing.setListingDef(lstDBDef);
				String lstUnit = model.getUnit();
				if (!ListingUtil.isMultiUnit (model)) {
					lstUnit = null;
				}
				this.listingUnitMap.put(lstCode, lstUnit);
			}			
		} else {
			listing.setListingDef(lstDBDef);
		}
	}

	public boolean canConvert(Class type) {
		return (Listing.class.equals(type));
	}
	
	/**
	 * Any value other than UNIT_PRICE, null included, is written as the total-price literal.
	 */
	private String getCalcTypeValue(CalcType calctype) {
		String str = "";
		if (calctype == CalcType.UNIT_PRICE) {
			str = "单价方式";
		} else {
			str = "合价方式";
		}
		return str;
	}
	
	/**
	 * Both the full unit-price literal written on export and its short form map to UNIT_PRICE.
	 * Null and every other string give TOTAL_PRICE.
	 */
	protected CalcType setCalcTypeValue(String calctype) {
		CalcType type = CalcType.TOTAL_PRICE;//默认为合价
		if (calctype == null) {
			return type;
		}
		if ("单价方式".equals(calctype) || "单价".equals(calctype)) {
			type = CalcType.UNIT_PRICE;
		}
		return type;
	}
	
	/**
	 * Null or text that Double.valueOf rejects gives 0, so "12.5" yields 12.5 and "abc" yields 0.
	 */
	private double setValue(String value) {
		double result = 0;
		if (value == null) {
			return result;
		}
		try {
			result = Double.valueOf(value);
		} catch (NumberFormatException e) {
		}
		return result;
	}

}
