/*
 * Base converter that supplies shared reading helpers for unit projects. Its own unmarshal returns
 * null, and most read methods are empty hooks for subclasses to fill. Fee items are read by
 * readDWGCF, which clears the first ZJHZ cost tab and refills it through readFYXM and setCostItem,
 * using nameCode to give each item a code. Material and equipment readers match each entry against
 * the existing materials: a match gets its quantity added in hasAdd, and a non-match goes to the
 * addMaterial hook. readZY must fill set before hasAdd runs, or no material is flagged as main.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLUnitProjectConverter extends XMLBaseConverter {

	/**
	 * Taken from the bid project controller once, at construction, so it is whatever project was
	 * current when this converter was created.
	 */
	protected Project 		project;

	/**
	 * Keys made by concatenating code, name, spec, unit and price. readZY adds them, and hasAdd
	 * looks them up to flag main materials.
	 */
	protected Set<String> set = new HashSet<String>();

	protected Set<String> jg = new HashSet<String>();

	/**
	 * Maps a fee item's XMMC text to its code for setCostItem. A name that is not in the map gives
	 * the item a null code.
	 */
	protected Map<String, String>	nameCode = new HashMap<String, String>();


	public XMLUnitProjectConverter(ConvertConfig config) {
		super(config);
		project = BidProjectHelper.bidprojectCtrl.getProject();
		// init is called from the constructor, so an override in a subclass runs before that
		// subclass's own field initializers.
		init();
	}

	/**
	 * Overrides can add entries or replace them, because putting an existing name again overwrites
	 * its code.
	 */
	protected void init() {
		nameCode.put("分部分项工程费", "FXHJ");
		nameCode.put("措施项目费", "CSHJ");
		nameCode.put("总价措施项目费", "ZJCSXMHJ");
		nameCode.put("安全文明施工费", "AQWMSGFHJ");
		nameCode.put("其他总价措施费", "QTCSFHJ");
		nameCode.put("单价措施项目费", "DJCSXMHJ");
		nameCode.put("其他项目费", "QTHJ");
		nameCode.put("暂列金额", "QTZLJEHJ");
		nameCode.put("专业工程暂估价", "QTZYGCZGJHJ");
		nameCode.put("总承包服务费", "QTZCBFWFHJ");
		nameCode.put("总造价", "ZJHZ");
		nameCode.put("工程排污费", "GCPWF");
		nameCode.put("劳保费用", "LBF");
		nameCode.put("农民工工伤保险费", "NMGSBX");
		nameCode.put("危险作业意外伤害保险费", "YWSHX");
		nameCode.put("税金", "SJ");

		nameCode.put("价格调节基金", "JGTJJJ");
		nameCode.put("墙改基金", "QGJJ");
		nameCode.put("扶散基金", "FSJJ");
		nameCode.put("劳保费(按企业核定类别计取)", "LBFHDKLB");
		nameCode.put("发包人发包专业工程", "FBZYGC");
		nameCode.put("甲供材料", "ZCBJGCL");
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		return UnitProject.class.equals(type);
	}

	protected void initRead(UnmarshallingContext context,
			UnitProject unitproject) {
	}

	/**
	 * A unit project without children is skipped. The first ZJHZ cost tab is cleared before it is
	 * refilled, so no earlier items stay in it; the reader's children are read only once.
	 */
	protected void readDWGCF(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject) {
		if (!unitproject.hasChildren()) {
			return;
		}
		for (BaseItem baseItem : unitproject.getChildren()) {
			if (baseItem instanceof SpecListing) {
				SpecListing spec = (SpecListing) baseItem;
				Object zjhz = spec.getObjectByName("ZJHZ");
				if (zjhz instanceof CostTab) {
					CostTab qtCostTab = (CostTab) zjhz;
					qtCostTab.clear();
					this.readFYXM(reader, qtCostTab);
					break;
				}
			}
		}
	}

	protected void readFBFX(
			HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject){

	}

	protected void readCSXM(
			HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject){

	}

	protected void readQTXM(HierarchicalStreamReader reader, UnitProject unitproject) {

	}

	/**
	 * Each FYXM child adds a level-1 item and then, while the reader is still inside that node,
	 * recurses into its children. Nested FYXM nodes also become level 1, and FYXMZC nodes become
	 * level 2. For example, an FYXM 措施项目费 holding an FYXMZC 安全文明施工费 yields two items, at levels 1
	 * and 2.
	 */
	protected void readFYXM(HierarchicalStreamReader reader, CostTab qtCostTab) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("FYXM".equals(nodeName)) {
				this.setCostItem(reader, qtCostTab, 1);
				// When the name contains 分部分项, the node's children are not read, and the moveUp
				// below skips past them.
				if (!readStrValue(reader,"XMMC").contains("分部分项")) {
					this.readFYXM(reader, qtCostTab);
				}
			}
			if ("FYXMZC".equals(nodeName)) {
				this.setCostItem(reader, qtCostTab, 2);
			}
			reader.moveUp();
		}
	}

	/**
	 * Code and name both come from the same XMLC value, and the new item is appended to the end of
	 * the tab. A rate of 0 becomes 100, so FL=0 gives a rate of 100 while FL=3.5 keeps 3.5.
	 */
	private void setCostItem(HierarchicalStreamReader reader,
			CostTab qtCostTab, int level) {
		FlatCalcCostItem calc = new FlatCalcCostItem();
		calc.setCode(nameCode.get(readStrValue(reader,"XMMC")));

		calc.setSno(readStrValue(reader, "XH"));
		calc.setName(readStrValue(reader,"XMMC"));
		double fl = readDecValue(reader, "FL");
		calc.setRate(fl == 0 ? 100 : fl);
		calc.setTotal(readDecValue(reader, "JE"));
		calc.setLevel(level);
		qtCostTab.add(calc);
	}

	protected void readFBFXForUnitCost(
			HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject){

	}

	protected void readCSXMForUnitCost(
			HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject){

	}

	protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject) {
	}

	protected void readZLJE(HierarchicalStreamReader reader, UnitProject unitproject) {

	}

	protected void readZCBF(HierarchicalStreamReader reader, UnitProject unitproject) {

	}

	protected void readZYGCZGJ(HierarchicalStreamReader reader, UnitProject unitproject) {

	}

	/**
	 * 根据名称查询费用项
	 *
	 * @param costTab
	 * @param name
	 * @return
	 */
	protected CalcCostItem getCalcCostItemByName(CostTab costTab,String name) {
		if (StringUtil.isStringEmptyOrNull(name)
				|| costTab == null
				|| !costTab.hasChildren()) {
			return null;
		}
		if (name == null
				|| costTab == null || !costTab.hasChildren()) {
			return null;
		}
		for (BaseItem baseItem : costTab.getChildren()) {
			if (baseItem instanceof CalcCostItem
					&& name.equals(((CalcCostItem) baseItem).getName())) {
				return (CalcCostItem) baseItem;
			}
		}
		return null;
	}

	/**
	 * An empty unit project gets a new spec listing named 零星分项, added through DocumentDirector.
	 * Otherwise, only the first child is checked: if it is not a SpecListing the method returns
	 * null, even when later children are.
	 */
	protected SpecListing getFirstSpecLisintg(UnitProject unitProject) {
		if (unitProject == null) {
			return null;
		}
		if (unitProject.subSize() == 0) {
			DocumentDirector dd = new DocumentDirector();
			return dd.addSpecListing(unitProject, "零星分项", -1);
		}
		if (unitProject.getItem(0) instanceof SpecListing) {
			return (SpecListing) unitProject.getItem(0);
		}
		return null;
	}

	/**
	 * Finds a child by its name, or else creates a new item, adds it to dayCost and names it. The
	 * name must be non-null, because equals is called on it.
	 */
	protected DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost, String name) {
		if (dayCost.hasChildren()) {
			for (BaseItem baseItem : dayCost.getChildren()) {
				if (baseItem instanceof DayWorkCostItem
						&& name.equals(((DayWorkCostItem) baseItem).getName())) {
					return (DayWorkCostItem) baseItem;
				}
			}
		}
		DayWorkCostItem dCostItem = new DayWorkCostItem();
		dayCost.add(dCostItem);
		dCostItem.setName(name);
		return dCostItem;
	}

	/**
	 * Builds an item that is not attached to any parent. ZDSL is parsed as a double, so "12.5"
	 * sets a quantity of 12.5, and text that does not parse leaves the quantity unset.
	 */
	protected DayWorkCostItem getDayWorkCostItem(HierarchicalStreamReader reader) {
		DayWorkCostItem daySubCostItem = new DayWorkCostItem();
		daySubCostItem.setCode(readStrValue(reader, "BH"));
		daySubCostItem.setName(readStrValue(reader, "XMMC"));
		daySubCostItem.setUnit(readStrValue(reader, "DW"));
		String sl = readStrValue(reader, "ZDSL");
		if (sl != null) {
			try {
				daySubCostItem.setQty(Double.valueOf(sl));
			} catch (NumberFormatException e) {
			}
		}
		daySubCostItem.setPrice(readDecValue(reader, "ZHDJ"));
		daySubCostItem.setTotal(readDecValue(reader, "HJ"));
		return daySubCostItem;
	}

	protected void readZYCLSB(HierarchicalStreamReader reader,
			UnmarshallingContext context, Map<String, List<Material>> map) {

	}

	protected void readGLJHZ(HierarchicalStreamReader reader,
			UnmarshallingContext context, Map<String, List<Material>> map,
			UnitProject unit) {

	}

	/**
	 * For every child named node, adds a key built from BH, MC, GG, DW and SQDJ. The double is
	 * turned into text by string concatenation, so a price of 3 contributes "3.0". hasAdd builds
	 * its keys the same way, so both formats must stay in step.
	 */
	protected void readZY(HierarchicalStreamReader reader, String node) {

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (node.equals(nodeName)) {
				String code = readStrValue(reader, "BH");
				String name = readStrValue(reader, "MC");
				String spec = readStrValue(reader, "GG");
				String unit = readStrValue(reader, "DW");
				double dj = readDecValue(reader, "SQDJ");
				set.add(code + name + spec + unit + dj);
			}
			reader.moveUp();
		}

	}

	/**
	 * Each SBXM entry becomes a UserEquipment, with its SL quantity recorded under the unit's ID
	 * path. It is also matched against materials by substring: an entry with BH "SB001-2" matches
	 * a material coded "SB001". A match adds quantity through hasAdd, and a non-match goes to
	 * addMaterial with the type "SB".
	 */
	protected void readEquip(HierarchicalStreamReader reader, EquipmentList equi,
			MaterialList materialList, Map<String, List<Material>> map, UnitProject unit) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("SBXM".equals(nodeName)) {
				String code = readStrValue(reader, "BH");
				UserEquipment userEqui = new UserEquipment();
				userEqui.setDeviceCode(code);
				userEqui.setName(readStrValue(reader, "MC"));
				userEqui.setSpec(readStrValue(reader, "GG"));
				userEqui.setUnit(readStrValue(reader, "DW"));
				userEqui.setPrice(readDecValue(reader, "DJ"));
				userEqui.getUsage().addQty(unit.getIDPath(), readDecValue(reader, "SL"));
				equi.addUserEquipment(unit, userEqui);
				Material sameMate = null;
				// The material list is fetched again for every entry, so later entries can match
				// materials that addMaterial added earlier in the same loop.
				List<Material> mates = materialList.getChildrenByClass(Material.class);
				for (Material mate : mates) {
					if (code.contains(mate.getCode())) {
						sameMate = mate;
						break;
					}
				}
				if (sameMate != null) {
					hasAdd(reader, sameMate, unit);
				} else {
					addMaterial(reader, "SB", materialList, map, unit);
				}
			}
			reader.moveUp();
		}
	}

	/**
	 * Works like readEquip but uses an exact five-field match from materialIsEquals, and passes
	 * the caller's type to addMaterial.
	 */
	protected void readMaterial(HierarchicalStreamReader reader, MaterialList materialList,
			Map<String, List<Material>> map, String node, String type, UnitProject unit) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (node.equals(nodeName)) {
				Material sameMate = null;
				List<Material> mates = materialList.getChildrenByClass(Material.class);
				for (Material mate : mates) {
					if (this.materialIsEquals(reader, mate)) {
						sameMate = mate;
						break;
					}
				}
				if (sameMate != null) {
					hasAdd(reader, sameMate, unit);
				} else {
					addMaterial(reader, type, materialList, map, unit);
				}
			}
			reader.moveUp();
		}
	}

	protected void addMaterial(HierarchicalStreamReader reader, String type,
			MaterialList materialList, Map<String, List<Material>> map, UnitProject unit) {

	}

	/**
	 * Flags the material as main only when its key was collected by readZY. The SL quantity is
	 * added under the unit's ID path whether or not the key was found.
	 */
	protected void hasAdd(HierarchicalStreamReader reader, Material mate, UnitProject unit) {
		if (set.contains(mate.getCode() + mate.getName()
				+ StringUtil.getStringWhetherNull(mate.getMspec())
				+ StringUtil.getStringWhetherNull(mate.getCalcUnit())
				+ mate.getbTMarketPrice())) {
			mate.setMainMate(true);
		}
		mate.addDirectQty(unit.getIDPath(), readDecValue(reader, "SL"));
	}

	/**
	 * All five fields must match: code, name, spec and unit through sameStr, and the reader's SQDJ
	 * price against the material's bTMarketPrice through sameDouble.
	 */
	public boolean materialIsEquals(HierarchicalStreamReader reader, Material mate) {
		String code = readStrValue(reader, "BH");
		String name = readStrValue(reader, "MC");
		String spec = readStrValue(reader, "GG");
		String calcUnit = readStrValue(reader, "DW");
		double dj = readDecValue(reader, "SQDJ");
		if (StringUtil.sameStr(code, mate.getCode())
				&& StringUtil.sameStr(name, mate.getName())
				&& StringUtil.sameStr(spec, mate.getMspec())
				&& StringUtil.sameStr(calcUnit, mate.getCalcUnit())
				&& NumberUtil.sameDouble(dj, mate.getbTMarketPrice())) {
			return true;
		}
		return false;
	}
}
