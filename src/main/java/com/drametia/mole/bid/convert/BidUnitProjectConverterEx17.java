/*
 * Reads one unit-project element from an XStream stream into the current project; marshal writes
 * nothing. unmarshal picks a specialty value from the config's queue of unit types, the rule
 * options and the quota's supported units. It adds the unit project and preloads that unit's
 * materials from the data context. It then sends each child element to a reader for listings, step
 * costs, other items, equipment or fee items. The queue and the three material lists are consumed
 * from the front on each call, so elements must arrive in the order those lists were built.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances carry state between unmarshal calls, namely zcbfxxCount and the consumed config and
 * context lists, so the same instance should read all unit projects of one import in order.
 */
public class BidUnitProjectConverterEx17 extends BidAbstractConverter implements Converter {

	/**
	 * Supplies the unit-type queue, the rule options, the FYXM code counter and the control-price
	 * switch.
	 */
	protected ConvertConfig config;
	/**
	 * May be null, in which case material preloading is skipped; otherwise it must hold one
	 * material-list entry per unit project read.
	 */
	private BidDataContext bidDataContext;
	public BidUnitProjectConverterEx17(ConvertConfig config,BidDataContext bidDataContext) {
		this.config = config;
		this.bidDataContext = bidDataContext;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected String[] getProperties() {
		return null;
	}

	protected double totalWithoutSBF = 0;
	protected int totalDec = -2;

	/**
	 * Conversion runs only in the reading direction; this method leaves the writer untouched.
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

		// An element with a missing or empty DWGCMC yields null before the unit-type queue is
		// touched, so the next element receives the queued type this one would have taken.
		String name = reader.getAttribute("DWGCMC");
		if (name == null || "".equals(name)) {
			return null;
		}

		String zylbValue = "";
		// The head entry is removed even when it is blank, so the n-th named unit project pairs
		// with the n-th configured type. Example: with types [X, ""], the first unit starts from X
		// and the second starts from blank.
		List<String> unitTypes = config.getUnitTypes();
		if (!CollectionUtil.isEmpty(unitTypes)) {
			String readUnitType = unitTypes.get(0);
			if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
				zylbValue = readUnitType;
			}
			unitTypes.remove(0);
		}
		// 如果导入的工程量类型无效或未指定，则尝试单位工程代号
		// 未指定的就以配置的为准，指定了就以指定的为准，指定了而且未找到就用土建
		zylbValue = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ZYLB", zylbValue);

		// A blank value left after the option lookup falls back to the default specialty.
		if (StringUtil.isStringEmptyOrNull(zylbValue)) {
			zylbValue = "土建";
		}

		Project project = BidProjectHelper.bidprojectCtrl.getProject();// 当前工程
		// A non-blank value is also replaced by the default when the project's quota lists no
		// units or does not list this value, so what reaches addUnitProject is either a listed
		// unit or the default.
		List<String> supportUnits = CostQuotaVerManager.getUnitProject(project.getCostQuotaName());
		if (CollectionUtil.isEmpty(supportUnits) || !supportUnits.contains(zylbValue)) {
			zylbValue = "土建";
		}

		UnitProject unitproject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);

		// 取出3个列表，先预先保存到物料表中。这样添加项目下的材料，不需要搜索
		preAddMate2MateList(unitproject);

		// If no unit project was created, none of the children are read and null is returned.
		if (unitproject != null) {
			String nodeName = "";
			// Must run before the child loop: it either publishes the spec listing for unit-cost
			// projects or resets the step index that readCSXM advances.
			initRead(context, unitproject);

			// Each branch is entered with moveDown and left with the matching moveUp, so every
			// reader must return the reader at the depth it was given. Unknown node names are
			// stepped over.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if ("FBFX".equals(nodeName)) {
					readFBFX(reader, context, unitproject);
				} else if ("CSXM".equals(nodeName)) {
					readCSXM(reader, context, unitproject);
				} else if ("QTXM".equals(nodeName)) {
					readQTXM(reader, unitproject);
				} else if ("YSJG".equals(nodeName)) {
					readEquipments(reader, context, unitproject);
				} else if ("DWGCF".equals(nodeName)) {
					readDWGCF(reader, context, unitproject);
				}

				reader.moveUp();
			}
		}

		return unitproject;
	}

	/**
	 * Takes the head entry of each of the three material lists and removes it. Codes in the second
	 * list mark party-A supply, and codes in the third mark main materials. The first list is then
	 * added to the project's material list in two passes.
	 */
	private void preAddMate2MateList(UnitProject unitproject) {
		if (bidDataContext == null)
			return;// 如果没有物料，直接跳过。
		List<List<Material>> gljMates = bidDataContext.getGljMates();
		List<List<Material>> jgMates = bidDataContext.getJgMates();
		List<List<Material>> zyMates = bidDataContext.getZyMates();

		// Assumes each list still has an entry for this unit project; get(0) on an empty list
		// throws.
		List<Material> lstGLJ = gljMates.get(0);
		List<Material> lstJG = jgMates.get(0);
		List<Material> lstZY = zyMates.get(0);

		// 删除当前指向，在下次调用中就指向下一个单位工程的材料了。
		gljMates.remove(0);
		jgMates.remove(0);
		zyMates.remove(0);

		Set<String> jgCodes = new HashSet<String>();
		Set<String> zyCodes = new HashSet<String>();

		if (!CollectionUtil.isEmpty(lstJG)) {
			for (Material mate : lstJG) {
				jgCodes.add(mate.getCode());
			}
		}

		if (!CollectionUtil.isEmpty(lstZY)) {
			for (Material mate : lstZY) {
				zyCodes.add(mate.getCode());
			}
		}

		Map<String, List<Material>> addMateMap = new HashMap<String, List<Material>>();// 记录本单位工程所有子目存在的物料，其他分部可直接使用添加好的物料
		// The map is registered before the root check, so later readers see this unit's map even
		// when it stays empty.
		bidDataContext.setCurReadMateMap(addMateMap);

		IBaseItem root = unitproject.getRoot();
		if (!(root instanceof Project))
			return;

		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();
		// 第一遍先跳过含子物料的材料，第二遍再添加这些材料
		List<Material> bcpMates = addMate(unitproject, lstGLJ, jgCodes, zyCodes, materialList, addMateMap, false);
		if (!CollectionUtil.isEmpty(bcpMates)) {
			addMate(unitproject, bcpMates, jgCodes, zyCodes, materialList, addMateMap, true);
		}
	}

	/**
	 * Returns the materials skipped in this pass. Each added material is appended to addMateMap
	 * under its full code, so a code that occurs twice maps to a two-element list.
	 */
	protected List<Material> addMate(UnitProject unitproject, List<Material> lstGLJ, Set<String> jgCodes,
			Set<String> zyCodes, MaterialList materialList, Map<String, List<Material>> addMateMap, boolean addBCP) {
		List<Material> bcpMates = new ArrayList<Material>();
		for (Material material : lstGLJ) {
			String code = material.getCode();

			// gCode is the lookup key for the handler. Text after the last underscore is dropped,
			// so "AB_01" becomes "AB". Without such an underscore, a code longer than 3 whose
			// length isOddNum accepts loses its last three characters. Other codes stay unchanged.
			String gCode = code;// 以下字段切需优化
			if (!StringUtil.isStringEmptyOrNull(code)) {
				int lastIndexOf = code.lastIndexOf("_");
				if (lastIndexOf > 0) {
					gCode = code.substring(0, lastIndexOf);
				} else if (NumberUtil.isOddNum(code.length()) && code.length() > 3) {
					gCode = code.substring(0, code.length() - 3);
				}
			}

			BidUnitPreAddMateHandler handler = new BidUnitPreAddMateHandler(gCode, null, unitproject, materialList);
			// In the second pass hasSubMate is not consulted, so every material passed in is
			// created.
			if (!addBCP && handler.hasSubMate(gCode)) {
				bcpMates.add(material);
				continue;
			}
			Material mate = handler.createMaterial();// 有可能是以前添加过的，以前的数量保存上，再叠加上本次的。

			// 基本信息可能改变。
			mate.setName(material.getName());
			mate.setMspec(material.getMspec());
			mate.setCalcUnit(material.getCalcUnit());

			// 基本信息在添加时就确定，除了单价以外，不再修改；因此以下3个参数从哪里读
			mate.setSource(material.getSource());
			mate.setZzsRate(material.getZzsRate());
			mate.setbTMarketPrice(material.getbTMarketPrice());
			// 实际应该由单价策略控制。各地不一样
			mate.setaTMarketPrice(material.getaTMarketPrice());
			// Seeds the market price from the before-tax price.
			mate.setMarketPrice(material.getbTMarketPrice());// 这个地方如果不设价，后续再设还是0.

			// The provider and main flags test the full code, not gCode, so the sets must hold
			// codes exactly as they appear in lstGLJ.
			mate.setMateProv(jgCodes.contains(code) ? MateProvider.PARTY_A : MateProvider.PARTY_B);
			mate.setMainMate(zyCodes.contains(code));
			// The control price copies the after-tax price for projects where is17JYJSCostQuota is
			// true, and the before-tax price otherwise.
			if (config.isImportCtrlPrice()) {

				Project project2 = BidProjectHelper.bidprojectCtrl.getProject();
				if (project2.is17JYJSCostQuota()) {
					mate.setFjCtrlPrice(mate.getaTMarketPrice());
				} else {
					mate.setFjCtrlPrice(mate.getbTMarketPrice());
				}

			}

			List<Material> mateList = addMateMap.get(code);
			if (mateList == null)
				mateList = new ArrayList<Material>();
			mateList.add(mate);

			addMateMap.put(code, mateList);
		}
		return bcpMates;

	}

	/**
	 * Looks for a CostTab named ZJHZ in each spec listing child and passes it to readFYXM.
	 */
	private void readDWGCF(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
		if (!unitproject.hasChildren())
			return;

		for (BaseItem baseItem : unitproject.getChildren()) {
			if (!(baseItem instanceof SpecListing))
				continue;
			SpecListing spec = (SpecListing) baseItem;
			IScript qt = spec.getObjectByName("ZJHZ");
			if (!(qt instanceof CostTab))
				continue;
			CostTab qtCostTab = (CostTab) qt;
			readFYXM(reader, qtCostTab);
		}
	}

	/**
	 * <FYXM XH="13" XMMC=" 零星工程费" DWJE="110" CC=""/>
	 * 
	 * @param reader
	 * @param qtCostTab
	 */
	private void readFYXM(HierarchicalStreamReader reader, CostTab qtCostTab) {
		// Flattens the FYXM tree into a single tab. An existing item with the same name is reused
		// as is, and new items get XMMC, XH and a code built from config.getFYXMCode.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String mc = reader.getAttribute("XMMC");

			if (mc.equals("分部分项工程费")) {// 跳过分部分项工程费
				// Skipping here also skips every element nested under the skipped one.
				reader.moveUp();
				continue;
			}
			
			CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
			if (calc == null) {
				calc = qtCostTab.createCalcCostItem();
				calc.setName(mc);
				// 排序号
				String xh = reader.getAttribute("XH");
				if (xh != null)
					calc.setSno(xh);
				calc.setCode("CODE" + config.getFYXMCode());
				qtCostTab.add(calc);
			}
			// 取子
			readFYXM(reader, qtCostTab);
			reader.moveUp();
		}
	}

