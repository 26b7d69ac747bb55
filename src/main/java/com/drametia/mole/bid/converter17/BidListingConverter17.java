/*
 * Converts a Listing to and from its XStream node. Export writes code, name, unit, quantity, price
 * and total (0 in listing-only export), and work contents and features joined with "//". It then
 * writes the measure rule from the listing service, per-unit cost parts, calc type and main-item
 * flag. It ends with one DEZM per child Quota when the shared control allows quota export. Import
 * creates the Listing through the shared control and fills it from attributes. It looks up the
 * definition and feature list through the listing service, caching both per listing code in this
 * instance, and reads DEZM children through the Quota converter.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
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
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 清单项目转换
 */
public class BidListingConverter17 extends BidAbstractConverter implements Converter {
	
	public BidListingConverter17(ConvertConfig config) {
		this.config = config;
	}

	/**
	 * Set only by the constructor. It is read for name tagging, listing-only export, automatic
	 * sub-codes and control-price import.
	 */
	protected ConvertConfig config;
	
	// 清单服务
	protected static IListingService listingService = null;
	static {
		// One IListingService is created when the class loads and shared by every instance. It
		// answers the measure-rule, listing-detail and feature queries.
		listingService = ServiceFactory.createService(IListingService.class);
	}
	// 分隔符
	protected static final String SEPARATE_STRING = "//";
	// 特征列表缓存
	private Map<String, List<ListingFeature>> feaListMap = new HashMap<String, List<ListingFeature>>();
	// 清单库代码定义缓冲 清单编码-清单库代码定义
	private Map<String, String> listingDefMap = new HashMap<String, String>();
	// 多单位清单 清单编码-单位
	private Map<String, String> listingUnitMap = new HashMap<String, String>();

	@Override
	protected String[] getProperties() {
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Listing listing = (Listing) source;
		// 导出到电子表格，不需要导出小数位，所以小数位为-2
		int dec = -2;
		// 导出各属性
		writeAttr(writer, listing, dec);
		// 是否导出定额子目（发包需要导出，承包不需要导出）
		BidProjectCtrl bidprojectCtrl = BidProjectHelper.bidprojectCtrl;
		// Quotas are written only when the shared BidProjectHelper.bidprojectCtrl allows it. Each
		// child is cast to Quota, so a child of another type throws ClassCastException.
		if (bidprojectCtrl.isExportQuota()) {
				// 导出定额子目
				List<BaseItem> items = listing.getChildren();
				if (items != null && !items.isEmpty()) {
					for (BaseItem child : items) {
						writeObj(context, writer, "DEZM", (Quota) child);
					}
				}
		}
	}
	
