/*
 * Reads tender and bid XML through an XStream HierarchicalStreamReader and writes it into a unit
 * project's cost tree: division listings and captions, equipment, project conditions, day-work
 * items, and several fee tabs. The readers walk the current node's children with paired
 * moveDown/moveUp calls, so the reader ends back on the parent node it started on. Listing nodes
 * go to XStream's converter through the UnmarshallingContext, and the owning item is put into the
 * context first. A static map is loaded once from a mapping file under the area workbench path,
 * and transformCode uses it for ten-character codes. handleCode turns codes into material numbers
 * through IMaterialService, and the audit helpers attach IAudit objects to cost items and copy
 * each item's original spec and codes into them.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.policy.FlatCostTabReOderSnoUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 招投标文件导入辅助工具包
 */
public class ZTBUtil {

	/**
	 * 标段项目头中的分部工程的节点
	 */
	private static final String SPEC_ENG = "specEng".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * XML格式名称
	 */
	private static final String NAME = "name".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * XML格式代码
	 */
	private static final String CODE = "code".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * XML格式条目
	 */
	private static final String ITEM = "item".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 工程条件
	 */
	private static final String CONDS_ITEM = "condsItem".toUpperCase(Locale.ENGLISH);
	/**
	 * XML格式值
	 */
	private static final String VALUE = "value".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 单位
	 */
	private static final String UNIT = "unit".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 内容
	 */
	private static final String CONTENT = "content".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 合计
	 */
	private static final String TOTAL = "total".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 合计
	 */
	private static final String SUMPRICE = "sumPrice".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
	/**
	 * 数量
	 */
	private static final String QUANTITY = "quantity".toUpperCase(Locale.ENGLISH); //$NON-NLS-1$

	/**E500规格到定额材料库的映射表*/
	private static final String FILE_NAME = "SystemData\\ImportEQD\\MaterialCode.ini";
	
	/**
	 * Shared by every instance. Only the static initializer fills it, through loadFrom, and only
	 * getTransformerCode reads it. Keys are the left side of each mapping line and values are the
	 * first comma-separated entry on the right.
	 */
	private static Map<String, String> codeMapping = new HashMap<String, String>(20 * 1024);
	
	static {
		// Runs once, when the class loads. If the mapping file is absent the map stays empty and
		// transformer codes pass through unchanged.
		initCodeMapping();
	}
	
	/**
	 * 构造函数
	 */
	public ZTBUtil() {
	}

	/**
	 * 初始化
	 * <p>函数说明
	 * 		初始化
	 */
	private static void initCodeMapping() {
		// FILE_NAME is resolved under the area workbench path. A missing file is not an error.
		File file = new File(SystemPathInfo.getAreaWorkBenchPath(), FILE_NAME);
		if(!file.exists()){
			return;
		}
		
		loadFrom(file.getPath());
	}
	
	/**
	 * 从指定文件加载规格与定额材料映射文件
	 * @param fileName 映射文件路径
	 * @return 规格与定额材料映射关系
	 */
	private static Map<String, String> loadFrom(String fileName){
		BufferedReader br = null;
		String temp = "";
		
		try {
			br = new BufferedReader(new FileReader(fileName));
			// Each line is split on '=' and its right side on ',', so "A=B,C" maps A to B. Any
			// exception, including one from a line without '=', ends the loop and prints a stack
			// trace; entries put before it stay in the map.
			while((temp = br.readLine()) != null){
				String[] split = temp.split("=");
				//只加载第一条定额数据
				codeMapping.put(split[0], split[1].split(",")[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			IOUtil.close(br);
		}
		// Returns the shared static map itself, so the result and codeMapping are the same object.
		return codeMapping;
	}
	
	/**
	 * 读取一个分项中的一部分，包括分项所在的子分部工程以及其下的子项
	 * @param reader 输入流
	 * @param context 内容对象
	 * @param unitProject 单位工程
	 * @param director 标段的导引器
	 * @param buss 分项所在子分部工程的名称
	 * @param specListing 从历史遗留下来的活动标段
	 * @return 活动标段
	 */
	public SpecListing readPartOfGroup(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, DocumentDirector director, String buss, SpecListing specListing) {
		//处理中间没有分部工程节点
		if (specListing == null) {
			// With no active listing, the SPECENG children are matched to the unit project's
			// listings by position, and the first listing becomes the active one. Otherwise each
			// SPECENG child becomes a caption under the named item of the given listing.
			specListing = readPartOfSpecListing(reader, context, unitProject, director, buss);
		} else {
			readPartOfCaption(reader, context, specListing, buss);
		}
		return specListing;
	}
	
	/**
	 * 读取设备
	 * @param reader 输入流
	 * @param context 上下文
	 * @param unitProject 单位工程
	 */
	public void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject){
		// When the root is not a Project the method returns without moving the reader, so the
		// equipment children stay unread.
		IBaseItem root = unitProject.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project)root;
		// Equipment is attached to the first listing of the unit project. A listing is created
		// lazily, at the first ITEM child and only when none exists, so a node with no items
		// creates nothing.
		SpecListing specListing = getFirstSpecListing(unitProject);
		EquipmentList equipmentList = project.getEquipmentList();
		DocumentDirector director = new DocumentDirector();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (ITEM.equalsIgnoreCase(reader.getNodeName())) {
				UserEquipment equipment = new UserEquipment();
				if (specListing == null) {
					specListing = director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
				}
				// The equipment is added to the list before its fields are read, so
				// readEquipment's modifyQty call works on an equipment already held under this
				// listing.
				equipmentList.addUserEquipment(specListing, equipment);
				readEquipment(reader, context, equipment, specListing);
			}
			reader.moveUp();
		}
	}