	/**
	 * 设备清单
	 * 
	 * @param reader
	 * @param context
	 * @param unitProject
	 */
	private void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context,
			UnitProject unitProject) {
		// The equipment list belongs to the root Project; without one, nothing is read and the
		// caller's moveUp still balances the stream.
		IBaseItem root = unitProject.getRoot();
		if (!(root instanceof Project))
			return;

		Project project = (Project) root;

		// 找到第一个spec作为载体。spec必须存在，容纳设备实体。
		SpecListing specListing = getFirstSpecListing(unitProject);
		DocumentDirector director = new DocumentDirector();
		if (specListing == null) {
			specListing = director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
		}

		EquipmentList equipmentList = project.getEquipmentList();

		// Only SBXX elements directly inside SB elements are read; any other node at either level
		// is stepped over.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("SB".equalsIgnoreCase(getNodeName(reader))) {
				// 循环子一级 SBXX节点
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					if ("SBXX".equalsIgnoreCase(getNodeName(reader))) {
						readEquipment(reader, context, specListing, equipmentList);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
	}

	/**
	 * <SBXX BH="4444" MC="设备1" GG="规格" DW="单位" SL="1" SQDJ="50" ZZSL="0.13"
	 * SHDJ="50" JGLY="甲供"/>
	 * 
	 * @param reader
	 * @param context
	 * @param specListing
	 */
	private void readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing,
			EquipmentList equipmentList) {
		UserEquipment equipment = new UserEquipment();

		fillEquipment(reader, context, equipment, specListing);

		// An equipment entry with neither code nor name is not added to the list, even though
		// fillEquipment has already applied its quantity against the spec listing.
		if (!StringUtil.isStringEmptyOrNull(equipment.getDeviceCode())
				|| !StringUtil.isStringEmptyOrNull(equipment.getName())) {

			equipmentList.addUserEquipment(specListing, equipment);
		}
	}

	/**
	 * The quantity is applied last, through modifyQty against the spec listing, after the prices
	 * and tax rate are set.
	 */
	private void fillEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, UserEquipment equipment,
			SpecListing specListing) {
		String code = readStrValue(reader, "BH");
		String name = readStrValue(reader, "MC");
		String spec = readStrValue(reader, "GG");
		String unit = readStrValue(reader, "DW");
		double qty = readDecValue(reader, "SL");
		double bTPrice = readDecValue(reader, "SQDJ");
		double zzsRate = readDecValue(reader, "ZZSL");
		double aTPrice = readDecValue(reader, "SHDJ");
		String source = readStrValue(reader, "JGLY");

		equipment.setDeviceCode(code);
		equipment.setName(name);
		equipment.setSpec(spec);
		equipment.setUnit(unit);
		equipment.setBTMarketPrice(bTPrice);
		equipment.setATMarketPrice(aTPrice);
		equipment.setZZSRate(zzsRate);
		equipment.setSource(source);

		equipment.modifyQty(specListing, qty);
	}

	/**
	 * Returns null when the unit has no children or its first child is not a spec listing.
	 */
	private SpecListing getFirstSpecListing(UnitProject unitProject) {
		SpecListing specListing = null;

		if (unitProject.hasChildren()) {
			BaseItem item = unitProject.getItem(0);
			if (item instanceof SpecListing) {
				specListing = (SpecListing) item;
			}
		}
		return specListing;
	}

	/**
	 * Unit-cost projects publish their spec listing under SPECLISTING_PROJECT for nested
	 * converters. Other projects reset stepindex to 0, so step numbering restarts for each unit.
	 */
	private void initRead(UnmarshallingContext context, UnitProject unitproject) {
		if (CostItemUtil.isUnitCost(unitproject)) {
			context.put("SPECLISTING_PROJECT",
					BidProjectHelper.bidprojectCtrl.getSpecListing(unitproject));
		} else {
			BidProjectHelper.bidprojectCtrl.stepindex = 0;
		}
	}

	private void readFBFXForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context,
			UnitProject unitproject) {
		// 放入BUSINESS_TYPE
		context.put("BUSINESS_TYPE", "FX");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("FBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}

			reader.moveUp();
		}

	}

	/**
	 * convertAnother receives unitproject as the parent, and the target class picks the registered
	 * converter: GrpListing for ordinary projects, Caption for unit-cost projects.
	 */
	private void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
		if (!CostItemUtil.isUnitCost(unitproject)) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("FBGC".equals(nodeName)) {
					context.convertAnother(unitproject, GrpListing.class);
				}

				reader.moveUp();
			}
			return;
		}
		readFBFXForUnitCost(reader, context, unitproject);
	}

	private void readCSXMForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context,
			UnitProject unitproject) {
		// 放入BUSINESS_TYPE
		context.put("BUSINESS_TYPE", "CS");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("CSFBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}

			reader.moveUp();
		}

	}

	private void readCSXM(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
		if (!CostItemUtil.isUnitCost(unitproject)) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("CSFBGC".equals(nodeName)) {
					// The index is advanced after conversion, so the StepCost converter sees 0 for
					// the first CSFBGC, 1 for the second, and so on within this unit.
					context.convertAnother(unitproject, StepCost.class);
					BidProjectHelper.bidprojectCtrl.stepindex++;
				}

				reader.moveUp();
			}
			return;
		}
		readCSXMForUnitCost(reader, context, unitproject);
	}

	/**
	 * QTXM:其他项目节点 直接里面的读
	 * 
	 * @param reader
	 * @param unitproject
	 */
	private void readQTXM(HierarchicalStreamReader reader, UnitProject unitproject) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();

			if ("QTXMFHZ".equals(nodeName)) {
				// QTXMFHZ=子节点汇总（暂估价等）
				readQTFYTab(reader, unitproject);
			} else if ("ZLJE".equals(nodeName)) {
				// ZLJE=暂列金额
				readZLJE(reader, unitproject);
			} else if ("ZCBF".equals(nodeName)) {
				// ZCBF=总承包服务费
				readZCBF(reader, unitproject);
			} else if ("ZYZGJ".equals(nodeName)) {
				// ZYZGJ=专业工程暂估价
				readZYGCZGJ(reader, unitproject);
			}
			reader.moveUp();
		}
	}

	/**
	 * Works on the contractor-cost tab of the first spec listing, creating a spec listing if the
	 * unit has none. ZCBFLB elements with an empty XMMC are skipped along with their children.
	 */
	protected void readZCBF(HierarchicalStreamReader reader, UnitProject unitproject) {
		SpecListing spec = getFirstSpecLisintg(unitproject);
		if (spec == null)
			return;
		CostTab cCost = spec.getContractorCost();
		if (cCost == null)
			return;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (!"ZCBFLB".equals(nodeName)) {
				reader.moveUp();
				continue;
			}
			String cbname = reader.getAttribute("XMMC");
			if (!StringUtil.isStringEmptyOrNull(cbname)) {
				readZCBFLB(reader, cCost, cbname);
			}
			reader.moveUp();
		}
	}

	/**
	 * A new top-level item gets only XH, a ZCBFWF code and rate 100. An item already in the tab
	 * instead takes JSJC as its base expression and JE rounded to two decimals as its total. A
	 * non-numeric JE makes Double.valueOf throw.
	 */
	private void readZCBFLB(HierarchicalStreamReader reader, CostTab cCost, String cbname) {
		CalcCostItem cCostItem = getContractorCostItem(cCost, cbname, null, false);
		if (cCostItem == null) {
			cCostItem = new FlatCalcCostItem();
			cCostItem.setName(cbname);
			zcbfxxCount++;
			cCostItem.setCode("ZCBFWF"+zcbfxxCount);
			cCostItem.setSno(readStrValue(reader, "XH"));
			cCostItem.setRate(100);//默认费率为100%
			cCostItem.setDefaultRate(100);
			cCost.add(cCostItem);

		} else {// 已经添加过的，直接设置basExp,sum
			String jsjc = StringUtil.null2Str0(reader.getAttribute("JSJC"));
			cCostItem.setBaseExpression(jsjc);
			String je = StringUtil.null2Str0(reader.getAttribute("JE"));
			cCostItem.setTotal(FuncMath.roundFloatTo(Double.valueOf(je), 2)); // 只保留两位小数
			cCostItem.setRate(100);
			cCostItem.setDefaultRate(100);
		}

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("ZCBFXX".equals(nodeName)) {
				String xmname = reader.getAttribute("XMMC");
				if (!StringUtil.isStringEmptyOrNull(xmname)) {
					readZCBFXX(reader, cCost, cCostItem, xmname);
				}
			}
			reader.moveUp();
		}

	}

	/**
	 * Shared by both contractor levels and never reset, so codes run ZCBFWF1, ZCBFWF2 and so on
	 * across all unit projects read by this instance.
	 */
	private int zcbfxxCount;

	/**
	 * Finds or creates a second-level item under parent. A new item is added to parent's children
	 * and also inserted into the flat tab right after the parent's existing children.
	 */
	private void readZCBFXX(HierarchicalStreamReader reader, CostTab cCost, CalcCostItem parent, String cbname) {
		CalcCostItem cCostItem = getContractorCostItem(cCost, cbname, parent, true);
		if (cCostItem == null) {
			cCostItem = new FlatCalcCostItem();
			cCostItem.setName(cbname);
			((FlatCalcCostItem)cCostItem).setLevel(2);
			zcbfxxCount++;
			cCostItem.setCode("ZCBFWF"+zcbfxxCount);
			cCostItem.setSno(readStrValue(reader, "XH"));
			cCostItem.setRate(100);//默认费率为100%
			cCostItem.setDefaultRate(100);

			int index = cCost.indexOf(parent);
			// Example: parent at index 3 with two children gives 5, and the new item is inserted
			// at 6. The size is read before parent.add, so the new item is not counted.
			index = (index + (CollectionUtil.isEmpty(parent.getChildren()) ? 0 : parent.getChildren().size()));
			parent.add(cCostItem);
			cCost.insert(++index, cCostItem);
		}
		else{
			String jsjc = StringUtil.null2Str0(reader.getAttribute("JSJC"));
			cCostItem.setBaseExpression(jsjc);
			String je = StringUtil.null2Str0(reader.getAttribute("JE"));
			cCostItem.setTotal(FuncMath.roundFloatTo(Double.valueOf(je), 2)); // 只保留两位小数
			cCostItem.setRate(100);
			cCostItem.setDefaultRate(100);
		}

	}

	/**
	 * With isZCBFXX the search covers only parent's children, and each is cast to CalcCostItem
	 * without a check. Otherwise it covers the tab's direct children and skips other types. In
	 * both cases the first sameStr match is returned.
	 */
	private CalcCostItem getContractorCostItem(CostTab cCost, String name, CalcCostItem parent, boolean isZCBFXX) {
		if (isZCBFXX) {
			if (parent.hasChildren()) {
				for (BaseItem baseItem : parent.getChildren()) {
					CalcCostItem cCostItem = (CalcCostItem) baseItem;
					if (StringUtil.sameStr(name, cCostItem.getName())) {
						return cCostItem;
					}
				}

			}

			return null;

		} else {

			if (cCost.hasChildren()) {
				for (BaseItem baseItem : cCost.getChildren()) {
					if (!(baseItem instanceof CalcCostItem))
						continue;
					CalcCostItem cCostItem = (CalcCostItem) baseItem;
					if (StringUtil.sameStr(name, cCostItem.getName())) {
						return cCostItem;
					}
				}
			}

		}

		return null;
	}

	/**
	 * 取得日工费用
	 * 
	 * @param dayCost
	 * @param name
	 * @return
	 */
	protected DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name) {
		DayWorkCostItem dayCostItem;
		if (dayCost.hasChildren()) {
			for (BaseItem baseItem : dayCost.getChildren()) {
				if (!(baseItem instanceof DayWorkCostItem))
					continue;
				dayCostItem = (DayWorkCostItem) baseItem;
				if (name.equals(dayCostItem.getName())) {
					return dayCostItem;
				}
			}
		}
		dayCostItem = new DayWorkCostItem();
		dayCost.add(dayCostItem);
		dayCostItem.setName(name);

		return dayCostItem;
	}

	/**
	 * Maps the three category node names onto named subitems and returns without reading children
	 * for any other name. Every XM child becomes a new item, so reading the same data twice
	 * duplicates entries.
	 */
	protected void readDayWorkSubItem(HierarchicalStreamReader reader, DayWorkCost dayCost, String nodeName) {
		DayWorkCostItem dayCostItem = null;

		if ("JRGRG".equals(nodeName)) {
			dayCostItem = this.getDayWorkSubItem(dayCost, "人工");
		} else if ("JRGCL".equals(nodeName)) {
			dayCostItem = this.getDayWorkSubItem(dayCost, "材料");
		} else if ("JRGJX".equals(nodeName)) {
			dayCostItem = this.getDayWorkSubItem(dayCost, "施工机械");
		} else {
			return;
		}

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("XM".equals(nodeName)) {
				DayWorkCostItem daySubCostItem = this.getDayWorkCostItem(reader);
				dayCostItem.add(daySubCostItem);
			}
			reader.moveUp();
		}

	}

	protected DayWorkCostItem getDayWorkCostItem(HierarchicalStreamReader reader) {
		DayWorkCostItem daySubCostItem = new DayWorkCostItem();
		daySubCostItem.setCode(reader.getAttribute("BH"));
		daySubCostItem.setName(reader.getAttribute("XMMC"));
		daySubCostItem.setUnit(reader.getAttribute("DW"));

		// A ZDSL that does not parse leaves the quantity unset instead of failing the read.
		String sl = reader.getAttribute("ZDSL");
		if (sl != null) {
			try {
				daySubCostItem.setQty(Double.valueOf(sl));
			} catch (NumberFormatException e) {
			}
		}

		double price = readDecValue(reader, "ZHDJ");
		daySubCostItem.setPrice(price);
		// 合价不用设置了

		return daySubCostItem;
	}

	/**
	 * count is local, so codes restart at ZLJE1 for each call and advance only when an item is
	 * created; items matched by name keep their code. The remark, JE expression and rates are
	 * applied to both new and matched items.
	 */
	protected void readZLJE(HierarchicalStreamReader reader, UnitProject unitproject) {
		SpecListing spec = getFirstSpecLisintg(unitproject);
		if (spec == null)
			return;
		int count = 0;
		CostTab iCost = spec.getInterimCost();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (!"ZLJEZC".equals(nodeName)) {
				reader.moveUp();
				continue;
			}
			String mc = reader.getAttribute("XMMC");
			CalcCostItem iCostItem = getCalcCostItemByName(iCost, mc);
			if (iCostItem == null) {
				iCostItem = new FlatCalcCostItem();
				iCost.add(iCostItem);
				iCostItem.setSno(reader.getAttribute("XH"));
				iCostItem.setCode("ZLJE" + ++count);
				iCostItem.setName(mc);
			}
			iCostItem.setRemark(reader.getAttribute("BZ"));
			// 读Exp
			iCostItem.setBaseExpression(reader.getAttribute("JE"));
			// 默认费率100%
			iCostItem.setDefaultRate(100);
			iCostItem.setRate(100);
			reader.moveUp();
		}
	}

	/**
	 * Every ZYZGJZC creates a new item without name matching, numbered ZYGCZGJ1 upward per call.
	 * JE is stored both as the base expression and as the parsed total.
	 */
	protected void readZYGCZGJ(HierarchicalStreamReader reader, UnitProject unitproject) {
		SpecListing spec = getFirstSpecLisintg(unitproject);
		if (spec == null)
			return;
		int count = 0;
		CostTab iCost = spec.getZYGCZGCost();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("ZYZGJZC".equals(nodeName)) {
				FlatCalcCostItem iCostItem = new FlatCalcCostItem();
				iCostItem.setRate(100);
				iCost.add(iCostItem);
				count++;
				// <ZYZGJ>
				// <ZYZGJZC XH="1" XMMC="门窗工程" DWBH="" JE="12856435.03" BZ=""
				// JLDW="m2" >
				iCostItem.setSno(readStrValue(reader, "XH"));
				iCostItem.setCode("ZYGCZGJ" + count);
				iCostItem.setName(readStrValue(reader, "XMMC"));
				iCostItem.setUnits(readStrValue(reader, "JLDW"));
				iCostItem.setRemark(readStrValue(reader, "BZ"));
				iCostItem.setRate(100);
				iCostItem.setDefaultRate(100);
				// 读Exp
				String je = StringUtil.null2Str0(readStrValue(reader, "JE"));
				iCostItem.setBaseExpression(je);
				iCostItem.setTotal(Double.valueOf(je));
			}
			reader.moveUp();
		}
	}

	/**
	 * <QTXM>
	 * <QTTMFHZTY XH="1" XMMC="专业工程暂估价" DWBH="" JE="44794396.3 BZ="" />
	 * 
	 * @param reader
	 * @param unitproject
	 */
	protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject) {
		List<String> mcList = new ArrayList<String>();
		List<String> bzList = new ArrayList<String>();
		List<String> xhList = new ArrayList<String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			mcList.add(reader.getAttribute("XMMC"));
			bzList.add(reader.getAttribute("BZ"));
			xhList.add(reader.getAttribute("XH"));
			reader.moveUp();
		}
		if (mcList.isEmpty()) {
			return;
		}
		
		if (!unitproject.hasChildren())
			return;
		for (BaseItem baseItem : unitproject.getChildren()) {
			if (!(baseItem instanceof SpecListing))
				continue;
			SpecListing spec = (SpecListing) baseItem;
			IScript qt = spec.getObjectByName("QT");
			if (!(qt instanceof CostTab))
				continue;
			CostTab qtCostTab = (CostTab) qt;
			for (int i = 0; i < mcList.size(); i++) {
				String mc = mcList.get(i);
				
				// The rate is forced to 100 for the named item only when it already exists; new
				// items always get rate 100.
				CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
				if ("专业工程暂估价".equals(mc) && calc != null) {
					calc.setRate(100);
				}
				if (calc == null) {
					calc = qtCostTab.createCalcCostItem();
					calc.setName(mc);
					calc.setSno(xhList.get(i));
					calc.setRate(100);
					// The code uses the tab size before add, so a tab holding four items gives
					// CODE4.
					calc.setCode("CODE" + qtCostTab.subSize());
					qtCostTab.add(calc);
				}
				calc.setComment(bzList.get(i));
			}
		}
	}

	/**
	 * Returns null for a blank name, a null tab or a tab with no children; otherwise it returns
	 * the first CalcCostItem whose name matches under sameStr.
	 */
	protected CalcCostItem getCalcCostItemByName(CostTab costTab, String name) {
		if (StringUtil.isStringEmptyOrNull(name) || costTab == null || !costTab.hasChildren())
			return null;

		for (BaseItem baseItem : costTab.getChildren()) {
			if (!(baseItem instanceof CalcCostItem))
				continue;
			CalcCostItem calc = (CalcCostItem) baseItem;
			if (StringUtil.sameStr(name, calc.getName())) {
				return calc;
			}
		}
		return null;
	}

	/**
	 * 单位工程下的第一个专业项目。
	 * 
	 * @param unitProject
	 * @return
	 */
	protected SpecListing getFirstSpecLisintg(UnitProject unitProject) {
		if (unitProject == null)
			return null;
		if (unitProject.subSize() == 0) {
			DocumentDirector dd = new DocumentDirector();
			return dd.addSpecListing(unitProject, "零星分项", -1);
		}
		if (unitProject.getItem(0) instanceof SpecListing) {
			return (SpecListing) unitProject.getItem(0);
		}
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		return (UnitProject.class.equals(type));
	}

}