	/**
	 * 导出分项信息
	 * @param writer
	 * @param listing
	 * @param dec
	 */
	protected void writeAttr(HierarchicalStreamWriter writer, Listing listing, int dec) {
		// 项目编码  电子表格中不能有空格
		writerStr(writer, "XMBM", listing.getDispCode());
		// 项目名称
		if (config.isExportNameWithTag()) {
			writerStr(writer, "XMMC", listing.getTagName());
		} else {
			writerStr(writer, "XMMC", listing.getName());
		}
		// 计量单位
		writerStr(writer, "JLDW", listing.getCalcUnit());
		// 工程数量
		writerStr(writer, "GCSL", listing.getFormatQty());
		if (config.isExportListing()) {
			// 综合单价
			writerStr(writer, "ZHDJ", "0");
			// 合价
			writerStr(writer, "HJ", "0");
		} else {
			// 综合单价
			writerDec(writer, "ZHDJ", listing.getPrice(), dec);
			// 合价
			writerDec(writer, "HJ", listing.getTotal(), dec);
		}
		// 工作内容
		writerStr(writer, "GZNR", BidConverterUtil17.getListStringValue(listing.getWorkContents(), SEPARATE_STRING));
		// 项目特征
		writerStr(writer, "XMTZ", BidConverterUtil17.getFeatureValue(listing.getFeatures(), SEPARATE_STRING));
		// 计算规则
		String jsgz = StringUtil.getStringWhetherNull(listingService.getMeasureRuleName(getListingDBCode(listing), listing.getCode()));
		writerStr(writer, "JSGZ", jsgz);
		// 导出清单时，各部分单价都为0
		if (config.isExportListing()) {
			// 人工费
			writerStr(writer, "RGF", "0");
			// 材料费
			writerStr(writer, "CLF", "0");
			// 设备费
			writerStr(writer, "SBF", "0");
			// 机械费
			writerStr(writer, "JXF", "0");
			// 企管费
			writerStr(writer, "QGF", "0");
			// 利润
			writerStr(writer, "LR", "0");
			// 规费
			writerStr(writer, "GF", "0");
			// 税金
			writerStr(writer, "SJ", "0");
		} else {
			// 工程量
			double qty = listing.getQty();
			// A quantity within 1e-7 of zero is replaced by 1 before every per-unit division. For
			// example, RGFHJ 500 with qty 4 writes RGF 125, and with qty 0 writes 500. JXF comes
			// from CalcUtil.getJXFHJ over the result set instead of a named value, but it uses the
			// same divisor.
			if (Math.abs(qty) < 1.0e-7)
				qty = 1;
			// 人工费
			writerDec(writer, "RGF", getValueByName(listing, "RGFHJ", qty), dec);
			// 材料费
			writerDec(writer, "CLF", getValueByName(listing, "CLFHJ", qty), dec);
			// 设备费
			writerDec(writer, "SBF", getValueByName(listing, "YGSBFHJ", qty), dec);
			// 机械费
			writerDec(writer, "JXF", CalcUtil.getJXFHJ(listing.getResultValueSet()) / qty, dec);
			// 企管费
			writerDec(writer, "QGF", getValueByName(listing, "QGF", qty), dec);
			// 利润
			writerDec(writer, "LR", getValueByName(listing, "LR", qty), dec);
			// 规费
			writerDec(writer, "GF", getValueByName(listing, "GF",qty), dec);
			// 税金
			writerDec(writer, "SJ", getValueByName(listing, "SJ", qty), dec);
		}
		// 计价方式
		writerStr(writer, "ZJFS", getCalcTypeValue(listing.getCalcType()));
		// 主要项目
		writerStr(writer, "ZYXM", (listing.isMainCtrlItem()) ? "true" : "false");
	}
	
