/*
 * Builds a Listing from one XStream node and attaches it to the group or step held in the context
 * under ConvertProc.BASE_ITEM. unmarshal reads the node's attributes through setListingField and
 * setListingAuditData, then walks the child nodes for quantity, work content, characteristics and
 * nested quotas. Characteristic codes are looked up in featureMap, which the constructor loads
 * once from the listing service for lstDBDef. lstDefMap remembers, for each listing code, whether
 * that library knows the code, so the service is queried only once per code for each converter
 * instance. A listing that ends with no children and a non-zero price is turned into a
 * consulted-price item.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EQDListingConverter extends EQDBaseConverter {

	/**
	 * Separator between characteristic lines in the CHARNAME attribute; for example "A#LFB"
	 * becomes the two entries "A" and "B".
	 */
	private static final String FEATURE_SPLIT_TOKEN = "#LF";

	// 计价方式标志
	private static final String TOTAL_PRICE_TAG = "1";
	/**
	 * Values of the CalcType attribute; getCalcType maps 1, 2 and 3 and falls back to total price
	 * for any other value, including null or an empty string.
	 */
	private static final String UNIT_PRICE_TAG = "2";
	private static final String CONSULTED_PRICE_TAG = "3";

	/**
	 * Keys are a library item number and a characteristic name joined by "|"; the whole map is
	 * replaced by initialFeatureMap or setFeatureMap.
	 */
	private Map<String, ListingFeature> featureMap;

	// 清单定义集合.
	private Map<String, String> lstDefMap = new HashMap<String, String>();

	// 当前清单定义
	private String lstDBDef = IListingService.ListingDBDef.LISTING08.getListingDBDef();

	/**
	 * The feature map is loaded from the listing service during construction, before any node is
	 * converted.
	 */
	public EQDListingConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		// 特征集合初始化
		this.initialFeatureMap();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The listing is added to its parent before its fields are filled, so the parent holds
		// this same instance while it is being populated.
		Listing listing = new Listing();
		Object object = context.get(ConvertProc.BASE_ITEM);
		// 如果上节点为 Group或Step节点,则加入分部分项Item中
		if (object instanceof GrpListing || object instanceof StepCost) {
			CostItem api = (CostItem) object;
			api.add(listing);
		} else {
			System.out.println("abc");
		}

		// [设置Listing相关属性]
		double price = setListingField(reader, listing);
		// 设置Listing相关核对属性
		setListingAuditData(reader, listing);
		// Attributes were read above while the reader still sat on the listing node; after
		// moveDown the attribute reads would hit a child node instead.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Node names are upper-cased, so tag case does not matter.
			String currentNode = reader.getNodeName().toUpperCase();
			if ("QTY".equals(currentNode)) {
				readQTY(reader, context, listing);
			}
			// 工作内容
			else if ("WORKCONTENT".equals(currentNode)) {
				readWorkContent(reader, context, listing);
			}
			// 读取清单特征数据
			else if ("LISTCHARACTER".equals(currentNode)) {
				readLISTCHARACTER(reader, context, listing);
			}
			// 读取子项定额数据.
			else if ("ITEMS".equals(currentNode)) {
				// Only TQUATO children are converted, through the converter registered for Quota
				// with the listing as parent; other children are stepped over.
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					String nodeName = reader.getNodeName();
					if ("TQUATO".equals(nodeName.toUpperCase())) {
						Quota quota = (Quota) context.convertAnother(listing, Quota.class);
						if (quota != null) {
							listing.add(quota);
						}
					}
					reader.moveUp();
				}
			}
			// Each moveDown must be matched by a moveUp, or the next loop pass would read at the
			// wrong depth.
			reader.moveUp();
		}
		// 当清单没有子节点 且 具有非零综合单价,则作为"指定综合单价"处理.
		if (!listing.hasChildren() && !NumberUtil.doubleIsZero(price)) {
			// For example, if ITEMS held no TQUATO node and PRICE was 120.5, the listing becomes
			// consulted-price at 120.5 even when CalcType was 1.
			listing.setCalcType(CalcType.CONSULTED_PRICE);
			this.getProc().setValue(listing, "price", price);
		}
		// 直接返回清单实例
		return listing;
	}

	/**
	 * 将清单核对信息导入清单对象
	 * 
	 * @param reader
	 * @param listing
	 */
	private void setListingAuditData(HierarchicalStreamReader reader, Listing listing) {
		// getAudit guarantees a ListingAudit, which is what lets readQTY cast the audit later in
		// unmarshal.
		ListingAudit audit = getAudit(listing);
		// The original values copy fields that setListingField has already set, so this method
		// must run after it.
		audit.setOrigSpec(listing.getListingDef());
		audit.setOrigCode(listing.getCode());
		audit.setOrigSubCode(listing.getSubCode());
		// In audit-import mode the ordinary PRICE and TOTAL become the audit baseline; otherwise
		// the SQ-prefixed attributes supply the audit values.
		if (this.getHolder().isImportDataAsAudit()) {
			// 当支持导入核对信息时. 通过导入清单实例变量来设置清单信息.
			this.readAsBeforeAudit(reader, audit);
		} else {
			audit.setAuditPrice(this.getProc().readDouble(reader, "SQPRICE"));
			audit.setAuditQty(this.getProc().readDouble(reader, "SQQTY"));
			audit.setAuditTotal(this.getProc().readDouble(reader, "SQTOTAL"));
			audit.setCalced(this.getProc().readBoolean(reader, "SQCALC"));
		}

	}

	/**
	 * 获取核对数据实现类
	 * 
	 * @param listing
	 * @return
	 */
	private ListingAudit getAudit(Listing listing) {
		IAudit audit = listing.getAudit();
		ListingAudit result = null;
		// Any audit that is missing or of another type is replaced with a new ListingAudit.
		if (!(audit instanceof ListingAudit)) {
			result = new ListingAudit();
			listing.setAudit(result);
		} else {
			result = (ListingAudit) audit;
		}
		return result;
	}

	/**
	 * 添加工程量清单指引费通栏清单项.
	 * 
	 * @param context
	 * @param listing
	 */
	private void addQuotaPriceCaption(UnmarshallingContext context, Listing listing) {
		// Returns without change unless the context's base item is of quota-pricing type; the
		// caption's code and name also come from context keys.
		BaseItem baseItem = (BaseItem) context.get(ConvertProc.BASE_ITEM);
		// 如果不是工程量清单指引费项目.
		if (!CostItemUtil.isQuotaPricingType(baseItem)) {
			return;
		}
		// 标准信息.
		String code = (String) context.get(ConvertProc.CAPTION_CODE);
		String name = (String) context.get(ConvertProc.CAPTION_NAME);
		// 通栏清单项
		listing.add(getQuotaPriceCaption(code, name));
	}

	/**
	 * 获取"工程量清单指引费"节点
	 * 
	 * @param code
	 * @param name
	 */
	private Caption getQuotaPriceCaption(String code, String name) {
		Caption caption = new Caption();
		// The caption is created at level 1.
		caption.setLevel(1);
		caption.setName(name);
		caption.setCode(code);
		return caption;
	}

	/**
	 * 读取清单特征
	 * 
	 * @param reader
	 * @param context
	 * @param tempList
	 */
	private void readLISTCHARACTER(HierarchicalStreamReader reader, UnmarshallingContext context, Listing tempList) {
		// Only ITERATOR children are read; each one replaces the feature list through
		// setFeatureList, so if there are several, the last one wins.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("ITERATOR".equals(nodeName.toUpperCase())) {
				readITERATOR(reader, context, tempList);
			}
			reader.moveUp();
		}
	}

	private void readITERATOR(HierarchicalStreamReader reader, UnmarshallingContext context, Listing tempList) {
		// One feature is produced for each TDBCONDITION child, in document order.
		List<ListingFeature> featureList = new ArrayList<ListingFeature>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("TDBCONDITION".equals(nodeName.toUpperCase())) {
				featureList.add(readTDBCondition(reader, context, tempList));
			}
			reader.moveUp();
		}
		tempList.setFeatureList(featureList);
	}

	private ListingFeature readTDBCondition(HierarchicalStreamReader reader, UnmarshallingContext context,
			Listing tempList) {
		ListingFeature listingFeature = new ListingFeature();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String tempNodeName = reader.getNodeName().toUpperCase();
			if ("CONDNAME".equals(tempNodeName)) {
				listingFeature.setName(reader.getValue());
				// The lookup uses the listing code already set by setListingField; when nothing
				// matches, the feature's code stays unset.
				ListingFeature findFeature = this.findFeatureFromFeatureMap(listingFeature.getName(),
						tempList.getCode());
				if (null != findFeature) {
					listingFeature.setCode(findFeature.getCode());
				}
			} else if ("VALUE".equals(tempNodeName)) {
				listingFeature.setValue(reader.getValue());
			}

			reader.moveUp();
		}
		return listingFeature;
	}

	/**
	 * Returns null for an empty name or an empty map; String.valueOf turns a null code into
	 * "null". For example, code 010101001 and name Depth give the key "010101001|Depth".
	 */
	private ListingFeature findFeatureFromFeatureMap(String featureName, String code) {
		if (StringUtil.isStringEmptyOrNull(featureName)) {
			return null;
		}
		if (featureMap.isEmpty()) {
			return null;
		}
		String tempStr = new StringBuilder(String.valueOf(code)).append("|").append(featureName).toString();
		return featureMap.get(tempStr);
	}

	/**
	 * 读工作内容字符串
	 * 
	 * @param reader
	 * @param context
	 * @param tempList
	 */
	private void readWorkContent(HierarchicalStreamReader reader, UnmarshallingContext context, Listing tempList) {
		// Each DATA child contributes its NAME attribute, kept in document order.
		List<String> list = new ArrayList<String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("DATA".equals(nodeName.toUpperCase())) {
				list.add(this.getProc().readString(reader, "NAME"));
			}
			reader.moveUp();
		}
		tempList.setWorkContents(list);
	}

	/**
	 * 读取工程量字符串
	 * 
	 * @param reader
	 * @param context
	 * @param tempList
	 */
	private void readQTY(HierarchicalStreamReader reader, UnmarshallingContext context, Listing tempList) {
		Expression express = new Expression();
		express.setExpr(this.getProc().readString(reader, "SCRIPT"));
		express.setCalced(this.getProc().readBoolean(reader, "HASCALC"));
		// 按工程量小数配置规则.对"值"进行四舍五入处理
		int qtyDec = this.getHolder().getProject().getProjectParam().getUnitPre(tempList, "Qty",
				tempList.getCalcUnit());
		this.getProc().setValue(express, "value",
				FuncMath.roundFloatTo(this.getProc().readDouble(reader, "VALUE"), qtyDec));
		// With no SCRIPT, the raw VALUE text becomes the expression, so the text can keep more
		// digits than the rounded value.
		if (StringUtil.isStringEmptyOrNull(express.getExpr())) {
			// 当工程量表达式为空时(说明没有表达式).设置原值为表达式字符串
			express.setExpr(this.getProc().readString(reader, "VALUE"));
		}
		// 根据工程量表达式对象设置工程量
		this.getProc().setQty(tempList, express);

		if (this.getHolder().isImportDataAsAudit()) {
			// The cast holds because setListingAuditData ran earlier in unmarshal; in audit mode
			// the audit quantity is the rounded value.
			ListingAudit audit = (ListingAudit) tempList.getAudit();
			audit.setAuditQty(express.getValue());
		}

	}

	/**
	 * 设置清单定义
	 * 
	 * @param listing
	 */
	private void setListingDefCode(Listing listing) {
		String lstCode = listing.getCode();
		String saveLstDef = lstDefMap.get(lstCode);

		// A null cache entry means the code has not been queried; an empty string means it was
		// queried and not found. When found, the definition set is always the current lstDBDef.
		if (saveLstDef == null) {
			IListingService lstService = ServiceFactory.createService(IListingService.class);
			ListingDataModel model = lstService.queryListingDetail(lstDBDef, lstCode);
			if (model != null) {
				lstDefMap.put(lstCode, lstDBDef); // 将获取的清单对应的code对应的清单库保存
				listing.setListingDef(lstDBDef);
			} else {
				lstDefMap.put(lstCode, "");
			}
		} else if (!saveLstDef.isEmpty()) {
			// 空串表示清单库中无此编号
			listing.setListingDef(lstDBDef);
		}

	}

	/**
	 * 设置清单实例属性
	 * 
	 * @param reader
	 * @param tempList
	 * @return
	 */
	private double setListingField(HierarchicalStreamReader reader, Listing tempList) {
		// All reads here are attributes of the listing node, so this runs before unmarshal moves
		// down to any child.
		tempList.setName(this.getProc().readString(reader, "NAME"));
		tempList.setCalcUnit(this.getProc().readString(reader, "UNIT"));
		// 清单编号
		String code = this.getProc().readString(reader, "CODE");
		tempList.setCode(code);
		this.setListingDefCode(tempList);

		// 清单明细编号
		String subCode = this.getProc().readString(reader, "SHOWNO");
		tempList.setSubCode(subCode);
		// Registers the code and sub-code pair with the project's sub-code creator.
		this.getHolder().getProject().getListingSubCodeCreator().registerNumber(code, subCode);
		String createNo = this.getProc().readString(reader, "CREATENO");

		// The unique key is code followed directly by CREATENO; for example, "010101001" and "3"
		// give "0101010013".
		this.getHolder().addUniqListing(String.format("%s%s", code, createNo), tempList);

		// 清单特征
		// #LF为换行,需要添加到List 集合中,最后格式化成String时换行
		List<String> listFeature = new ArrayList<String>();
		String featureStrs = this.getProc().readString(reader, "CHARNAME");
		// "#CR" markers are removed before splitting; for example, "a#CRb#LFc" becomes "ab#LFc"
		// and then ["ab", "c"], while an empty string leaves the list empty.
		featureStrs = featureStrs.replace("#CR", "");
		if (featureStrs.indexOf(FEATURE_SPLIT_TOKEN) > -1) {
			// String.split drops trailing empty pieces, so "a#LF" yields only "a".
			String featureStrArray[] = featureStrs.split(FEATURE_SPLIT_TOKEN);
			for (String feature : featureStrArray) {
				listFeature.add(feature);
			}
		} else if (!StringUtil.isStringEmptyOrNull(featureStrs)) {
			listFeature.add(featureStrs);
		}
		this.getProc().setValue(tempList, "features", listFeature);
		// 计价方式/综合单价
		CalcType type = this.getCalcType(this.getProc().readString(reader, "CalcType"));
		this.getProc().setValue(tempList, "calcType", type);
		// This price is returned to unmarshal for its consulted-price fallback.
		double price = this.getProc().readDouble(reader, "PRICE");
		// 当且仅当"指定综合单价"时,使用节点PRICE.
		if (CalcType.CONSULTED_PRICE == type) {
			this.getProc().setValue(tempList, "price", price);
		}

		// 控制金额
		tempList.setCtrlPrice(this.getProc().readDouble(reader, "CTRLPRICE"));
		tempList.setCtrlTotal(this.getProc().readDouble(reader, "CTRLTOTAL"));
		// 是否主控项
		tempList.setMainCtrlItem(this.getProc().readBoolean(reader, "ISMAINITEM"));
		// 是否展开
		if (this.getProc().readBoolean(reader, "EXPANDED")) {
			tempList.expand(false);
		}
		// 是否选中
		tempList.setSelected(this.getProc().readBoolean(reader, "SELECTED"));
		// 总价
		tempList.setTotal(this.getProc().readDouble(reader, "TOTAL"));

		// 单价
		this.getProc().setValue(tempList, "price", this.getProc().readDouble(reader, "PRICE"));
		return price;
	}

	/**
	 * 获取计价方式
	 * 
	 * @param readString
	 * @return
	 */
	private CalcType getCalcType(String readString) {
		if (TOTAL_PRICE_TAG.equals(readString)) {
			return CalcType.TOTAL_PRICE;
		} else if (UNIT_PRICE_TAG.equals(readString)) {
			return CalcType.UNIT_PRICE;
		} else if (CONSULTED_PRICE_TAG.equals(readString)) {
			return CalcType.CONSULTED_PRICE;
		}
		return CalcType.TOTAL_PRICE;
	}

	/**
	 * 初始化特征map. 让清单的每个特征都找到对应的特征code, 否则特征数据将错乱
	 */
	private void initialFeatureMap() {
		IListingService listingService = ServiceFactory.createService(IListingService.class);
		// Each characteristic of the current library is keyed by its item number and name joined
		// by "|".
		List<ListCharacterDataModel> listCharList = listingService.getCharacterData(lstDBDef); // 根据当前的清单库获取字符特征
		Map<String, ListingFeature> featureMap = new HashMap<String, ListingFeature>();

		if (!CollectionUtil.isEmpty(listCharList)) {
			for (ListCharacterDataModel listCharDM : listCharList) {
				ListingFeature lf = new ListingFeature();
				lf.setCode(listCharDM.getCharacterDataModel().getCode());
				lf.setName(listCharDM.getCharacterDataModel().getName());
				String key = new StringBuilder(String.valueOf(listCharDM.getNo())).append("|")
						.append(listCharDM.getCharacterDataModel().getName()).toString();
				featureMap.put(key, lf);
			}
		}
		// When the service returns no data, the map stays empty, and findFeatureFromFeatureMap
		// then returns null at once.
		this.featureMap = featureMap;
	}

	public Map<String, ListingFeature> getFeatureMap() {
		return featureMap;
	}

	public void setFeatureMap(Map<String, ListingFeature> featureMap) {
		this.featureMap = featureMap;
	}

	@Override
	public boolean canConvert(Class type) {
		// Matches only the exact Listing class, not its subclasses.
		return Listing.class.equals(type);
	}

	/**
	 * 以核对信息"基准数据"处理方式.主要用于读取主要属性.
	 * 
	 * @param reader
	 * @param listingAudit
	 */
	private void readAsBeforeAudit(HierarchicalStreamReader reader, ListingAudit listingAudit) {
		// The ordinary price and total become the audit values and the audit is marked calculated;
		// readQTY later fills in the audit quantity.
		listingAudit.setAuditPrice(this.getProc().readDouble(reader, "PRICE"));
		listingAudit.setAuditTotal(this.getProc().readDouble(reader, "TOTAL"));
		listingAudit.setCalced(true);
	}
}
