/*
 * Turns a group node that carries FBGCMC/FBGCFHJ attributes into a GrpListing. unmarshal first
 * registers a spec listing with the shared BidProjectHelper.bidprojectCtrl under the "FX" key.
 * readGrpListing then takes the GrpListing from that spec listing and walks the node's children.
 * QDXM children go to the Listing converter with the group as their parent. DEZM children go to
 * the Quota converter, attached to whatever listing bidprojectCtrl.getListing() returns at that
 * moment.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLGrpListingConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintGrpListingConverter17 extends XMLGrpListingConverter {
	 
	 public BidPrintGrpListingConverter17(ConvertConfig config) { 
	    	super(config);
  } 
 
	 @Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			String name = reader.getAttribute("FBGCMC");
		 String hj = reader.getAttribute("FBGCFHJ"); 
		 // A node with neither a name nor a total produces no object, and no spec listing is
		 // created for it.
		 if (StringUtil.isStringEmptyOrNull(name)&&StringUtil.isStringEmptyOrNull(hj))
			return null;
			SpecListing speclisting = BidProjectHelper.bidprojectCtrl.addSpecListing(name, "FX");
			return readGrpListing(reader, context, speclisting);
		} 
	 
	 
	 public GrpListing readGrpListing(HierarchicalStreamReader reader, UnmarshallingContext context,SpecListing speclisting){
		 GrpListing grplisting = null;
		 if (speclisting!=null) {
			 // The group is fetched by the same "FX" key that unmarshal used when it added the
			 // spec listing. If the spec listing is null, the method returns null before reading
			 // any children.
			 grplisting = (GrpListing) speclisting.getObjectByName("FX");
		 } else
			 return grplisting;
		 String nodeName = "";
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if ("QDXM".equals(nodeName)) { 
					context.convertAnother(grplisting, Listing.class);
				} else if ("DEZM".equals(nodeName)) {
					Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
					// A DEZM child is dropped when the controller currently holds no listing.
					if (listing != null)
						context.convertAnother(listing, Quota.class);
				} else if ("QFTJ".equals(nodeName)) {
					// 无内容, 但仍进入该节点
				} 
				// Every branch, including QFTJ and unknown nodes, must reach this moveUp.
				// Otherwise the reader stays one level down and the next hasMoreChildren check
				// looks at the wrong node.
				reader.moveUp();
			}
	   return grplisting;
	 }
	 
    public boolean canConvert(Class type) {
	    return super.canConvert(type); 
    }
}