	/**
	 * 读取单独的设备，将数据适配到规定的设备上
	 * @param reader 输入流
	 * @param context 上下文
	 * @param equipment 设备
	 * @param specListing 标段
	 */
	private void readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, UserEquipment equipment, SpecListing specListing){
		// Child names are compared ignoring case, and unknown children are skipped. QUANTITY,
		// LOWESTPRICE and UNITPRICE are applied only when NumberUtil.isDouble accepts the text, so
		// a blank or malformed value leaves that field untouched.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			String value = getNodeValue(reader);
			if("EQUIPMENTID".equalsIgnoreCase(nodeName)){//表示编号
				equipment.setDeviceCode(value);
			}else if("EQUIPMENTNAME".equalsIgnoreCase(nodeName)){//表示名称
				equipment.setName(value);
			}else if("SPEC".equalsIgnoreCase(nodeName)){//表示规格型号
				equipment.setSpec(value);
			}else if("UNIT".equalsIgnoreCase(nodeName)){//表示单位
				equipment.setUnit(value);
			}else if("QUANTITY".equalsIgnoreCase(nodeName)){//表示数量
				if(NumberUtil.isDouble(value)){
					double qty = Double.valueOf(value);
					equipment.modifyQty(specListing, qty);
				}
			}else if("LOWESTPRICE".equalsIgnoreCase(nodeName)){//拦标价
				if(NumberUtil.isDouble(value)){
					double ctrlPrice = Double.valueOf(value);
					equipment.setCtrlPrice(ctrlPrice);
				}
			}else if("EQUIPPRV".equalsIgnoreCase(nodeName)){//设备所属省份
				// The province short name is resolved against the project parameters. The cast
				// assumes the listing's root is a Project.
				Project project = (Project) specListing.getRoot();
				IProjectParam projectParam = project.getProjectParam();
				MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
				equipment.setProvider(provider);
			}else if("UNITPRICE".equalsIgnoreCase(nodeName) && NumberUtil.isDouble(value)){//设备单价
				equipment.setPrice(Double.valueOf(value));
			}
			reader.moveUp();
		}
	}
	
	/**
	 * 读取一个分部信息中的部分信息，一个SPECENG分部工程下的子节点,
	 * @param reader 输入流
	 * @param context 内容对象
	 * @param unitProject 单位工程
	 * @param director 标段导引器
	 * @param name 分项所在子分部工程名称
	 * @return 活动的分部工程
	 */
	private SpecListing readPartOfSpecListing(
			HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject, DocumentDirector director, String name){
		// nodeNumber counts only SPECENG children, starting at 1, so the Nth SPECENG node maps to
		// the unit project's child at index N-1. For example, a project with one listing and two
		// SPECENG nodes reuses item 0 and creates a second listing.
		int nodeNumber = 0;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
				nodeNumber++;
				SpecListing specListing = null;
				specListing = addSpecListing(reader, unitProject, director, nodeNumber);
				
				// SUMMARY becomes the listing's total before its listings are read.
				double total = TbUtil.readDouble(reader, "SUMMARY");
				specListing.setTotal(total);
				if (specListing != null) {
					// Listings go under the item this listing finds by the caller's name. If no
					// item has that name, the cast yields null and readListings returns without
					// reading.
					readListings(reader, context, BaseItem.class.cast(specListing.getObjectByName(name)));
				}
			}
			reader.moveUp();
		}
		
		// Returns item 0 however many SPECENG nodes were read. The cast assumes item 0 is a
		// SpecListing.
		return (SpecListing) unitProject.getItem(0);
	}
	
	/**
	 * 读取一个分项中的一部分，包括分项所在的子分部工程以及其下的子项
	 * @param reader 输入流
	 * @param context 内容对象
	 * @param specListing 标段
	 * @param buss 分项所在子分部工程名称
	 */
	public void readPartOfCaption(
			HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, String buss){
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (SPEC_ENG.equals(reader.getNodeName().toUpperCase())) {
				// Both lookups use the same name. A caption is appended under the named cost item,
				// and then this SPECENG node's listings are read into that same item.
				addCaption(reader, CostItem.class.cast(specListing.getObjectByName(buss)));
				readListings(reader, context, BaseItem.class.cast(specListing.getObjectByName(buss)));
			}
			reader.moveUp();
		}
		
	}
	
	/**
	 * 若存在子分部工程，则标段中添加一个子分部工程对象，并同步建立其对应的BaseItem对象，
	 * 其下的分项工程数据将会添加在BaseItem中，BaseItem为子分部工程对象
	 * @param reader 输入流
	 * @param costItem 子分部工程所属的费用项
	 */
	private void addCaption(HierarchicalStreamReader reader, CostItem costItem){
		// When the named item is missing no caption is added. readPartOfCaption still calls
		// readListings, which also returns on null.
		if (costItem == null) {
			return;
		}
		Caption caption = new Caption();
		// The caption's level is 0, and its name, code and SUMMARY total all come from the current
		// SPECENG node.
		caption.setLevel(0);
		caption.setName(ConvertUtil.readString(reader, NAME));
		caption.setCode(ConvertUtil.readString(reader, CODE));
		double total = TbUtil.readDouble(reader, "SUMMARY");
		caption.setTotal(total);
		costItem.add(caption);
	}
	
	/**
	 * 获取列表文件夹列表项文件夹，即SpecListing对象，若不存在该文件夹，
	 * 则根据名字建立新的列表文件夹
	 * @param reader 输入流
	 * @param unitProject 单位工程
	 * @param director 标段导引器
	 * @param nodeNumber 第几个分部节点
	 * @return 活动的分部工程
	 */
	private SpecListing addSpecListing(HierarchicalStreamReader reader, UnitProject unitProject,DocumentDirector director, int nodeNumber){
		SpecListing spec = null;
		// While subSize() is at least nodeNumber, the existing child at nodeNumber - 1 is reused.
		// Otherwise a new listing named from the node is appended, with -1 passed as the index.
		// For example, subSize 2 and nodeNumber 3 give a new listing.
		if (unitProject.subSize() < nodeNumber) {
			spec = director.addSpecListing(unitProject, ConvertUtil.readString(reader, NAME), -1);
			return spec;
		}
		spec = (SpecListing) unitProject.getItem(nodeNumber - 1);
		
		return spec;
	}
	
	/**
	 * 读取列表项
	 * @param reader 输入流
	 * @param context 内容对象
	 * @param parent 列表项文件夹(BaseItem对象)
	 */
	@SuppressWarnings("unchecked")
	private void readListings(HierarchicalStreamReader reader, UnmarshallingContext context, BaseItem parent) {
		if(parent == null){
			return;
		}
		(context).put("listingowner", parent);
		String nodeName = ITEM;
		
		Project project = (Project)parent.getRoot();
		IProjectParam param = project.getProjectParam();
		
		// The parent's root must be a Project. When GD_MATE_PROVIDER is set, listings are read
		// from LIST children instead of ITEM children, and node names are upper-cased before the
		// comparison.
		boolean gdProvider = param.getBoolParam("GD_MATE_PROVIDER");
		//根据工程参数决定清单所在的节点名
		if (gdProvider) {
			nodeName = "LIST";
		}
				
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (nodeName.equals(reader.getNodeName().toUpperCase())) {
				// Each matching node is unmarshalled as a Listing, with parent passed as the
				// target object.
				context.convertAnother(parent, Listing.class);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * 这里读取的是工程条件的数据
	 * @param reader 输入流
	 * @param context 内容对象
	 * @param unitProject 单位 工程
	 */
	public void readConds(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject) {
		// Each condition is looked up first in the unit project's set and, only when not found
		// there, in the project-wide set. A name found in neither set is dropped.
		CondSet cs = unitProject.getCondSet();
		Project project = (Project) unitProject.getRoot();
		CondSet allcs = project.getCondSet();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (CONDS_ITEM.equals(reader.getNodeName().toUpperCase())) {
				String name = ConvertUtil.readString(reader, NAME);
				boolean flag = setCond(cs, name, reader);
				if (!flag) {
					setCond(allcs, name, reader);
				}
			}
			reader.moveUp();
		}
	}
	
	/**
	 * 读取计日工中的数据
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param dayWorkCost 计日工
	 */
	public void readJRG(HierarchicalStreamReader reader, DayWorkCost dayWorkCost){
		// A null day-work cost leaves all children unread.
		if (dayWorkCost == null) {
			return;
		}
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Each child is a day-work group named by NAME. Unnamed groups are skipped, and moveUp
			// still runs so the reader stays balanced.
			String name = ConvertUtil.readString(reader, NAME);
			if (StringUtil.isStringEmptyOrNull(name)) {
				reader.moveUp();
				continue;
			}
			// getDayWorkSubItem finds the group by exact name or creates it. Sub items read here
			// are appended to whatever the group already holds, because nothing is cleared.
			DayWorkCostItem dayCostItem = getDayWorkSubItem(dayWorkCost, name);
			if (dayCostItem == null) {
				reader.moveUp();
				continue;
			}
			// Every grandchild becomes a new sub item with SNO as its code. Sub items are not
			// deduplicated.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				DayWorkCostItem daySubCostItem = new DayWorkCostItem();
				daySubCostItem.setCode(ConvertUtil.readString(reader, "SNO"));
				daySubCostItem.setName(ConvertUtil.readString(reader, NAME));
				daySubCostItem.setUnit(ConvertUtil.readString(reader, UNIT));
				String qty = ConvertUtil.readString(reader, QUANTITY);
				// A missing or non-numeric QUANTITY is taken as zero.
				daySubCostItem.setQty(NumberUtil.isDouble(qty) ? new BigDecimal(qty).doubleValue() : 0);
				dayCostItem.add(daySubCostItem);
				reader.moveUp();
			}
			reader.moveUp();
		}
	}
	
	/**
	 * 读取总承包服务费
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param cCost 总承包服务费
	 * @param isTB 是否是投标
	 */
	public void readZCBFWF(HierarchicalStreamReader reader, CostTab cCost, boolean isTB){
		if(cCost == null){
			return;
		}
		// The tab is emptied once, here. The recursive read then rebuilds it, so name matches in
		// getContractorCostItem find only items added during this read.
		cCost.clear();
		readZCBFWF(reader, cCost, isTB, 1, "ZCBFWF");
	}
	
	/**
	 * 读取总承包服务费
	 * <p>函数说明
	 * 		这个函数主要是针对招投标用的
	 * @param reader 输入流
	 * @param cCost 总承包服务费
	 * @param isTB 是否是投标
	 * @param level 上级的级别
	 * @param code 当前总承包服务费的编码
	 */
	private void readZCBFWF(HierarchicalStreamReader reader, CostTab cCost, boolean isTB, int level, String code){
		// Each child is an item at the given level. The recursive call walks that child's own
		// children one level deeper, with the code prefix extended by this sno. For example, root
		// "ZCBFWF" with sno "1" and then a child with sno "2" gives codes "ZCBFWF1" and
		// "ZCBFWF12".
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = ConvertUtil.readString(reader, NAME);
			String serviceDetail = ConvertUtil.readString(reader, "SERVICES");
			String sno = ConvertUtil.readString(reader, "SNO");
			// Items are matched by name across the whole tab, not just within the parent. Two
			// nodes with the same name share one item, and the later node's level, content and
			// price overwrite the earlier ones.
			FlatCalcCostItem cCostItem = getContractorCostItem(cCost, name, sno);
			cCostItem.setLevel(level);
			// Code and sno are set only when the item has no code yet, so a reused item keeps its
			// first code.
			if (StringUtil.isStringEmptyOrNull(cCostItem.getCode())) {
				cCostItem.setSno(sno);
				cCostItem.setCode(new StringBuilder(code).append(sno).toString());
			}
			cCostItem.setWorkContent(serviceDetail);
			String priceName = "PRICE";
			
			// Bid files carry UNITPRICE and other files carry PRICE. Either way, the raw text
			// becomes the base expression.
			if (isTB) {
				priceName = "unitPrice".toUpperCase(Locale.ENGLISH);
			}
			String price = StringUtil.null2String0(ConvertUtil.readString(reader, priceName));
			cCostItem.setBaseExpression(price);
			cCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			if(isTB){
				String rate = StringUtil.null2String0(ConvertUtil.readString(reader, "RATE"));
				// RATE is a fraction scaled to a percent, so "0.05" becomes 5.0; a non-numeric
				// rate makes BigDecimal throw NumberFormatException. The base value and the total
				// fall back to 0 when their text is not numeric.
				cCostItem.setRate(new BigDecimal(rate).multiply(new BigDecimal("100")).doubleValue());
				cCostItem.getBase().setValue(NumberUtil.isDouble(price) ? Double.valueOf(price) : 0);
				String total = StringUtil.null2String0(ConvertUtil.readString(reader, SUMPRICE));
				cCostItem.setTotal(NumberUtil.isDouble(total) ? Double.valueOf(total) : 0);
			}
			readZCBFWF(reader, cCost, isTB, level + 1, new StringBuilder(code).append(sno).toString());
			reader.moveUp();
		}
	}
	
	/**
	 * 获取总承包服务费子项，按名称查找，若没有则新增
	 * <p>函数说明
	 * 
	 * @param cCost 总承包服务费
	 * @param name 名称
	 * @param sno 序号
	 * @return 总承包服务费子项
	 */
	private FlatCalcCostItem getContractorCostItem(CostTab cCost, String name, String sno){
		// Only FlatCalcCostItem children are compared, using StringUtil.sameStr on the name. When
		// none matches, a new item carrying just the name is appended to the tab.
		if(cCost.hasChildren()){
			for (BaseItem baseItem : cCost.getChildren()) {
				if(baseItem instanceof FlatCalcCostItem){
					FlatCalcCostItem cCostItem = (FlatCalcCostItem) baseItem;
					if (StringUtil.sameStr(name, cCostItem.getName())) {
						return cCostItem;
					}
				}
			}
		}
		FlatCalcCostItem cCostItem = new FlatCalcCostItem();
		cCostItem.setName(name);
		cCost.add(cCostItem);
		
		return cCostItem;
	}
	
	/**
	 * 获取计日工层下，对应名字的子项，若没有则新增
	 * <p>函数说明
	 * 
	 * @param dayCost 计日工
	 * @param name 名字
	 * @return 计日工子项
	 */
	public DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name){
		// Matching uses name.equals, so name must not be null. A new item is added to dayCost
		// before its name is set.
		if (dayCost.hasChildren()) {
			for (Object baseItem : dayCost.getChildren()) {
				if(baseItem instanceof DayWorkCostItem){
					if(name.equals(((DayWorkCostItem)baseItem).getName())){
						return (DayWorkCostItem) baseItem;
					}
				}
			}
		}

		DayWorkCostItem dCostItem = new DayWorkCostItem();
		dayCost.add(dCostItem);
		dCostItem.setName(name);
		return dCostItem;
	}
	
	/**
	 * 将读取的值设置到条件集中对应名称的条件上，地市和区县不处理
	 * @param cs 条件集
	 * @param name 条件名称
	 * @param reader 输入流
	 * @return 是否成功分配条件
	 */
	private boolean setCond(CondSet cs, String name, HierarchicalStreamReader reader) {
		boolean result = false;
		// The two area names are always skipped, so readConds never assigns them to either set.
		if ("地市".equals(name) || "区县".equals(name)) {
			return result;
		}
		// A negative index means the name is absent. Only then is false returned, which lets the
		// caller try the next set.
		int index = cs.indexOfName(name);
		if (index >= 0) {
			cs.getCond(index).setValue(ConvertUtil.readString(reader, VALUE));
			result = true;
		}

		return result;
	}
	
	/**
	 * 获取第一个分部工程，如果没有则返回null
	 * @param unitProject 单位工程
	 * @return 标段
	 */
	public SpecListing getFirstSpecListing(UnitProject unitProject){
		SpecListing specListing = null;
		// Only item 0 is examined. If it is not a SpecListing, null is returned even when a later
		// child is one.
		if(unitProject.hasChildren()){
			BaseItem item = unitProject.getItem(0);
			if(item instanceof SpecListing){
				specListing = (SpecListing) item;
			}
		}
		return specListing;
	}
	
	/**
	 * 返回节点的值
	 * <p>函数说明
	 * 		返回节点的值
	 * @param reader 输入流
	 * @return 节点的值
	 */
	public String getNodeValue(HierarchicalStreamReader reader){
		String value = reader.getValue();
		return StringUtil.getStringWhetherNull(value);
	}
	
	/**
	 * 代码有些是有后缀的，比如"M""R"，在此处都要给过滤掉
	 * <p>函数说明
	 * 
	 * @param value 代码
	 * @param needCutSuff 是否需要截取后缀
	 * @param isFJ 是否是分建分装
	 * @return 转换后的代码
	 */
	public String transformCode(String value, boolean needCutSuff, boolean isFJ){
		// With isFJ the last three characters are always dropped, so value must have at least
		// three characters. Without isFJ, everything from the last underscore on is cut, so
		// "AB_C_D" becomes "AB_C".
		if (needCutSuff) {
			if (isFJ) {
				//如果是分建分装，则后面要+"R"(厂家提供)，"M"（招标人供货），后面添加了3个字符
				
				value = value.substring(0, value.length() - 3);
			}else{
				//直接查找最后一个下划线，然后将后边的内容截取掉
				if (value.indexOf("_") > -1) {
					value = value.substring(0, value.lastIndexOf("_"));
				}
			}
		}
		
		// A trailing M or E, optionally followed by three digits, is removed, and the returned
		// value is upper-cased. temp also drops a trailing R or T (optionally with three digits)
		// and a leading F, and is used only for the length test; the lookup uses value. For
		// "F1234567890R", value stays "F1234567890R" and temp becomes "1234567890", so the key
		// looked up is "F1234567890R".
		value = value.toUpperCase().replaceAll("(M|E)(\\d{3})?$", "");
		String temp = value.toUpperCase().replaceAll("(R|T)(\\d{3})?$", "");
		temp = temp.toUpperCase().replaceAll("^F", "");
		if (temp.length()== 10) {
			//是变压器类的
			return getTransformerCode(value);
		}
		
		return value;
	}
	
	/**
	 * 根据代码查询材料，查不到则按序号新生成一个料号
	 * <p>函数说明
	 * 
	 * @param dest 材料目标
	 * @param value 代码
	 * @param index 当前序号
	 * @return 料号及下一个序号
	 */
	public Tuple<String, Integer> handleCode(MateDest dest, String value, int index){
		// The service is obtained from ServiceFactory on each call. When materials are found, the
		// first one's number is returned and index is unchanged. Otherwise a code is built from
		// "ZBZY", the index left-filled with '0' to four characters, and the value, and index + 1
		// is returned. For example, index 7 and value "X" give "ZBZY0007X" and 8.
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		List<MaterialDataModel> list = materialService.queryMaterialsByMateCode(value, dest);
		if (CollectionUtil.isEmpty(list)) {
			//新生成一个料号
			String shortCode = "ZBZY";
			String count = StringUtil.fillLeftString(String.valueOf(index), '0', 4); 
			return Tuple.of(new StringBuilder(shortCode).append(count).append(value).toString(), index+1);
		}
		
		return Tuple.of(list.get(0).getNumber(), index);
	}
	
	/**
	 * E500变压器类的转换，要从E500直接取定额料的代码
	 * <p>函数说明
	 * 
	 * @param code 代码
	 * @return 转换后的代码
	 */
	private String getTransformerCode(String code){
		// A missing or empty mapping falls back to the given code.
		String transformCode = codeMapping.get(code);
		if (StringUtil.isStringEmptyOrNull(transformCode)) {
			//如果规格映射表没有对应的，则还用原来的，若有则替换
			return code;
		}
		return transformCode;
	}
	
	/**
	 * 读取费用数据
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param unitProject 单位工程
	 * @param code 费用的类型
	 * @return CostTab 费用页签
	 */
	public CostTab readCostTab(HierarchicalStreamReader reader, UnitProject unitProject, String code){
		// The tab is found by code in the first listing only, either directly or as the CostTab of
		// a StepCost. Any missing step returns null before reading, which leaves the reader's
		// children unread.
		SpecListing specListing = getFirstSpecListing(unitProject);
		if(specListing == null){
			return null;
		}
		IScript object = specListing.getObjectByName(code);
		if (object == null) {
			return null;
		}
		CostTab tab = null;
		if (object instanceof StepCost) {
			StepCost cost = (StepCost)object;
			tab = cost.getCostTab();
		}else {
			tab = (CostTab)object;
		}
		if (tab == null) {
			return null;
		}
		// Existing items are cleared, so the tab holds only this node's items. reOrderTab runs
		// once, after all items are added.
		tab.clear();
		
		Double total = TbUtil.readDouble(reader, "SUMMARY");
		tab.setTotal(total);
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			if(StringUtil.sameStr(ITEM, nodeName)){
				// An ITEM with attributes is read by readItems. One without attributes is read by
				// readCalItems, which walks its child elements.
				int attrCount = reader.getAttributeCount();
				if (attrCount>0) {
					readItems(reader, tab);
				}else {
					readCalItems(reader, tab);
				}
			}
			reader.moveUp();
		}
		FlatCostTabReOderSnoUtil.reOrderTab(tab);
		return tab;
	}
	
	/**
	 * 读取项
	 * 
	 * @param reader 输入流
	 * @param tab 费用页签
	 */
	private void readItems(HierarchicalStreamReader reader, CostTab tab) {
		String value;
		FlatCalcCostItem flatCalItem = new FlatCalcCostItem();
		tab.add(flatCalItem);
		
		value = ConvertUtil.readString(reader, "COSTID");
		flatCalItem.setCode(value);
		value = ConvertUtil.readString(reader, "COSTNAME");
		flatCalItem.setName(value);
		value = ConvertUtil.readString(reader, "RATE");
		// RATE is a fraction multiplied by 100, so "0.03" gives 3.0, and the result serves as both
		// rate and default rate. RATE, VAL and BASE pass through null2String0 and then
		// Double.valueOf, so non-numeric text throws NumberFormatException.
		Double rate = Double.valueOf(StringUtil.null2String0(value)) * 100;
		flatCalItem.setRate(rate);
		flatCalItem.setDefaultRate(rate);
		value = ConvertUtil.readString(reader, "VAL");
		flatCalItem.setTotal(Double.valueOf(StringUtil.null2String0(value)));
		
		value = ConvertUtil.readString(reader, "BASEEXPR");
		flatCalItem.setBaseExpression(value);
		
		value = ConvertUtil.readString(reader, "BASE");
		flatCalItem.getBase().setValue(Double.valueOf(StringUtil.null2String0(value)));
		// LEVEL is applied only when the text is numeric; otherwise the item keeps its default
		// level.
		String strLevel = ConvertUtil.readString(reader, "LEVEL");
		if (NumberUtil.isDouble(strLevel)) {
			flatCalItem.setLevel(Integer.valueOf(strLevel));
		}
	}

	/**
	 * 读取计算式子项
	 * 
	 * @param reader 输入流
	 * @param tab 费用页签
	 */
	private void readCalItems(HierarchicalStreamReader reader, CostTab tab) {
		String value;
		FlatCalcCostItem flatCalItem = new FlatCalcCostItem();
		tab.add(flatCalItem);
		// sno is the tab's child count after the add, so it also counts items from readItems. With
		// an empty tab, the first item gets "1".
		flatCalItem.setSno(String.valueOf(tab.subSize()));
		// Unlike readItems, there is no LEVEL here, and unrecognised children are ignored. The
		// rate is scaled by 100 in the same way.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String node = TbUtil.getCurrentNodeName(reader);
			value = StringUtil.getStringWhetherNull(reader.getValue());
			if (StringUtil.sameStr("COSTID", node)) {
				flatCalItem.setCode(value);
			}else if (StringUtil.sameStr("COSTNAME", node)) {
				flatCalItem.setName(value);
			}else if (StringUtil.sameStr("RATE", node)) {
				Double rate = Double.valueOf(StringUtil.null2String0(value)) * 100;
				flatCalItem.setRate(rate);
				flatCalItem.setDefaultRate(rate);
			}else if (StringUtil.sameStr("VAL", node)) {
				flatCalItem.setTotal(Double.valueOf(StringUtil.null2String0(value)));
			}else if (StringUtil.sameStr("BASEEXPR", node)) {
				flatCalItem.setBaseExpression(value);
			}else if (StringUtil.sameStr("BASE", node)) {
				flatCalItem.getBase().setValue(Double.valueOf(StringUtil.null2String0(value)));
			}
			reader.moveUp();
		}
	}
	
	/**
	 * 将珠海格式中的公式，转化为本软件类型的公式
	 * <p>函数说明
	 * 
	 * @param expr 公式信息
	 * @return 去掉方括号后的公式
	 */
	public String transExpression(String expr){
		// Only square brackets are removed, so "[A]+[B]*2" becomes "A+B*2".
		return expr.replaceAll("\\[", "").replaceAll("\\]", "");
	}

	/**
	 * 将接口数据作为类型，并保存到IAudit中去
	 * <p>函数说明
	 * 
	 * @param costItem 费用项
	 * @param setChildren 是否处理子项
	 * @param assignAuditData 是否分配审核数据
	 */
	public void setTbAuditData(CostItem costItem, boolean setChildren, boolean assignAuditData){
		if (costItem == null) {
			return;
		}
		// When the item has no audit, one is created from the item's class. If the manager cannot
		// create one, nothing is set and the children are not visited.
		IAudit audit = costItem.getAudit();
		if (audit == null) {
			//如果一开始没有建立相应的对象，则赋进去
			audit = CostAuditManager.getInstance().createAudit(costItem.getClass());
			if (audit == null) {
				return;
			}
		}
		costItem.setAudit(audit);
		if (assignAuditData) {
			audit.assignAuditData(costItem);
		}

		// The casts assume the manager returned a QuotaAudit for a Quota and a ListingAudit for a
		// Listing. The original spec and codes are copied after assignAuditData.
		if (costItem instanceof Quota) {
			Quota quota = (Quota)costItem;
			QuotaAudit quotaAudit = (QuotaAudit)audit;
			quotaAudit.setOrigSpec(quota.getQuotaDef());
			quotaAudit.setOrigCode(quota.getCode());
		}else if (costItem instanceof Listing) {
			Listing listing = (Listing)costItem;
			ListingAudit lstAudit = (ListingAudit)audit;
			lstAudit.setOrigSpec(listing.getListingDef());
			lstAudit.setOrigCode(listing.getCode());
			lstAudit.setOrigSubCode(listing.getSubCode());
		}
		//不抽取子项
		if (!setChildren) {
			return;
		}
		List<BaseItem> items = costItem.getChildren();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for (BaseItem item : items) {
			if (item instanceof CostItem) {
				// Children recurse through the two-argument overload, which always passes true for
				// assignAuditData, so only the top item honours a caller's false.
				setTbAuditData((CostItem)item, setChildren);
			}
		}
	}
	
	/**
	 * 将接口数据作为类型，并保存到IAudit中去
	 * <p>函数说明
	 * 
	 * @param costItem 费用项
	 * @param setChildren 是否处理子项
	 */
	public void setTbAuditData(CostItem costItem, boolean setChildren){
		setTbAuditData(costItem, setChildren, true);
	}
	
	/**
	 * 获取对应的数据审核对象
	 * <p>函数说明
	 * 
	 * @param costItem 费用项
	 * @return 审核对象
	 */
	public IAudit getAudit(CostItem costItem){
		if (costItem == null) {
			return null;
		}
		IAudit audit = costItem.getAudit();
		// Unlike setTbAuditData, the created audit is stored even when it is null, and no audit
		// data is assigned; only the original spec and codes are refreshed.
		if (audit == null) {
			//如果一开始没有建立相应的对象，则赋进去
			audit = CostAuditManager.getInstance().createAudit(costItem.getClass());
			costItem.setAudit(audit);
		}
		if (costItem instanceof Quota) {
			Quota quota = (Quota)costItem;
			QuotaAudit quotaAudit = (QuotaAudit)audit;
			quotaAudit.setOrigSpec(quota.getQuotaDef());
			quotaAudit.setOrigCode(quota.getCode());
		}else if (costItem instanceof Listing) {
			Listing listing = (Listing)costItem;
			ListingAudit lstAudit = (ListingAudit)audit;
			lstAudit.setOrigSpec(listing.getListingDef());
			lstAudit.setOrigCode(listing.getCode());
			lstAudit.setOrigSubCode(listing.getSubCode());
		}
		
		return audit;
	}
	
	/**
	 * 读取费用页签中计算项的审核数据
	 * <p>函数说明
	 * 
	 * @param costTab 费用页签
	 */
	@SuppressWarnings("unused")
	public void readCostTabAudit2ValueSet(CostTab costTab){
		if (costTab == null) {
			return;
		}
		List<BaseItem> items = costTab.getChildren();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		costTab.getAudit().getValueSet();
		for (BaseItem item : items) {
			if (item instanceof CalcCostItem) {
				CalcCostItem calItem = (CalcCostItem)item;
				NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit)calItem.getAudit();
			}
		}
	}
	
	/**
	 * 读取子目录的成套设备费
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param costItem 费用
	 * @param isTB 是否是投标
	 */
	public void readZLJE(HierarchicalStreamReader reader, CostTab costItem, boolean isTB){
		if(costItem == null){
			return;
		}
		// Cleared once, here; the recursive read rebuilds the whole tab.
		costItem.clear();
		readZLJE(reader, costItem, isTB, 1, "ZLJE");
	}
	
	/**
	 * 读取子目录的成套设备费
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param costItem 费用
	 * @param isTB 是否是投标
	 * @param level 层次
	 * @param code 代码
	 */
	private void readZLJE(HierarchicalStreamReader reader, CostTab costItem, boolean isTB, int level, String code){
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Unlike readZCBFWF, every node creates a new item, so nodes with the same name stay
			// separate items. Codes concatenate snos down the tree, so "ZLJE" + "1" + "3" gives
			// "ZLJE13".
			FlatCalcCostItem iCostItem = new FlatCalcCostItem();
			costItem.add(iCostItem);
			
			String sno = ConvertUtil.readString(reader, "SNO");
			//设置层次
			iCostItem.setLevel(level);
			iCostItem.setSno(sno);
			iCostItem.setCode(new StringBuilder(code).append(sno).toString());
			
			iCostItem.setName(ConvertUtil.readString(reader, NAME));
			iCostItem.setUnits(ConvertUtil.readString(reader, UNIT));
			iCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			// Bid files carry SUMPRICE and other files carry TOTAL. The text becomes both base
			// expression and base value, the total is copied from the base, and the rate is fixed
			// at 100. For example, "1500.5" gives a base and total of 1500.5; non-numeric text
			// makes BigDecimal throw NumberFormatException.
			String name = "total".toUpperCase(Locale.ENGLISH);
			if (isTB) {
				name = "sumPrice".toUpperCase(Locale.ENGLISH);
			}
			String total = StringUtil.null2String0(ConvertUtil.readString(reader, name));
			iCostItem.setBaseExpression(total);
			iCostItem.getBase().setValue(new BigDecimal(total).doubleValue());
			iCostItem.setTotal(iCostItem.getBaseValue());
			iCostItem.setRate(100);
					
			readZLJE(reader, costItem, isTB, level + 1, new StringBuilder(code).append(sno).toString());
			reader.moveUp();
		}
	}
	
	/**
	 * 读取承包人照管、供热金
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param costItem 费用
	 * @param isTB 是否是投标
	 */
	public void readZYGCZGJ(HierarchicalStreamReader reader, CostTab costItem, boolean isTB){
		if(costItem == null){
			return;
		}
		// Unlike readZLJE and readZCBFWF, the tab is not cleared first, so items are appended to
		// whatever it already holds.
		readZYGCZGJ(reader, costItem, isTB, 1);
	}
	
	/**
	 * 读取承包人照管、供热金
	 * <p>函数说明
	 * 
	 * @param reader 输入流
	 * @param costItem 费用
	 * @param isTB 是否是投标
	 * @param level 层次
	 */
	private void readZYGCZGJ(HierarchicalStreamReader reader, CostTab costItem, boolean isTB, int level){
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			FlatCalcCostItem iCostItem = new FlatCalcCostItem();
			costItem.add(iCostItem);
			
			String sno = ConvertUtil.readString(reader, "SNO");
			//设置层次
			iCostItem.setLevel(level);
			iCostItem.setSno(sno);
			// The code is "ZYGCZGJ" plus this node's sno only, without any parent snos, so a
			// nested item with sno 1 gets the same code as a top-level item with sno 1. CONTENT
			// fills the work content.
			iCostItem.setCode(new StringBuilder("ZYGCZGJ").append(sno).toString());
			
			iCostItem.setName(ConvertUtil.readString(reader, NAME));
			iCostItem.setUnits(ConvertUtil.readString(reader, UNIT));
			iCostItem.setWorkContent(ConvertUtil.readString(reader, CONTENT));
			iCostItem.setRemark(ConvertUtil.readString(reader, "REMARK"));
			String name = "total".toUpperCase(Locale.ENGLISH);
			if (isTB) {
				name = "sumPrice".toUpperCase(Locale.ENGLISH);
			}
			// Same field choice as readZLJE, except the total is parsed again from the text
			// instead of copied from the base.
			String total = StringUtil.null2String0(ConvertUtil.readString(reader, name));
			iCostItem.setBaseExpression(total);
			iCostItem.getBase().setValue(new BigDecimal(total).doubleValue());
			iCostItem.setTotal(new BigDecimal(total).doubleValue());
			iCostItem.setRate(100);
					
			readZYGCZGJ(reader, costItem, isTB, level + 1);
			reader.moveUp();
		}
	}
}
