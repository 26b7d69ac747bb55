/*
 * Creates a new SpecListing of business type "FX" for each group node named by its FBGCMC
 * attribute, picks its feature template, then reads QFTJ condition nodes and QDXM captions into
 * the listing's GrpListing. Condition handling depends on the listing's position in its unit
 * project and on the config flag isHaveSetPrjCondSet, which is shared with the other converters.
 * The first listing sets project-wide conditions; later ones get their own set only when it
 * differs.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.mole.bid.converter17.BidQFTJConvert17;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidGrpConverterV1_0 extends BidQFTJConvert17 implements Converter {
    public BidGrpConverterV1_0(ConvertConfig config){
    	super(config);
    }
	public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) {
		String fbgcmc = reader.getAttribute("FBGCMC");
		if(StringUtil.isStringEmptyOrNull(fbgcmc)){
			return null;
		}
		SpecListing specListing = BidProjectHelper.bidprojectCtrl.addSpecListing(fbgcmc, "FX");
		//工程特征
		String zbmbmc = readStrValue(reader, "ZBMBMC") ;
		zbmbmc = StringUtil.isStringEmptyOrNull(zbmbmc)?fbgcmc:zbmbmc;
		// A system feature template matching ZBMBMC (or FBGCMC when ZBMBMC is empty) is applied by
		// its name; otherwise only the name is stored on the listing.
		GCTZ gctz = YJBAHelper.findSysGCTZ(specListing, zbmbmc);
		if(gctz != null){
		    YJBAHelper.changeTZTemp(specListing, gctz.getName());
		}else{
			specListing.setZbTempName(zbmbmc);
		}
		return readGrpListing(reader, context, specListing);
	}
	
	private GrpListing readGrpListing(HierarchicalStreamReader reader,UnmarshallingContext context,SpecListing specListing){
		GrpListing grpListing = null;
		if(specListing != null){
			grpListing = (GrpListing) specListing.getObjectByName("FX");
			String nodeName = "";
			int lastLevel = 0;
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if("QFTJ".equals(nodeName)){
					this.readQFTJNode(reader, specListing);
				}else if("QDXM".equals(nodeName)){//类别名称
					// lastLevel starts at 0 and is carried between QDXM siblings so each caption's
					// nesting is judged against the previous one.
					lastLevel = this.readCaption(reader, grpListing, 1, lastLevel);
				}
				reader.moveUp();
			}
			return grpListing;
		}
		return grpListing;
	}

	private void readQFTJNode(HierarchicalStreamReader reader,SpecListing specListing) {
		CostItem owner = (CostItem) specListing.getOwner();
		// The index is taken before readCondSet runs; index 0 means this is the first listing in
		// the unit project.
		int ind = owner.indexOf(specListing);
		CondSet cs = this.readCondSet(reader, specListing);
		if(cs == null) return;
		UnitProject proj = ((UnitProject)specListing.getOwner());
		if(ind == 0){
			// If a project set was already applied, pruning runs before assignment; on the first
			// set the flag is raised and assignment runs before pruning.
			if(config.isHaveSetPrjCondSet()){
				this.removeAboveUnNeedCs(proj, cs);
				this.assignCond(proj, cs);
			}else{
				config.setHaveSetPrjCondSet(true);
				this.assignCond(proj, cs);
				this.removeAboveUnNeedCs(proj, cs);
			}
			this.applyCondSet(proj, cs);
		}else{
			// Non-first listings change the project conditions only by pruning; a differing set is
			// generated and applied to this listing alone.
			this.removeAboveUnNeedCs(proj, cs);
			if(this.isDifferentUnitCs(proj, cs)){
				CondSet genSet = this.genCondSet(proj, cs);
				specListing.setCondSet(genSet);
				this.applyCondSet(specListing, genSet);
			}
		}
	}
	
	public boolean canConvert(Class clz) {
		return GrpListing.class.equals(clz);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		;
	}
}
