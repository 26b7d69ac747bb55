/*
 * Reads a caption node into an existing SpecListing taken from the unmarshalling context, either
 * under a GrpListing (business type "FX") or under a StepCost (any other type). unmarshal creates
 * the Caption under the owner named by BUSINESS_TYPE, then walks the child nodes: QFTJ nodes feed
 * condition sets to the unit project, and QDXM nodes become nested captions. The caller must have
 * stored SPECLISTING_PROJECT and BUSINESS_TYPE in the context beforehand, or nothing is built. The
 * config flag isHaveSetPrjCondSet is shared with the other converters and decides the order of the
 * condition steps.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.converter17.BidBaseStepConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 固定清单(子节点)
 */
public class BidCapConverterV1_0 extends BidBaseStepConverter17 implements Converter {
	public BidCapConverterV1_0(ConvertConfig config){
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String fbgcmc = reader.getAttribute("FBGCMC");
		String zbmbmc = readStrValue(reader, "ZBMBMC");
		// The template name falls back to FBGCMC; for example, an empty ZBMBMC with FBGCMC "A"
		// gives template name "A".
		zbmbmc = StringUtil.isStringEmptyOrNull(zbmbmc)?fbgcmc:zbmbmc;
		if(StringUtil.isStringEmptyOrNull(fbgcmc)){
			return null;
		}
		SpecListing specListing = (SpecListing) context.get("SPECLISTING_PROJECT");
		String businessType = (String) context.get("BUSINESS_TYPE");
		if(specListing == null || StringUtil.isStringEmptyOrNull(businessType)){
			return null;
		}
		specListing.setZbTempName(zbmbmc);
		// The business type string also serves as the child name looked up on the SpecListing, so
		// "FX" selects the group listing; both readers then check caption.getOwner() and return
		// null if it is not of the expected class.
		BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);

		Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(fbgcmc, owner);
		caption.setZbTempName(zbmbmc);
		if("FX".equals(businessType)){
			return readGrpListing(reader, specListing,context,caption);
		}else{
			return readStepCost(reader, context, caption, specListing);
		}
	}

	private GrpListing readGrpListing(HierarchicalStreamReader reader,SpecListing specListing,UnmarshallingContext context,Caption caption){
		IBaseItem baseitem = caption==null?null:caption.getOwner();
		if(!(baseitem instanceof GrpListing)) return null;
		GrpListing grpListing = (GrpListing) baseitem;
		String nodeName = "";
		int lastLevel = 0;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if("QFTJ".equals(nodeName)){
				// Conditions are taken only from the first caption of the group listing; for later
				// captions the QFTJ node is skipped.
				int ind = grpListing.indexOf(caption);
				if(ind == 0){
					this.readQFTJNode(reader, specListing);
				}
			}else if("QDXM".equals(nodeName)){//类别名称
				// lastLevel is threaded through successive readCaption calls so each QDXM sibling
				// is placed relative to the one before; top-level calls always pass level 1.
				lastLevel = this.readCaption(reader, grpListing, 1, lastLevel);
			}
			reader.moveUp();
		}
		return grpListing;
	}

	private StepCost readStepCost(HierarchicalStreamReader reader,UnmarshallingContext context,Caption caption,SpecListing specListing){
		StepCost stepcost = null;
		if(caption == null || !(caption.getOwner() instanceof StepCost)){
			return stepcost;
		}
		stepcost = (StepCost) caption.getOwner();
		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if("QFTJ".equals(nodeName)){
				this.readQFTJNode(reader, specListing);
			}else if("DJCS".equals(nodeName)){
				// lastLevel restarts at 0 for each DJCS node, so level tracking does not carry
				// across DJCS blocks.
				int lastLevel = 0;
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					nodeName = reader.getNodeName();
					if("QDXM".equals(nodeName)){//类别名称
						lastLevel = this.readCaption(reader, stepcost, 1, lastLevel);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
		return stepcost;
	}

	private void readQFTJNode(HierarchicalStreamReader reader,SpecListing specListing) {
		UnitProject proj = ((UnitProject)specListing.getOwner());
		CondSet cs = this.readCondSet(reader, specListing);
		if(cs == null) return;
		// While no project condition set has been applied, conditions are assigned before pruning;
		// once the flag is true, pruning runs first. The flag is set only after a non-null set was
		// read, so a QFTJ node that yields null leaves it unchanged.
		if(!config.isHaveSetPrjCondSet()){
			this.assignCond(proj, cs);
			this.removeAboveUnNeedCs(proj, cs);
		}else{
			this.removeAboveUnNeedCs(proj, cs);
			this.assignCond(proj, cs);
		}
		config.setHaveSetPrjCondSet(true);
		this.applyCondSet(proj, cs);
	}

	public boolean canConvert(Class clz) {
		return Caption.class.equals(clz);
	}

	/**
	 * Writing is a no-op; this converter is used only for reading.
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		;
	}

}
