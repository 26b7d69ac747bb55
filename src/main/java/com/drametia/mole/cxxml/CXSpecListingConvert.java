/*
 * Builds the SpecListing for one fxgc element under the UnitProject in the context, publishes it
 * as "SpecListing", and reads its children. A qdxm child holds listings for the "FX" object, and
 * an fxcs child holds listings for "CS", one level deeper inside qdxm. Before each group the owner
 * object is put under "ListingOwner", and each qd element is passed to the Listing converter with
 * that owner. In unit-cost units the spec is reused, and each group gets a level-0 caption named
 * from mc.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 遗留XML之专业工程 转换器
 *
 */
public class CXSpecListingConvert implements Converter{

    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

	@Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("mc");
		// An empty name keeps null out of the builders and the captions.
		if(name == null){
			name = "";
		}
		
		UnitProject unit = (UnitProject)context.get("UnitProject");
		
		SpecListing spec = null;
		// Unit-cost units share one spec; other units get a new spec with a caption for each
		// element.
		if(CostItemUtil.isUnitCost(unit)){
			spec = buildOrGetSpecListing(unit, name);
		}else{
			spec = new DocumentDirector().addSpecListing(unit, name, -1);
		}
		context.put("SpecListing", spec);
		
		while (reader.hasMoreChildren()) {
		    reader.moveDown();
			
		    String node = reader.getNodeName();
		    if("qdxm".equals(node)){
		    	readFBFX(reader, context, spec, name);
		    }else if("fxcs".equals(node)){
		    	readCSQD(reader, context, spec, name);
		    }
		    
	        // Each moveDown is paired with a moveUp, so the loop stays at this element's level.
	        reader.moveUp();
		}
		
	    return spec;
    }

	private SpecListing buildOrGetSpecListing(UnitProject unit, String name) {
		// Assumes the first child is a SpecListing; e.g. a second fxgc in the same unit returns
		// the spec made for the first, so their listings merge.
		if(unit.hasChildren()){
			return (SpecListing)unit.getChildren().get(0);
		}
		
		return new DocumentDirector().addSpecListingWithNoCaption(unit, name, -1);
	}

	/**
	 * 读取分部分项清单(FX)
	 */
	private void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing spec, String name) {
		IScript fbfx = spec.getObjectByName("FX");
		// Set before the null check, so a missing FX leaves null as the owner for later converters
		// and skips the qd children.
		context.put("ListingOwner", fbfx);
		
		if(fbfx == null){
			return;
		}
		
		// The caption is added before the listings, so it heads the group.
		if(CostItemUtil.isUnitCost(spec)){
			GrpListing grpListing = (GrpListing)spec.getObjectByName("FX");
			addCaption(reader, grpListing, name);
		}
		
		while (reader.hasMoreChildren()) {
		    reader.moveDown();
			
		    String node = reader.getNodeName();
		    if("qd".equals(node)){
		    	context.convertAnother(fbfx, Listing.class);
		    }
		    
	        reader.moveUp();
		}
	}

	private void addCaption(HierarchicalStreamReader reader, CostItem costItem, String name) {
		Caption caption = new Caption();
		caption.setLevel(0);
		caption.setName(name);
		
		costItem.add(caption);
	}

	/**
	 * 读取措施清单(CS)
	 */
	private void readCSQD(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing spec, String name) {
		IScript cs = spec.getObjectByName("CS");
		context.put("ListingOwner", cs);
		
		if(cs == null){
			return;
		}
		
		if(CostItemUtil.isUnitCost(spec)){
			StepCost stepCost = (StepCost)spec.getObjectByName("CS");
			addCaption(reader, stepCost, name);
		}
		
		while (reader.hasMoreChildren()) {
		    reader.moveDown();
			
		    String node = reader.getNodeName();
		    // Measures nest as fxcs, qdxm, qd; the inner moveUp returns to qdxm and the outer one
		    // returns to fxcs.
		    if("qdxm".equals(node)){
		    	while (reader.hasMoreChildren()) {
				    reader.moveDown();
					
				    String qdnode = reader.getNodeName();
				    if("qd".equals(qdnode)){
				    	context.convertAnother(cs, Listing.class);
				    }
				    
			        reader.moveUp();
				}
		    }
		    
	        reader.moveUp();
		}
	}
    
	@Override
    public boolean canConvert(Class type) {
	    return SpecListing.class.equals(type);
    }

}
