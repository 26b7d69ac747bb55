/*
 * Works as an XStream converter that only unmarshals Content items, because marshal writes
 * nothing. Each content element is attached to the current owner, which it takes from the shared
 * BidProjectHelper.bidprojectCtrl. Its BH code is looked up in the BidDataContext's
 * curReadMateMap. When a code has several materials, the XML's name, spec, unit and price pick
 * one. The chosen material's price and type are then updated from the XML. For a material with no
 * children yet, its PHB child elements are read as nested contents of that material.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.Map;

public class BidContentConvertEx17 extends BidAbstractConverter implements Converter{

	private BidDataContext dataContext;
	private ConvertConfig config;

	public BidContentConvertEx17(ConvertConfig config,BidDataContext dataContext){
		this.dataContext = dataContext;
		this.config = config;
	}
	
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return Content.class.equals(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
		BaseItem ownerObj = ctrl.getOwnerObj();
		// Only a Quota owner gets contents; for any other owner the element is skipped and null is
		// returned.
		if (!(ownerObj instanceof Quota)) {
			return null;
		}
		Quota quota = (Quota)ownerObj;
		Content content = readContent(reader,quota);
		if (content==null)
			return content;
		Material material = content.getMaterial();
		if (material==null)
			return content;
		readSubMate(reader, material);
		return content;
	}

	protected void readSubMate(HierarchicalStreamReader reader,Material material){
		// Materials come from shared lists, so one material can be met again; once it has
		// children, its sub-contents are not read a second time.
		if (material.hasChildren()){
			return;
		}
		
		if (StringUtil.sameStr(material.getRCJType(), "CB")&& !reader.hasMoreChildren()){
			material.setRCJType("CS");		//XML无组价信息转自购构件
			return;
		}
		
		// Every child is moved into and out of, even when it is not PHB, so the reader ends at the
		// same depth it started.
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("PHB".equals(nodeName)){
				while(reader.hasMoreChildren()) {
					reader.moveDown();
					readContent(reader,material);
					reader.moveUp();
				}
				// The market price is recalculated only after every PHB child has been added as a
				// content.
				material.calcMarketPrice();
			}
			reader.moveUp();
		}
	}
	
	/**
	 * With no owner, the first candidate is taken. Otherwise, a candidate must match MC, GG and
	 * DW. The DJ price is compared with the after-tax price when the project is 17JYJS, and with
	 * the before-tax price if not. For example, with candidates priced 10 and 12, DJ 12 returns
	 * the second one. A DJ that fails to parse becomes -9999999, so no price matches and the last
	 * name, spec and unit match is returned. Null is returned when nothing matches.
	 */
	private Material decideMateByXML(List<Material> mateList,HierarchicalStreamReader reader,BaseItem owner) {
		if (owner==null) {			//默认取第一个
			return mateList.get(0);
		}
		
		IBaseItem root = owner.getRoot();
		boolean isJY = false;
		if (root instanceof Project)
			isJY = ((Project)root).is17JYJSCostQuota();
		String mc = reader.getAttribute("MC");
		String gg = reader.getAttribute("GG");
		String dw = reader.getAttribute("DW");
		String dj = reader.getAttribute("DJ");
		
		double price = 0;
		try {
			price = Double.valueOf(dj);
		} catch (Exception e) {
			price = -9999999.000;
		}

		Material partSame = null;
		for(Material material : mateList) {
			if (StringUtil.sameStr(mc,material.getName()) && StringUtil.sameStr(gg,material.getMspec()) && StringUtil.sameStr(dw,material.getCalcUnit())) {
				partSame = material;
				//mspec+name+calcunit相同
				if (NumberUtil.sameDouble(price, isJY?material.getaTMarketPrice():material.getbTMarketPrice())) {
					return material;
				}
			}
		}
		return partSame;		//大部分相同
	}
	
	/**
	 * Returns null, and adds nothing to the owner, when there is no map, the BH code is unknown,
	 * or no candidate fits. A single candidate is used without checking its attributes.
	 */
	protected Content readContent(HierarchicalStreamReader reader,BaseItem owner) {
		String code = readStrValue(reader, "BH");
		Map<String, List<Material>> curReadMateMap = dataContext.getCurReadMateMap();
		if (curReadMateMap==null)
			return null;
		List<Material> materials = curReadMateMap.get(code);
		if (materials==null)
			return null;
		Material material = null;
		if (materials.size()>1) {
			material = decideMateByXML(materials,reader,owner);
		}else {
			material = materials.get(0);
		}
		if (material==null)
			return null;

		// Materials of type G or CB keep their price; every other type takes DJ.
		if (!(StringUtil.sameStr(material.getRCJType(),"G") || StringUtil.sameStr(material.getRCJType(),"CB")))		//根据XML自动取单价
			material.setMarketPrice(readDecValue(reader, "DJ"));

		String rcjLB = readStrValue(reader, "LB");
		// The XML's LB value is mapped through the G2P_ContentLB rule option, and the result
		// replaces the material's type.
		String rcj = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ContentLB", rcjLB);
		material.setRCJType(rcj);
		
		Content content = new Content();
		// Only a mapped type of "Z" turns percent calculation off for the content.
		content.setCalcPercent( !"Z".equals(rcj));
		owner.add(content);
		content.setMaterial(material);
		content.setQtyExpr(readStrValue(reader, "SL"));
		return content;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}
	
}
