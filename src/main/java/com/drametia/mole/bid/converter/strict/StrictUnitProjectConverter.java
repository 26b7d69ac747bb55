/*
 * Builds a UnitProject from one unit-project element of an XML bid document, read through XStream.
 * unmarshal reads the header attributes and creates the project through the shared bidprojectCtrl.
 * It then passes each child element to an importer, and most importers attach cost tabs or items
 * to the first spec listing. Materials read under YSJG are gathered into a map keyed by their full
 * code and linked into contents only after all children are read. A fixed post-processing sequence
 * then builds tabs, clears extra spec listings, fills value sets and recalculates surveys.
 */
package com.drametia.mole.bid.converter.strict;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.converter.BidUnitProjectConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StrictUnitProjectConverter extends BidUnitProjectConverter {

	/**
	 * Element names under YSJG that are read as material groups; importMaterials appends "XM" to
	 * each one to get its item element name, e.g. "CL" gives "CLXM".
	 */
	private Set<String> mateNodes;
	/**
	 * Reflective handles, prepared once in the constructor and written through setValueByReflect:
	 * RCJ type and market price on Material, base and price on RGPriceDiffSumItem.
	 */
	private Field rcjTypeField;
	private Field marketPriceField;
	private Field rgjcBaseField;
	private Field rgjcPriceField;
	/**
	 * Maps a material group prefix to the RCJ type given to newly created materials, e.g. "CL"
	 * gives "C", while "SB" stays "SB".
	 */
	private Map<String, String> typeMapping;

	public StrictUnitProjectConverter(ConvertConfig config) {
		super(config);
		this.mateNodes = new HashSet<>();
		mateNodes.add("RG");
		mateNodes.add("CL");
		mateNodes.add("JX");
		mateNodes.add("SB");
		
		this.typeMapping = new HashMap<>();
		this.typeMapping.put("RG", "R");
		this.typeMapping.put("CL", "C");
		this.typeMapping.put("JX", "J");
		this.typeMapping.put("SB", "SB");
		
		rcjTypeField = prepareField(Material.class,"RCJType");
		marketPriceField = prepareField(Material.class,"marketPrice");
		rgjcBaseField = prepareField(RGPriceDiffSumItem.class,"base");
		rgjcPriceField = prepareField(RGPriceDiffSumItem.class,"price");
	}

	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		 // An element without a DWGCMC name produces null, so no project is built for it.
		 String name = reader.getAttribute("DWGCMC");
		 if (StringUtil.isStringEmptyOrNull(name)) return null;
		
		 // The raw ZYLB attribute is translated through the G2P_ZYLB rule option, and the result
		 // serves both as the project type and as the 单位工程类别 condition.
		 String zylbValue = BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),"G2P_ZYLB", reader.getAttribute("ZYLB"));
		 UnitProject unitProject = BidProjectHelper.bidprojectCtrl.addUnitProject(name , zylbValue);
		 if(unitProject == null){
			 return null;
		 }
		 CondSet cs = new CondSet("","");
		 cs.addCond("单位工程类别", zylbValue, zylbValue);
		 unitProject.setCondSet(cs);
		// JE is the unit total; it later becomes the ZJHZ tab total and the "ALL" result value.
		double total = readDecValue(reader, "JE");
		unitProject.setTotal(total);
		
		unitProject.expand(false);
		// AQWMF and GF are read now but applied only after the child loop, because the GF tab they
		// fill is created while the GF child element is read.
		double aqwmf = readDecValue(reader, "AQWMF");
		double gf = readDecValue(reader, "GF");
		readMonFiles(reader ,unitProject);
		// Keyed by the full BH code and shared by all four material groups, so a code repeated
		// across groups keeps the material read last.
		Map<String, Material> mateMapping = new HashMap<>(640);
		// The controller is shared, so the step counter must restart for each unit project before
		// any CSFXGC element is converted.
		BidProjectHelper.bidprojectCtrl.stepindex = 0;//初始化index为0
		// Stays null when no DWGCF child exists; setZJHZCostTab then substitutes an empty ZJHZ
		// tab.
		FlatCostTab tab = null;
		// Each branch must leave the reader at the child's depth, so the moveUp at the end of the
		// loop pairs with this moveDown.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if ("DWGCF".equals(nodeName)) {
				tab = importZJHJ(reader, context, unitProject);
			} else if ("FBFX".equals(nodeName)) {
				importGrpListing(reader, context, unitProject);
			} else if ("CSXM".equals(nodeName)) {
				importStepCost(reader, context, unitProject);
			} else if ("QTXM".equals(nodeName)) {
				importOther(reader, unitProject);
			} else if ("GF".equals(nodeName)) {
				importGF(unitProject, reader);
			} else if ("RGFJC".equals(nodeName)) {
				importRGJC(unitProject, reader);
			}else if ("YSJG".equals(nodeName)) {
				// Group elements not listed in mateNodes are skipped, but the reader still moves
				// up out of them.
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					String markName = getNodeName(reader);
					if (mateNodes.contains(markName)) {
						importMaterials(reader, unitProject.getIDPath(), markName,mateMapping);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}

		setZJHZCostTab(unitProject,tab);

		// Linking waits until every child has been read, because contents come from FBFX and CSXM
		// while the materials come from YSJG, and these may arrive in any order.
		linkMaterials(unitProject,mateMapping);
		//清除分部分项费用
		clearSpecCostTab(unitProject);
		sumChildrenValueSet(unitProject);
		// Must follow clearSpecCostTab, which gives spec listings after the first an empty GF tab;
		// only the first spec listing's GF tab is filled here.
		fillGFCostTab(unitProject,gf);
		fillValueSet(unitProject,aqwmf,gf);
		fillQTFYCostTab(unitProject,tab);
		// The 合计 survey items are removed before calcSurvey recalculates each spec listing's
		// survey.
		clearSpecListingSurvey(unitProject);
		//重新计算统计表
		calcSurvey(unitProject);
		return unitProject;
	}

	/**
	 * The unit project's "ALL" value is set before its survey is recalculated, whereas each spec
	 * listing's "ALL" value is set only after its own survey.
	 */
	private void calcSurvey(UnitProject unitProject) {
		unitProject.getResultValueSet().setValue("ALL", unitProject.getTotal());
		StrictImportUtil.removeSurveyItem(unitProject);
		unitProject.getSurvey().calcSurvey();
		if(unitProject.hasChildren()){
			List<BaseItem> items = unitProject.getChildren();
			for(BaseItem child : items){
				if(child instanceof SpecListing){
					SpecListing specListing =(SpecListing)child;
					StrictImportUtil.removeSurveyItem(specListing);
					specListing.getSurvey().calcSurvey();
					specListing.getResultValueSet().setValue("ALL", specListing.getTotal());
				}
			}
		}
		
	}

	/**
	 * JGXXSY holds a comma-separated code list, and any code containing "JXTB" in any case goes to
	 * the jxtb list; e.g. "A01,jxtb02" gives mons [A01] and jxtbs [jxtb02]. An empty attribute
	 * leaves both lists unset.
	 */
	private void readMonFiles(HierarchicalStreamReader reader,UnitProject unitProject) {
		String mon = readStrValue(reader, "JGXXSY");
		if(StringUtil.isStringEmptyOrNull(mon))return;
		String[] codes = mon.split(",");
		List<String> mons = new ArrayList<String>();
		List<String> jxtbs = new ArrayList<String>();
		for(String code : codes){
				if(code.toUpperCase().indexOf("JXTB") >= 0){
					jxtbs.add(code);
				}else{
					mons.add(code);
				}
		}
		unitProject.setMonList(mons);
		unitProject.setJxtbList(jxtbs);
	}

	/**
	 * Takes the total of the first FlatCalcCostItem named 其他项目费 in the ZJHZ tab, or 0 if none
	 * exists. It then appends a 合计 line coded QTFY to the QT tab that readQTFYTab created, and
	 * sets that tab's total.
	 */
	private void fillQTFYCostTab(UnitProject unitProject, FlatCostTab tab) {		
		SpecListing specListing = getFirstSpecLisintg(unitProject);
		if(specListing == null || tab == null)return;
		CostTab costTab = specListing.getCostTabByCode("QT");
		if(costTab == null)return;
		double total = 0d;
		for(BaseItem child : tab.getChildren()){
			if(!(child instanceof FlatCalcCostItem)) continue;
			FlatCalcCostItem item = (FlatCalcCostItem)child;
			if("其他项目费".equals(item.getName())){
				total = item.getTotal();
				break;
			}
		}
		createHJItem(costTab, "QTFY", total);
		costTab.setTotal(total);
	}

	private void fillValueSet(UnitProject unitProject, double aqwmf, double gf) {
		ValueSet vs = unitProject.getResultValueSet();
		vs.setValue("WMSGFHJ", aqwmf);
		vs.setValue("AQWMF", aqwmf);
		vs.setValue("GF", gf);
		vs.setValue("GFHJ", gf);
	}

	/**
	 * Appends a 合计 line coded GF and overwrites the tab total with the GF header attribute,
	 * replacing the JE total that importGF stored.
	 */
	private void fillGFCostTab(UnitProject unitProject, double gf) {
		SpecListing specListing = getFirstSpecLisintg(unitProject);
		if(specListing == null)return;
		CostTab costTab = specListing.getCostTabByCode("GF");
		if(costTab == null)return;
		createHJItem(costTab, "GF", gf);
		costTab.setTotal(gf);
	}
	
	/**
	 * The base expression is built from the formatted decimal text of total and given total as its
	 * value; the rate is 100 and the total is also set directly on the item.
	 */
	private void createHJItem(CostTab costTab, String code, double total) {
		FlatCalcCostItem fcci = new FlatCalcCostItem();
		fcci.setName("合计");
		fcci.setCode(code);
		Expression expression = StrictImportUtil.createExpression(StringUtil.formatDecimalByDef(total));	
		StrictImportUtil.setExpValue(expression,total);
		fcci.setBaseExpression(expression);
		fcci.setRate(100.0);
		fcci.setDefaultRate(100.0);
		fcci.setTotal(total);
		costTab.add(fcci);
	}
	
	/**
	 * Without a DWGCF element an empty ZJHZ tab is used. Its total is always replaced by the unit
	 * total, and the tab is discarded if no spec listing exists.
	 */
	private void setZJHZCostTab(UnitProject unitProject, FlatCostTab tab) {
		if(tab == null){
			tab = new FlatCostTab();
			tab.setName("");
			tab.setCode("ZJHZ");
		}
		SpecListing spec = getFirstSpecLisintg(unitProject);
		if(spec != null){
			tab.setTotal(unitProject.getTotal());
			addCostTabToSpecListing(tab, spec);
		}
	}
	
	/**
	 * The tab is both listed on the spec listing and given it as owner, so the two stay linked in
	 * both directions.
	 */
	private void addCostTabToSpecListing(FlatCostTab tab, SpecListing spec) {
		spec.getCostTabList().add(tab);
		tab.setOwner(spec);
	}
	
	
	/**
	 * Flattens DWGCF into one tab in document order: each child becomes a level-one item, and its
	 * own children become level-two items. Deeper elements are passed over by moveUp. The item
	 * named 分部分项工程费 keeps no children, since the reader moves up before reading them. Item codes
	 * are guessed from the G2P_UnitProjectZJHZCostTab option.
	 */
	private FlatCostTab importZJHJ(HierarchicalStreamReader reader, UnmarshallingContext context,UnitProject unitproject) {
		Option option = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_UnitProjectZJHZCostTab");
		FlatCostTab costTab = new FlatCostTab();
		costTab.setName("");
		costTab.setCode("ZJHZ");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			FlatCalcCostItem lv1 = StrictImportUtil.createItem(reader, "JSBF");
			guessItemCode(lv1, option);
			costTab.add(lv1);
			if ("分部分项工程费".equals(lv1.getName())) {
				reader.moveUp();
				continue;
			}
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				FlatCalcCostItem lv2 = StrictImportUtil.createItem(reader, "JSBF");
				guessItemCode(lv2, option);
				// A level-two item's level is one more than its parent's, whatever level
				// createItem assigned to the parent.
				lv2.setLevel(lv1.getLevel() + 1);
				costTab.add(lv2);
				reader.moveUp();
			}
			reader.moveUp();
			
		}
		return costTab;
	}

	/**
	 * Only the first spec listing keeps the imported unit-level tabs and costs. Each later spec
	 * listing gets empty ZJHZ, QT and GF tabs, has its ZLJE, JRG, ZCBFWF and RGFJC cost items
	 * cleared, and has its labour price-difference sum cleared. With zero or one spec listing
	 * nothing changes.
	 */
	private void clearSpecCostTab(UnitProject unitProject) {
		if(unitProject.hasChildren()){
			String[] costTabCodes = {"ZJHZ","QT","GF"};
			String[] otherCostCodes = {"ZLJE","JRG","ZCBFWF","RGFJC"};
			List<SpecListing> specs = TypeCastUtil.filterAndCastToType(unitProject.getChildren(), SpecListing.class);
			if(specs == null || specs.size() <= 1)return;
			for(int i=1; i < specs.size() ;i++){
				SpecListing specListing = specs.get(i);
				List<CostTab> list = specListing.getCostTabList();
				for(String code : costTabCodes){
					FlatCostTab tab = new FlatCostTab();
					tab.setName("");
					tab.setCode(code);
					tab.setOwner(specListing);
					list.add(tab);
				}
				for(String code : otherCostCodes){
					IScript tab = specListing.getObjectByName(code);
					if(tab instanceof CostItem){
						((CostItem)tab).clear();
					}
				}
				RGPriceDiffSum sum = specListing.getRGPriceDiffSum();
				if(sum != null){
					sum.clear();
				}
			}
		}
	}
	
	private void clearSpecListingSurvey(UnitProject unitProject) {		
		if(!unitProject.hasChildren()) return;
		List<SpecListing> items = TypeCastUtil.filterAndCastToType(unitProject.getChildren(), SpecListing.class);
		for(SpecListing item : items){
			Survey survey = item.getSurvey();
			SurveyItem si = survey.getItemByName("合计");
			if(si != null){
				survey.getSurveyItems().remove(si.getItemIndex());
			}
		}
		
	}

	/**
	 * Every Content whose display code was read from YSJG is switched to the imported material,
	 * which takes over the old material's supply type and main-material flag. The map is emptied
	 * afterwards.
	 */
	private void linkMaterials(UnitProject unitProject,
			Map<String, Material> mateMapping) {
		if(mateMapping == null || mateMapping.isEmpty())return;
		Class[] types = new Class[1];
		types[0] = Content.class;
		
		List<BaseItem> list = unitProject.getChildItemByClass(types, types);
		for(BaseItem item : list){
			if(item instanceof Content){
				Content content = (Content)item;
				String dispcode = content.getDispCode();
				if(mateMapping.containsKey(dispcode)){
					Material oldMate = content.getMaterial();
					Material newMate = mateMapping.get(dispcode);
					newMate.setMateProv(oldMate.getMateProv());
					newMate.setMainMate(oldMate.isMainMate());
					content.setMaterial(newMate);
					// A material shared by several contents gets its child contents built only
					// once, since after the first rebuild it already has children, as long as at
					// least one child matched.
					if(!newMate.hasChildren() && oldMate.hasChildren()){
						List<BaseItem> children = oldMate.getChildren();
						replaceBCPContents(children,newMate,mateMapping);
					}
					// This runs after replaceBCPContents, so the blank RCJ type that method writes
					// is overwritten by the old material's type.
					setValueByReflect(rcjTypeField, newMate, oldMate.getRCJType());
				}
			}
		}
		mateMapping.clear();
	}

	/**
	 * Rebuilds the parent's child contents from the old children whose display codes were
	 * imported. Each keeps the calculated quantity expression, the overall quantity and the total,
	 * and points at the imported material; unmatched children are dropped.
	 */
	private void replaceBCPContents(List<BaseItem> children, Material parent,
			Map<String, Material> mateMapping) {
		setValueByReflect(rcjTypeField, parent, "");
		for(BaseItem child : children){
			if(child instanceof Content){
				Content oldc = (Content)child;
				String dispcode = oldc.getDispCode();
				if(mateMapping.containsKey(dispcode)){
					Content newc = new Content();
					newc.setQtyExpr(oldc.getCalcQtyExp());
					newc.setAllQty(oldc.getCalcAllQty());					
					newc.setTotal(oldc.getTotal());
					newc.setMaterial(mateMapping.get(dispcode));
					parent.add(newc);
				}
			}
		}
	}

	/**
	 * Creates the QT tab on the first spec listing with one item per QTFYZC element. Each item
	 * takes its amount from JE and its unit from JLDW, has a rate of 100, and gets a code made by
	 * PinyinHelper.strToAlpha from its name.
	 */
	@Override
	protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject) {
		SpecListing spec = getFirstSpecLisintg(unitproject);
		if(spec == null)return;
		FlatCostTab costTab = new FlatCostTab();
		costTab.setCode("QT");
		costTab.setName("");
		addCostTabToSpecListing(costTab, spec);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if ("QTFYZC".equals(nodeName)) {
				FlatCalcCostItem fcci = StrictImportUtil.createItem(reader, "JE");
				fcci.setUnits(readStrValue(reader, "JLDW"));
				fcci.setCode(PinyinHelper.strToAlpha(fcci.getName()));
				fcci.setRate(100.0);
				fcci.setDefaultRate(100.0);
				costTab.add(fcci);
			}
			reader.moveUp();
		}
	}

	/**
	 * The GF tab total comes from JE, and each GFXM element becomes an item calculated with base
	 * attribute JSJC.
	 */
	private void importGF(UnitProject unitProj, HierarchicalStreamReader reader) {
		SpecListing spec = getFirstSpecLisintg(unitProj);
		if(spec == null)return;
		double total = readDecValue(reader, "JE");
		FlatCostTab costTab = new FlatCostTab();
		costTab.setName("");
		costTab.setCode("GF");
		costTab.setTotal(total);
		addCostTabToSpecListing(costTab, spec);
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if("GFXM".equals(nodeName)){
				FlatCalcCostItem fcci = StrictImportUtil.createItem(reader, "JSJC");	
				fcci.setCode(PinyinHelper.strToAlpha(fcci.getName()));
				costTab.add(fcci);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * Fills the first spec listing's labour price-difference sum. For each RGFJCXM element, the
	 * base comes from JSJC and the rate from FL, both written by reflection, and the total comes
	 * from JE.
	 */
	private void importRGJC(UnitProject unitProj, HierarchicalStreamReader reader) {
		SpecListing spec = getFirstSpecLisintg(unitProj);
		if(spec == null)return;
		RGPriceDiffSum sum = spec.getRGPriceDiffSum();
		sum.setTotal(readDecValue(reader, "JE"));
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if("RGFJCXM".equals(nodeName)){
				RGPriceDiffSumItem item = new RGPriceDiffSumItem();
				sum.add(item);
				item.setName(readStrValue(reader, "XMMC"));
				setValueByReflect(rgjcBaseField, item, readDecValue(reader, "JSJC"));
				setValueByReflect(rgjcPriceField, item, readDecValue(reader, "FL"));
				item.setTotal(readDecValue(reader, "JE"));
			}
			reader.moveUp();
		}
	}
	
	/**
	 * Reads the XM items of one group and reuses an existing material with the same code when
	 * subcode, name, unit, spec and price all match; otherwise it creates and registers a new one.
	 * The SL quantity is added under flag, the unit project's ID path, and the material is mapped
	 * by its full BH code.
	 */
	private Map<String, Material> importMaterials(HierarchicalStreamReader reader,
			String flag, String prefix,Map<String, Material> mapping) {
		Project project = BidProjectHelper.bidprojectCtrl.getProject();
		MaterialList materialList = project.getMaterialList();
		String markNode = new StringBuilder(prefix).append("XM").toString();
		// A single key object is reused and overwritten for every item; it is used only to compare
		// and to copy values into new materials.
		Material key = new Material();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if (markNode.equals(nodeName)) {
				String dispcode = readStrValue(reader, "BH");
				String code = dispcode;
				String subcode = "";
				int length = dispcode.length();
				// The last three characters of BH form the subcode; e.g. "0401001123" gives code
				// "0401001" and subcode "123". A BH of three characters or fewer stays whole as
				// the code, with an empty subcode.
				if(length > 3){
					code = dispcode.substring(0, length - 3);
					subcode = dispcode.substring(length - 3);
				}
				prepareMateKey(reader,key,subcode);
				List<Material> mates = materialList.searchSameCodeMateList(code);
				Material material = getMaterialIfExist(mates,key);
				if(material == null){
					material = new Material();
					material.setCode(code);
					material.setMateCode(code);
					material.setSubCode(subcode);
					material.setName(key.getName());
					material.setCalcUnit(key.getCalcUnit());
					material.setMspec(key.getMspec());
					material.setRCJType(typeMapping.get(prefix));
					setValueByReflect(marketPriceField, material, key.getMarketPrice());
					materialList.addMate(material);
				}
				// The quantity is added to reused materials as well, so the same material read
				// twice accumulates both quantities.
				material.addDirectQty(flag, readDecValue(reader, "SL"));
				mapping.put(dispcode, material);
			}
			reader.moveUp();
		}
		return mapping;
	}
	
	/**
	 * Returns the first material whose subcode, name, unit and spec are exactly equal to the key's
	 * and whose market price differs by less than 1e-07, or null if none matches.
	 */
	private Material getMaterialIfExist(List<Material> mates, Material key) {
		Material result = null;
		if(mates == null || mates.isEmpty())return result;
		for(Material mate : mates){
			if(key.getSubCode().equals(mate.getSubCode())
				&& key.getName().equals(mate.getName())
				&& key.getCalcUnit().equals(mate.getCalcUnit())
				&& key.getMspec().equals(mate.getMspec())
				&& Math.abs(key.getMarketPrice() - mate.getMarketPrice()) < 1e-07
				){
				result = mate;
				break;
			}
		}
		return result;
	}

	private void prepareMateKey(HierarchicalStreamReader reader, Material key,
			String subcode) {
		key.setSubCode(subcode);
		key.setName(readStrValue(reader, "MC"));
		key.setCalcUnit(readStrValue(reader, "DW"));
		key.setMspec(readStrValue(reader, "GG"));
		key.setMarketPrice(readDecValue(reader, "DJ"));
	}


	/**
	 * Other-item children go to their readers by element name: QTFY, ZLJ, JRG or ZCBF. Other
	 * elements are skipped.
	 */
	private void importOther(HierarchicalStreamReader reader, UnitProject unitproject) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if("QTFY".equals(nodeName)){
				readQTFYTab(reader,unitproject);
			}else if("ZLJ".equals(nodeName)){
				readJLJE(reader,unitproject);
			}else if("JRG".equals(nodeName)){
				readJRG(reader,unitproject);
			}else if("ZCBF".equals(nodeName)){
				readerZCBF(reader,unitproject);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * After each CSFXGC element is converted, stepindex equals the number of step costs converted
	 * so far in this unit project.
	 */
	private void importStepCost(HierarchicalStreamReader reader, UnmarshallingContext context,UnitProject unitproject) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if("CSFXGC".equals(nodeName)){
				context.convertAnother(unitproject, StepCost.class);
				BidProjectHelper.bidprojectCtrl.stepindex++;
			}
			reader.moveUp();
		}
	}
	
	private void importGrpListing(HierarchicalStreamReader reader, UnmarshallingContext context,UnitProject unitproject) {		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if("FXGC".equals(nodeName)){
				context.convertAnother(unitproject, GrpListing.class);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * Reuses the first spec listing's contractor cost tab, or creates a ZCBFWF tab if none exists.
	 * Entries with an empty XMMC are ignored.
	 */
	@Override
	protected void readerZCBF(HierarchicalStreamReader reader,
			UnitProject unitproject) {
		SpecListing spec = getFirstSpecLisintg(unitproject);
		if(spec == null)return;
		CostTab cCost = spec.getContractorCost();
		if(cCost == null){
			cCost = new FlatCostTab();
			cCost.setCode("ZCBFWF");
			cCost.setAllSumCode("");
			cCost.setOwner(spec);
			spec.getCostTabList().add(cCost);
		}
		
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getNodeName(reader);
			if ("ZCBFY".equals(nodeName)) {
				String cbname = readStrValue(reader, "XMMC");
				String fwnr = readStrValue(reader, "FWNR");
				if (!("".equals(cbname))) {
					ContractorCostItem cCostItem = new ContractorCostItem();
					cCostItem.setCode(readStrValue(reader, "XH"));
					cCostItem.setName(cbname);
					cCostItem.setServiceInfo(fwnr);
					cCostItem.setValue(readDecValue(reader, "XMJZ"));
					double rate =  readDecValue(reader, "FL");
					// FL is a percentage, so FL 3 gives a rate of 0.03.
					cCostItem.setRate(rate/100);					
					double total = readDecValue(reader, "JE");
					// A zero rate with a nonzero amount is replaced by 1; e.g. FL 0 and JE 5000
					// give a rate of 1.0 and a total of 5000.
					if(Math.abs(rate) < 1e-07 && Math.abs(total)>= 1e-07){						
						cCostItem.setRate(1d);	
					}
					cCostItem.setTotal(total);
					cCost.add(cCostItem);
				}
			}
			reader.moveUp();
		}
	}
	
	/**
	 * JRGRG, JRGCL and JRGJX select the existing day-work sub-items 人工, 材料 and 施工机械. Any other
	 * node name, or a missing sub-item, returns without reading children. Each XM child becomes an
	 * item with price ZHDJ and total HJ.
	 */
	@Override
	protected void readDayWorkSubItem(HierarchicalStreamReader reader,
			DayWorkCost dayCost, String nodeName) {
		DayWorkCostItem dayCostItem = null;
		double total = readDecValue(reader, "XJ");
		if ("JRGRG".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "人工");
		} else if ("JRGCL".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "材料");
		} else if ("JRGJX".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "施工机械");
		}
		if(dayCostItem == null) return;
		dayCostItem.setTotal(total);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("XM".equals(nodeName)) {
				DayWorkCostItem daySubCostItem = getDayWorkCostItem(reader);
				daySubCostItem.setPrice(readDecValue(reader, "ZHDJ"));
				daySubCostItem.setTotal(readDecValue(reader, "HJ"));
				dayCostItem.add(daySubCostItem);				
			}
			reader.moveUp();
		}
	}

}
