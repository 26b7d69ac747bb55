/*
 * Converts a group listing to and from an XStream bid node. On export it writes the owning
 * SpecListing's name and the total. The project's survey value for the pricing method then chooses
 * the children: listing nodes (QDXM), or the quota nodes (DEXM) of those listings. After them come
 * a QFTJ block of conditions from the export mapping and a QFBZ block of rule options, both keyed
 * by two condition values. On import it creates a SpecListing through the shared BidProjectHelper
 * controller and reads only the QDXM children into the group listing named FX.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.List;

public class BidGrpListingConverter extends BidQFTJConvert implements Converter{
	
	public BidGrpListingConverter(ConvertConfig config){
    	super(config);
	}
	
	protected String[] getProperties(){
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		GrpListing grplisting = (GrpListing)source;
		// The group's owner must be a SpecListing; any other owner fails this cast.
		SpecListing speclisting = (SpecListing) grplisting.getOwner();
		int decimal = -2;
		
		writerStr(writer, "FXGCMC", speclisting.getName());
		
		if(config.isExportListing()){
			writerStr(writer, "GCZJ", "0");
		} else {
			// Outside listing mode GCZJ carries the group total, written with -2 as the decimal
			// argument.
			writerDec(writer, "GCZJ", grplisting.getTotal(), decimal);
		}
		// The root must be a Project, and the survey lookup must return a non-null string, because
		// equals is called on it next.
		String	costType = SurveyUtil.getSurveyItemValue(
								((Project) grplisting.getRoot()).getSurvey(),
									"计价方式");
		// Every value other than the quota-pricing literal takes the listing branch. Only children
		// that are Listing instances are written, and an empty or null child list still produces a
		// blank QDXM node.
		if(!costType.equals("定额计价")){
			List grplist = grplisting.getChildren();
			if(grplist != null && !grplist.isEmpty()){
				BaseItem baseitem;
				for(Iterator iter = grplist.iterator(); iter.hasNext();){
					baseitem = (BaseItem)iter.next();
					if(baseitem instanceof Listing){	
						writeObj(context, writer, "QDXM", (Listing)baseitem);
					}
				}
			}else{	
				BidConverterUtil.writeBlankNode4QDXM(writer);
			}
		}else{//定额计价
			List grplist = grplisting.getChildren();
			BidProjectCtrl	ctrl = BidProjectHelper.bidprojectCtrl;
			if(grplist != null && !grplist.isEmpty()){
				// Quota export also depends on the shared controller's flag. hasQuota records
				// whether any DEXM was written, so a group whose listings all lack quotas still
				// gets one blank DEXM node.
				if (ctrl.isExportQuota()) { // 导出定额
					boolean	hasQuota = false;
					for(Iterator iter = grplist.iterator(); iter.hasNext();){
						BaseItem item = (BaseItem)iter.next();
						if(item instanceof Listing){	
							List quotalist =  ((Listing)item).getChildren();
							if (quotalist != null && !quotalist.isEmpty()) {
								hasQuota = true;
								for(Iterator iter1 = quotalist.iterator(); iter1.hasNext();){
									Quota quota = (Quota)iter1.next();
									writeObj(context, writer, "DEXM", quota);
								}
							}
						}
					}
					if (!hasQuota) { // 没有定额
						BidConverterUtil.writeBlankNode4DEXM(writer);
					}
				} else {
					BidConverterUtil.writeBlankNode4DEXM(writer);
				}
			}else{	
				BidConverterUtil.writeBlankNode4DEXM(writer);
			}
		}	
		writer.startNode("QFTJ");
		// The two condition values are read before the loop because writeQFBZ needs them after the
		// QFTJ element is closed.
		CondSet condset = getGuidMapping().getCondSet4Export(speclisting);
		String	dwgclb = condset.getCondValue("单位工程类别");
		String	gclb = condset.getCondValue("工程类别");
		List condlist = condset.getCondList();
		// A condition whose trimmed name contains the enterprise-category literal is skipped. All
		// the others are written as QFTJXM nodes by their own converter.
		if(condlist != null && !condlist.isEmpty()){
			Cond	cond;
			for(Iterator iter = condlist.iterator();iter.hasNext();){
				cond = (Cond)iter.next();
				String	name = StringUtil.getStringWetherNull(cond.getName()).trim();
				// 不导出‘企业核定类别’
				if (name.contains("企业核定类别")){
					continue;
				}
				
				writeObj(context, writer, "QFTJXM", cond);
			}
		}
		writer.endNode();
		
		writeQFBZ(writer, dwgclb, gclb);
	}
	
	/**
	 * The mapping is fetched from the manager on each call, using this converter's config.
	 */
	protected ISZGuidExportMapping getGuidMapping(){
		return SZGuidExportManager.getGuidExportMapping(this.config);
	}

	
	/**
	 * Looks up the option named QFBZ_ plus the unit-category value; a null value gives the name
	 * QFBZ_null. The QFBZ element is always opened and closed, so with no option, or an option
	 * without items, it is written empty. Items with a null code are skipped.
	 */
	private void writeQFBZ(HierarchicalStreamWriter writer, String dwgclb, String gclb) {
		writer.startNode("QFBZ");
		Option	opt = BidProjectHelper.getGuidRuleOptions(this.config).getOptionByName(
				"QFBZ_" + dwgclb);

		if(opt != null){
			List<OptionItem>	optItems	= opt.getOptionItemList();
			if (!CollectionUtil.isEmpty(optItems)) {
				for (OptionItem optItem : optItems) {
					String	code	= optItem.getCode();
					if(code == null){
						continue;
					}
					writer.startNode("QFBZXM");
					writerStr(writer, "MC", code);
					writerStr(writer, "FL", optItem.getName());
					// XZ is true when no category was found or the code does not end with 类.
					// Otherwise it is true only when the code ends with the category. With gclb
					// 一类, the code 一类 gives true, 二类 gives false and 其他 gives true.
					if (gclb == null || !code.endsWith("类")) {
						writerStr(writer, "XZ", "true");
					} else if (code.endsWith(gclb)) {
						writerStr(writer, "XZ", "true");
					} else {
						writerStr(writer, "XZ", "false");
					}
					writer.endNode();
				}

			}
		}
		writer.endNode();
	}

	/**
	 * FXGCMC is read as an attribute of the current node. When it is missing or empty, null is
	 * returned and nothing is added to the project.
	 */
	public Object unmarshal(HierarchicalStreamReader reader , UnmarshallingContext context) {
        //<FXGCMC>
		String	name = reader.getAttribute("FXGCMC");
		if(name == null || "".equals(name)){
			return null;
		}
		// The shared controller creates the spec listing; readGrpListing then takes its child
		// named FX as the group to fill.
		SpecListing speclisting = BidProjectHelper.bidprojectCtrl.addSpecListing(name,"FX");

		return readGrpListing(reader, context, speclisting);
	}
	
	/**
	 * Returns null when no spec listing was created. Each moveDown is paired with a moveUp, so the
	 * reader is back at group level before hasMoreChildren is checked again.
	 */
	private GrpListing readGrpListing(HierarchicalStreamReader reader , UnmarshallingContext context, SpecListing speclisting){
		GrpListing grplisting = null;
		if(speclisting != null){
			grplisting = (GrpListing)speclisting.getObjectByName("FX");
			String nodeName = "";
			while(reader.hasMoreChildren()){
				reader.moveDown();
				nodeName=reader.getNodeName();
				//读取所有用户清单
				if("QDXM".equals(nodeName)){
					// The Listing converter reads the node and attaches the result through the
					// shared controller, with the group listing passed as the current object.
					context.convertAnother(grplisting, Listing.class);
				}
				// 定额节点不读取
				else if("DEXM".equals(nodeName)){
				}
				// 取费条件节点不读取
				else if("QFTJ".equals(nodeName)){
				}
				reader.moveUp();
			}
			return grplisting;
		}
		return grplisting;
	}

	private void readQFTJNode(HierarchicalStreamReader reader, SpecListing speclisting) {
		CostItem	owner = (CostItem) speclisting.getOwner();
		
		int idx = owner.indexOf(speclisting);
		
		CondSet cs = readCondSet(reader, speclisting);
		if (cs == null) {
			return;
		}
		UnitProject	unit = (UnitProject)speclisting.getOwner();
		if (idx == 0) {// 单位工程的第一个规则，设成单位的条件集合。
			if (!this.config.isHaveSetPrjCondSet()) {
				this.config.setHaveSetPrjCondSet(true);
				this.assignCond(unit, cs);
				this.removeAboveUnNeedCs(unit, cs);
			} else {
				this.removeAboveUnNeedCs(unit, cs);
				this.assignCond(unit, cs);
			}
			this.applyCondSet(unit, cs);
		} else {
			this.removeAboveUnNeedCs(unit, cs);
			if (this.isDifferentUnitCs(unit, cs)) {
				cs = this.genCondSet(unit, cs);
				speclisting.setCondSet(cs);
				this.applyCondSet(speclisting, cs);
			}
		}		
	}

	/**
	 * Only the exact GrpListing class matches; subclasses are not claimed.
	 */
	public boolean canConvert(Class type) {
		return GrpListing.class.equals(type);
	}
	
}
