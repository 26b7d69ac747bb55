/*
 * Reads a measures node, named by its FBGCMC attribute, into the "CS" StepCost of a SpecListing
 * looked up through the helper's stepindex. QFTJ child nodes feed condition sets and QDXM nodes
 * become captions. Condition handling mirrors the group converter: it uses the listing's position
 * in the unit project and the shared config flag isHaveSetPrjCondSet.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.converter17.BidBaseStepConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 措施清单
 */
public class BidSCConverterV1_0 extends BidBaseStepConverter17 implements Converter {
	public BidSCConverterV1_0(ConvertConfig config) {
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String fbgcmc = reader.getAttribute("FBGCMC");
		if(fbgcmc == null || "".equals(fbgcmc)){
			return null;
		}
		// The helper's stepindex is passed along with the name and type; when the lookup yields
		// null, readStepCost returns null without reading any children.
		SpecListing specListing = BidProjectHelper.bidprojectCtrl.getSpecListing(BidProjectHelper.bidprojectCtrl.stepindex,fbgcmc,"CS");
		return readStepCost(reader, context, specListing);
	}

	private StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing) {
		StepCost stepcost = null;
		if (specListing != null) {
			stepcost = (StepCost) specListing.getObjectByName("CS");
			UnitProject proj = (UnitProject) specListing.getOwner();
			CondSet set = proj.getCondSet();
			// If the unit project already holds conditions, QFTJ nodes are skipped; QDXM
			// captions are still read.
			boolean hasPrjCond = set != null && !CollectionUtil.isEmpty(set.getCondList());
			String nodeName = "";
			// Unlike the group and caption readers, level tracking starts at 1 here, so the first
			// readCaption call sees a previous level of 1.
			int lastLevel = 1;
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if ("QFTJ".equals(nodeName)) {
					if (!hasPrjCond) {
						this.readQFTJNode(reader, specListing);
					}
				} else if ("QDXM".equals(nodeName)) {// 类别名称
					lastLevel = this.readCaption(reader, stepcost, 1, lastLevel);
				}
				reader.moveUp();
			}
			return stepcost;
		}
		return stepcost;
	}

	private void readQFTJNode(HierarchicalStreamReader reader, SpecListing specListing) {
		CostItem owner = (CostItem) specListing.getOwner();
		// The position is read before the conditions are parsed; index 0 makes this listing's
		// conditions those of the project.
		int ind = owner.indexOf(specListing);
		CondSet cs = this.readCondSet(reader, specListing);
		if (cs == null)
			return;
		UnitProject proj = ((UnitProject) specListing.getOwner());
		if (ind == 0) {
			// For the first project-level set, the flag is raised and assignment runs before
			// pruning; once the flag is true, pruning runs first.
			if (config.isHaveSetPrjCondSet()) {
				this.removeAboveUnNeedCs(proj, cs);
				this.assignCond(proj, cs);
			} else {
				config.setHaveSetPrjCondSet(true);
				this.assignCond(proj, cs);
				this.removeAboveUnNeedCs(proj, cs);
			}
			this.applyCondSet(proj, cs);
		} else {
			this.removeAboveUnNeedCs(proj, cs);
			// A later listing gets its own generated set only when that set differs from the
			// project's; otherwise nothing is attached to the listing.
			if (this.isDifferentUnitCs(proj, cs)) {
				CondSet genSet = this.genCondSet(proj, cs);
				specListing.setCondSet(genSet);
				this.applyCondSet(specListing, genSet);
			}
		}
	}

	public boolean canConvert(Class clz) {
		return StepCost.class.equals(clz);
	}

	/**
	 * Writing is a no-op; this converter is used only for reading.
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		;
	}
}