	/**
	 * Turns a named total into a per-unit value by dividing by qty. A name with no value gives 0.0
	 * without dividing. writeAttr passes qty already replaced by 1 when it is zero.
	 */
	protected double getValueByName(Listing listing, String name, double qty) {
		Double value = listing.getValueByName(name);
		if (value == null) {
			return 0.0;
		}
		return value / qty;
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("XMMC");
		// 初始化清单
		Listing listing = BidProjectHelper.bidprojectCtrl.addListing();//主程序中新建清单
		// When the shared control returns no Listing, the attributes and child nodes are left
		// unread and null is returned.
		if (listing != null) {
			String stringvalue = reader.getAttribute("XMBM");
			// A blank or missing XMBM leaves the code unset. A code is set only when the root is a
			// Project, whose ListingSubCodeCreator is passed along with the config's auto sub-code
			// flag.
			if (stringvalue != null && !"".equals(stringvalue.trim())) {
				if (listing.getRoot() instanceof Project) {
					Project project = (Project) listing.getRoot();
					ListingSubCodeCreator creator = project.getListingSubCodeCreator();
					ListingUtil.setListingCode(creator, listing, stringvalue, config.isAutoSetSubCode());
				}
			}
			listing.setName(name);
			// 计量单位
			listing.setCalcUnit(reader.getAttribute("JLDW"));
			// 工程量公式
			listing.setQtyExpr(reader.getAttribute("GCSL"));
			// 工作内容
			stringvalue = reader.getAttribute("GZNR");
			listing.setWorkContents(BidConverterUtil.splitFeatureString(stringvalue, SEPARATE_STRING));
			// 项目特征
			stringvalue = reader.getAttribute("XMTZ");
			List<String> stringlist = BidConverterUtil17.splitFeatureString(stringvalue, SEPARATE_STRING);
			listing.setFeatures(stringlist);
			// 清单库代码定义
			setListingFromDB(listing);
			// 获取清单编码
			String code = listing.getCode();
			// setListingFromDB has just cached this code, so this reads the definition it stored.
			// An empty or null value skips the feature query below.
			String listingDBCode = listingDefMap.get(code);
			// 特征
			if (feaListMap.containsKey(code)) {
				// A cached feature list for this code is reused without a query. Only non-empty
				// results are cached, so a code with no features is queried again for each
				// Listing.
				ListingUtil.setListingFeature(listing, feaListMap.get(code));
			} else if (!StringUtil.isStringEmptyOrNull(listingDBCode)) {
				List<CharacterDataModel> charList = new ArrayList<CharacterDataModel>();
				charList = listingService.getCharacterData(listingDBCode , code);
				
				if (charList != null && !charList.isEmpty()) {
					List<ListingFeature> feaList = new ArrayList<ListingFeature>();
					// Only the code and name are copied from each CharacterDataModel into a new
					// ListingFeature.
					for (CharacterDataModel charDM : charList) {
						ListingFeature lf = new ListingFeature();
						lf.setCode(charDM.getCode());
						lf.setName(charDM.getName());
						feaList.add(lf);
					}
					listing.setFeatureList(feaList);
					// The list is cached under the listing code, so later Listings with the same
					// code in this converter instance skip the service.
					feaListMap.put(code, feaList);
				}
			} 
			
			// 计价方式
			listing.setCalcType(setCalcTypeValue(reader.getAttribute("ZJFS")));
			// 主要项目
			listing.setMainCtrlItem(Boolean.valueOf(reader.getAttribute("ZYXM")));
			// 是否导入招标控制价
			if (config.isImportCtrlPrice()) {
				// 招标控制价 - 单价
				listing.setCtrlPrice(setValue(reader.getAttribute("ZHDJ")));
				// 招标控制价 - 合价
				listing.setCtrlTotal(setValue(reader.getAttribute("HJ")));
			}
			// Children are read only after every attribute, because once the reader moves down to
			// a child node this node's attributes are no longer available.
			readChild(reader, context, listing);
		}
		return listing;
	}
	
