/*
 * Shared base for XStream converters that read and write bid XML. Reading helpers collect
 * attribute values in the order that subclasses give through getProperties, with missing
 * attributes turned into empty strings. Writing helpers always emit an attribute, using "0" or ""
 * for null values, and format decimals according to a dec argument. They also pick node layouts
 * based on the ordinal of the configured XML_TYPE. Other helpers sum fee values from cost items
 * and their SpecListing children into ValueSets or doubles. A FullCostItem can be parked in the
 * MarshallingContext under a fixed key for later converters to read back.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.mole.bid.converter.strict.StrictImportUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BidAbstractConverter {
	
	/**
	 * Context key that links setFullCostItem to getFullCostItem; both must use the same key.
	 */
	private static final String FULLCOSTITEM = "FullCostItem";

    protected String getListingDBCode(CostItem ci) {
        return ProjectHelperManager.getListingDBDef(ci).getListingDBDef();
    }
	
	/**
	 * Attribute names that getPropertyValues reads; the array order fixes the index of each value
	 * in the result.
	 */
	protected abstract String[] getProperties();

	/** 从Map中获取所有属性节点值 */
	String[] getPropertyValues(HierarchicalStreamReader reader) {
		// The result is parallel to getProperties. For example, properties {"XH","MC"} with only
		// XH="1" present give {"1",""}.
		String tmpName[] = getProperties();
		String propertyVals[] = new String[tmpName.length];
		for (int i = 0; i < tmpName.length; i++) {
			String attrVal = reader.getAttribute(tmpName[i]);
			if(attrVal == null)
				attrVal = "";

            propertyVals[i] = attrVal;
		}
		return propertyVals;
	}
	
	/**
	 * 处理数字金额为空时情况
	 * 
	 * @param val
	 * @return
	 */
	protected String procNumber(String val) {
		// Only an empty string becomes "0"; null passes through unchanged, and calling equals on
		// the literal avoids a NullPointerException.
		if("".equals(val))
			val = "0";

        return val;
	}
	
	/** 输出字符串*/
    protected void writerStr(HierarchicalStreamWriter writer, String attrName, String attrVal) {
		// Null becomes an empty attribute, so the attribute is always present in the output.
		if(attrVal != null)
			writer.addAttribute(attrName, attrVal);
		else
			writer.addAttribute(attrName, "");
	}
    /**
     * 输出小数，dec不大于0时按其绝对值位数四舍五入
     * @param writer
     * @param attrName
     * @param attrVal
     * @param dec 
     */
    protected void writerDec(HierarchicalStreamWriter writer, String attrName, Double attrVal,int dec){
    	// With a null value "0" is written. When dec > 0, the value goes through roundFloatTo with
    	// 15 and then default formatting, so dec's size is ignored. When dec <= 0, the value is
    	// rounded to |dec| places, for example dec = -2 gives 2 places.
    	if(attrVal==null){
    		writer.addAttribute(attrName, "0");
    	}else{
    		if (dec > 0) {
    			attrVal = FuncMath.roundFloatTo(attrVal,15);
    			writer.addAttribute(attrName, StringUtil.formatDecimalByDef(attrVal.doubleValue()));
			}else{
				writer.addAttribute(attrName, FormatUtil.roundDecimal(attrVal, Math.abs(dec)));
			}
    	}
    }
    /**
     * Unlike the Double overload, this always rounds to |dec| places, whatever dec's sign; dec = 3
     * and dec = -3 behave the same.
     */
    protected void writerDec(HierarchicalStreamWriter writer, String attrName, double attrVal,int dec){
    	writer.addAttribute(attrName, FormatUtil.roundDecimal(attrVal, Math.abs(dec)));
    }
    protected void writerDecStr(HierarchicalStreamWriter writer, String attrName, String attrVal){
    	// Null, "", "0.0" and any casing of "null" are written as "0". Other strings such as
    	// "0.00" are written verbatim.
    	if(attrVal==null||attrVal.equals("0.0")||attrVal.equals("")||attrVal.equalsIgnoreCase("null")){
    		writer.addAttribute(attrName, "0");
    	}else{
    		writer.addAttribute(attrName, attrVal);
    	}
    }
	
	/**
	 * 写子节点对象的公用方法
	 * 
	 * @param writer
	 * @param objName
	 * @param obj
	 */
	protected void writeObj(MarshallingContext context,
			HierarchicalStreamWriter writer, String objName, Object obj) {
		// A null object produces no node at all, unlike writerStr, which always writes the
		// attribute.
		if(obj != null) {
            writer.startNode(objName);
            context.convertAnother(obj);
            writer.endNode();
        }
	}
	protected void writeNode(HierarchicalStreamWriter writer, String objName) {
        writer.startNode(objName);
        writer.endNode();
	}
	
	protected double readDecValue(HierarchicalStreamReader reader
			,String attrName){
		return StrictImportUtil.readDecValue(reader, attrName);
	}
	
	protected String readStrValue(HierarchicalStreamReader reader
			,String attrName){
		return StrictImportUtil.readStrValue(reader, attrName);
	}

	protected String getNodeName(HierarchicalStreamReader reader) {
		// Upper-cases the name so node names can be compared without regard to case.
		return reader.getNodeName().toUpperCase();
	}

	/**
	 * 反射设置属性值
	 * 
	 * @param obj
	 */
	protected void setValueByReflect(Field field,Object obj,Object val) {
		try {
			// Failures are only printed; the field keeps its old value and the caller is not told.
			field.set(obj, val);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 返回反射后的Field对象
	 */
	protected Field prepareField(Class<?> classs,String fieldName) {
		Field field = null;
		try {
			// getDeclaredField does not search superclasses, so an inherited field gives null
			// here. setAccessible allows private fields to be set later.
			field = classs.getDeclaredField(fieldName);
			field.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return field;
	}
	
	protected void sumChildrenValueSet(CostItem item){
		if(!item.hasChildren()) {
            return;
        }
		// Children that are not CostItem are filtered out before summing.
		List<CostItem> children = TypeCastUtil.filterAndCastToType(item.getChildren(),CostItem.class);
		IProjectParam param = BidProjectHelper.bidprojectCtrl.getProject().getProjectParam();
		// The existing contents of the item's ValueSet are not cleared before the children's
		// values are added into it.
		ValueSet vs = item.getResultValueSet();
		for (CostItem ci : children) {
			ci.addToSummary(vs, param);
		}
	}
	
	protected void addToParentValueSet(CostItem obj){
		// Items whose owner is not a CostItem are left untouched.
		if(obj.getOwner() instanceof CostItem){
			CostItem owner = (CostItem)obj.getOwner();
			ValueSet vs = obj.getResultValueSet();
			// The total is added under "ALL" before the copy, so the owner's ValueSet receives it
			// too.
			vs.add("ALL", obj.getTotal());
			vs.addTo(owner.getResultValueSet());
		}
	}
	
	
	protected void readFeeToValueSet(HierarchicalStreamReader reader
			,ValueSet vs,List<Tuple<String,String>> fees){
		// Each tuple's left part is the attribute read from the reader, and its right part is the
		// fee code it is added under. For example, ("JE","X") adds the value of the JE attribute
		// under X.
		for (Tuple<String,String> fee : fees) {
			String node = fee.left();
			String feeCode = fee.right();
			vs.add(feeCode,readDecValue(reader, node));
		}
	}
	
	protected Double getAQWMF(CostItem item){
		String[] codes = new String[]{
				"AQWMSGFHJ"
				,"WMSGFHJ"
				,"AQSGFHJ"
				,"LSSSFHJ"
				,"HJBHFHJ"
		};
		// Missing codes are skipped, so the result is 0 when none are present and is never null.
		double aqwmf = 0;
		for (String code : codes) {
			Double val = item.getValueByName(code);
			if(val == null) {
                continue;
            }
			aqwmf += val;
		}
		return aqwmf;
	}
	
	protected Double getFBJAQWMF(CostItem item) {
		String[] codes = new String[] { "FBJAQWMSGF", "FBJAQSGF",
				"FBJWMSGF", "FBJLSSSF", "FBJHJBHF" };
		double aqwmf = 0;
		// Sums the five codes across every SpecListing child that has an FBJ cost tab. For
		// example, two specs that each hold FBJAQSGF=10, with the other codes null, give 20.
		List<SpecListing> specs = item.getChildrenByClass(SpecListing.class);
		for (SpecListing spu : specs) {
			FBJCostTab costTab = spu.getFbjCostTab();
			if (costTab == null) {
                continue;
            }
			for (String code : codes) {
				Double val = costTab.getValueByName(code);
				if (val == null) {
                    continue;
                }
				aqwmf += val;
			}
		}
		return aqwmf;
	}

	protected Double getFBJGF(CostItem item) {
		// Same walk as getFBJAQWMF, but only FBJGF is summed.
		double aqwmf = 0;
		List<SpecListing> specs = item.getChildrenByClass(SpecListing.class);
		for (SpecListing spu : specs) {
			FBJCostTab costTab = spu.getFbjCostTab();
			if (costTab == null) {
                continue;
            }
			Double val = costTab.getValueByName("FBJGF");
			if (val == null) {
                continue;
            }
			aqwmf += val;
		}
		return aqwmf;
	}

	/**
	 * 当xml中没有code节点时，通过用户定义的名称库推算code
	 * @param item
	 * @param option 
	 */
	protected void guessItemCode(FlatCalcCostItem item,Option option){
		// Does nothing without an option that has sub entries. Otherwise the item name is looked
		// up through code2Name, and if that gives null the code comes from PinyinHelper.strToAlpha
		// of the name.
		if (option == null || option.subSize() < 1) 
			return;
		
		String code = option.code2Name(item.getName());
		if(code == null)
			item.setCode(PinyinHelper.strToAlpha(item.getName()));
		else
			item.setCode(code);
	}

	public String getFeeName(ConvertConfig config,Option op,CalcCostItem feeItem) {
		// A null fee item gives "". Standard names are used only when config is non-null and asks
		// for them, and an empty or null lookup falls back to the item name.
		if(feeItem == null)
			return "";
		
		if(config != null && config.isExportStandarFeeName()) {
			if (op == null) {
                return feeItem.getName();
            }
			
			String name = op.code2Name(feeItem.getCode());
			if (StringUtil.isStringEmptyOrNull(name)) {
                name = feeItem.getName();
            }
			
			return name;
		}
		
		return feeItem.getName();
	}
	public String getFeeName(ConvertConfig config,Option op,String feeName,String feeCode) {
		// An empty or null code returns feeName at once, even when standard names are requested.
		if(StringUtil.isStringEmptyOrNull(feeCode))
			return feeName;
		
		if(config != null && config.isExportStandarFeeName()) {
			if (op == null) {
                return feeName;
            }
			
			String name = op.code2Name(feeCode);
			if (StringUtil.isStringEmptyOrNull(name)) {
                name = feeName;
            }
			
			return name;
		}
		
		return feeName;
	}

	protected void writeEmptyCostTab(HierarchicalStreamWriter writer,ConvertConfig config,String nodeName){
		writer.startNode(nodeName);
		// Relies on the declaration order of XML_TYPE: types from XML2016_v1_1 onward use the Guid
		// variant. config must be non-null.
		if(config.getXmlType().ordinal() >= XML_TYPE.XML2016_v1_1.ordinal())
			BidConverterUtil.writeBlankAttr16Guid4FY(writer);
		else
			BidConverterUtil.writeBlankAttr4FY(writer);
		writer.endNode();
	}

	/**
     * 输出费用表的各费用节点，无费用时输出空节点
     * 
     * @param writer
     * @param costTab 费用
     * @param option
	 * @param config 
     */
    protected void writeCSCostTab(HierarchicalStreamWriter writer, CostTab costTab, Option option,
            ConvertConfig config, String nodeName, int dec) {
        // A missing or childless tab still yields one empty node; otherwise one node is written
        // per child.
        if (costTab == null || !costTab.hasChildren()) {
        	writeEmptyCostTab(writer, config, nodeName);
			return;
		}
        
        List<BaseItem> fees = costTab.getChildren();
        for (BaseItem costItem : fees) {
			// Assumes every child is a CalcCostItem; any other type throws ClassCastException.
			CalcCostItem csi = (CalcCostItem) costItem;
			writer.startNode(nodeName);// 费用节点
			
			// 序号 (XH)
			writerStr(writer, "XH", csi.getSno());
			// 项目名称(XMMC)
			writerStr(writer, "XMMC", getFeeName(config,option,csi));
			
			writeStepCostJSJC(writer, config, dec, csi);
			
			// 导出清单时费率和金额按0处理；费率为100时导出为0
			if(config.isExportListing()){
				writerStr(writer, "FL", "0");
				writerStr(writer, "JE", "0");
			}else{
				double fl = csi.getRate();
				// A rate equal to 100 is written as 0. For example, rate 100 gives FL 0, while
				// rate 2 is written rounded to 3 places.
				if (NumberUtil.sameDouble(fl, 100)) {
					fl = 0;
				}
				// <FL>2.000</FL> 费率(FL)
				writerDec(writer, "FL", fl, 3);
				// 金额(JE)
				writerDec(writer, "JE", csi.getTotal(), dec);
			}
			
			writer.endNode();// 费用结束要把标签关闭
		}
	}
    
    protected void writeStepCostJSJC(HierarchicalStreamWriter writer,
			ConvertConfig config, int dec, CalcCostItem csi) {
    	// 计算基础(JSJC)
    	if(config.getXmlType().ordinal() <= XML_TYPE.XML2016.ordinal()){
    		writerStr(writer, "JSJC",csi.getBaseExpression());
		}else{
			writerStr(writer, "JSS",csi.getBaseExpression());
			writerDec(writer, "JSJC", csi.getBaseValue(),dec);
		}
	}

	/**
	 * 汇总所有专业清单的设备费
	 * 
	 * @param pi
	 * @return
	 */
	protected double getAllSBF(CostItem pi) {
		// Returns 0 for a null or childless item, or when no SpecListing is found.
		if (pi == null || !pi.hasChildren()) {
            return 0;
        }
		double allSBF = 0;

		Class<?>[] childClasss = new Class<?>[]{SpecListing.class};
		List<BaseItem> specList = pi.getChildItemByClass(childClasss, childClasss);
		if (CollectionUtil.isEmpty(specList)) {
            return 0;
        }
		for (BaseItem baseItem : specList) {
			SpecListing spec = (SpecListing) baseItem;
			// Each spec's SBF is taken from its ZJHZ cost tab and added to the running sum.
			CostTab zjhzCust = spec.getCostTabByCode("ZJHZ");
			allSBF += CostItemUtil.getSBF(zjhzCust);
		}
		return allSBF;
	}
	
	protected void setFullCostItem(MarshallingContext context,SpecListing specListing){
		// Replaces any earlier entry under the key. Until this is called on the context,
		// getFullCostItem returns null.
		FullCostItem fullCostItem = new FullCostItem(specListing);
		context.put(FULLCOSTITEM, fullCostItem);
	}
	
	protected FullCostItem getFullCostItem(MarshallingContext context){
		Object obj = context.get(FULLCOSTITEM);
		if(obj instanceof FullCostItem)
			return (FullCostItem)obj;
		else
			return null;
	}
	
	protected Tuples<String,String> getMonList(IPriceFileSettingSupport costTabSupport){
		// A null source gives null, not an empty Tuples.
		if(costTabSupport == null)
			return null;
		
		Tuples<String,String> tuples = Tuples.create();
		
		List<String> monList = costTabSupport.getMonList();
		if(!CollectionUtil.isEmpty(monList)){
			for (String str : monList) {
				// Month entries are tagged "xx" and added first, then JxtbList entries are tagged
				// "tb", keeping that order.
				tuples.add(str, "xx");
			}
		}
		List<String> tbList = costTabSupport.getJxtbList();
		if(!CollectionUtil.isEmpty(tbList)){
			for (String str : tbList) {
				tuples.add(str, "tb");
			}
		}
		
		return tuples;
	}

}