	/**
	 * 导入子节点
	 * @param reader
	 * @param context
	 * @param listing
	 */
	protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Listing listing) {
		String nodeName;
		// 清单下面有定额子目，所以子节点为定额子目
		while (reader.hasMoreChildren()) {
			// moveDown and moveUp are paired on every pass, so the reader ends back on the listing
			// node. Nodes other than DEZM are skipped unread.
			reader.moveDown();

			nodeName = reader.getNodeName();
			// 定额子目时，则调用定额子目的转换器读取定额子目
			if ("DEZM".equals(nodeName)) {
				context.convertAnother(listing, Quota.class);
			} 
			
			reader.moveUp();
		}
	}


	/**
	 * 根据编码，从数据库获取清单定义和计量单位，并缓存以提高速度
	 * @param listing
	 */
	private void setListingFromDB(Listing listing) {		
		String lstCode = listing.getCode();
		
		// A null cache entry triggers a service lookup. An empty string, stored when nothing was
		// found, reuses the empty definition without querying again.
		String lstDBDef = listingDefMap.get(lstCode);
		//清单在map中没有缓存过
		ListingDataModel model = null;
		if (lstDBDef == null) {
			//从数据库中得到清单编码相关的定义和单位
			model = getListingDataModel(listing);
			//根据编码找不到的清单定义存为空，否则存定义
			if (null == model || StringUtil.isStringEmptyOrNull(model.getNumber())) {
				//因定义查不到，则缓存为空串
				listingDefMap.put(lstCode, "");
				//单位缓存为null
				listingUnitMap.put(lstCode, null);
				//定义赋值
				listing.setListingDef("");
			} else {
				//定义保存
				listingDefMap.put(lstCode, model.getListingDef());
				//定义赋值
				listing.setListingDef(model.getListingDef());
				//单位保存
				String unit = model.getUnit();
				//如果不是多单位，不存此信息
				if (!ListingUtil.isMultiUnit(model)) {
					//缓存为null
					unit = null;
				}
				// A unit is stored only for multi-unit definitions. Single-unit definitions store
				// null, the same as codes that were not found.
				listingUnitMap.put(lstCode, unit);
			}			
		} else {
			//读出来缓存的清单定义
			listing.setListingDef(lstDBDef);
		}
	}

	/**
	 * 根据清单获得清单定义
	 * @param listing 当前清单
	 * @return
	 */
	private ListingDataModel getListingDataModel(Listing listing) {
		String lstCode = listing.getCode();
		String lstDBDef = null;
		//取当前项目根节点，并从项目配置中读取清单库
		IBaseItem root = listing.getRoot();
		ListingDataModel listingDataModel = null;
		// Outside a Project, only the one listing DB from getListingDBCode is queried; a Project
		// with no listing DBs falls back the same way below.
		if (!(root instanceof Project)) {			
			lstDBDef = getListingDBCode(listing);
			listingDataModel = listingService.queryListingDetail(lstDBDef, lstCode);
			return listingDataModel;
		}
		
		List<IListingService.ListingDBDef> listingDBs = ProjectHelperManager.getListingDBs((Project) root);
		if(CollectionUtil.isEmpty(listingDBs)) {
			lstDBDef = getListingDBCode(listing);
			listingDataModel = listingService.queryListingDetail(lstDBDef, lstCode);
			return listingDataModel;
		}
		
		// Each project listing DB is tried in order, and the first result with a non-empty number
		// wins. If none match, the last query's result, possibly null, is returned, and
		// setListingFromDB treats it as not found.
		for(IListingService.ListingDBDef listingDBDef : listingDBs) {
			listingDataModel = listingService.queryListingDetail(listingDBDef.getListingDBDef(), lstCode);
			//清单总库方式，只要匹配到一个就退出
			if(null != listingDataModel && !StringUtil.isStringEmptyOrNull(listingDataModel.getNumber()))
				break;
		}
		return listingDataModel;
	}

	@Override
	public boolean canConvert(Class type) {
		return Listing.class.equals(type);
	}
	
	/**
	 * 获取计价方式类型
	 * @param calctype
	 * @return
	 */
	protected String getCalcTypeValue(CalcType calctype) {
		// Anything but UNIT_PRICE, including null, is written as 合价方式.
		if (calctype == CalcType.UNIT_PRICE) {
			return "单价方式"; //单价
		}
		return "合价方式"; //合价
	}

	/**
	 * 设置计价方式枚举值
	 * @param calctype
	 * @return
	 */
	protected CalcType setCalcTypeValue(String calctype) {
		// Reading accepts 单价方式 or 单价 as unit price, and null or any other text gives TOTAL_PRICE.
		// So 单价方式, as written by getCalcTypeValue, reads back as UNIT_PRICE.
		if (calctype == null) {
			return CalcType.TOTAL_PRICE;
		}
		if ("单价方式".equals(calctype) || "单价".equals(calctype)) {
			return CalcType.UNIT_PRICE;
		}
		return CalcType.TOTAL_PRICE;
	}
	
	/**
	 * Parses control prices from attribute text. For example, "12.5" gives 12.5, while a missing
	 * value or non-numeric text such as "abc" gives 0.
	 */
	private double setValue(String value) {
		double result = 0;
		// 缺少属性时按0处理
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
