/*
 * Turns a listing node into a Listing that bidprojectCtrl creates. The listing's text and numeric
 * fields come from XM* and other attributes. Features come from a cached map when its code is
 * known. DEZM children are then handed to the Quota converter with this listing as their parent.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLListingConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidPrintListingConverter17 extends XMLListingConverter {
	public BidPrintListingConverter17(ConvertConfig config) {
		super(config);
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = readStrValue(reader, "XMMC");
		String bm = readStrValue(reader, "XMBM");
		// A node with neither a name nor a code is skipped, so addListing is never called for it.
		if (StringUtil.isStringEmptyOrNull(name)&&StringUtil.isStringEmptyOrNull(bm))
			return null;
		Listing listing = BidProjectHelper.bidprojectCtrl.addListing();
		if (listing != null ) {
		   // The XMTZ feature text is split on "//" and passed to setListing. The code read by
		   // getCode below is used only after setListing has run.
		   List<String> stringlist = BidConverterUtil17.splitFeatureString(readStrValue(reader, "XMTZ"), "//");
			setListing(reader, listing, stringlist);
			String stringvalue = reader.getAttribute("GZNR");
			// Work contents are split with BidConverterUtil, while the XMTZ features above use
			// BidConverterUtil17.
			listing.setWorkContents(BidConverterUtil.splitFeatureString(stringvalue, "//"));
			String code = listing.getCode();
			// feaListMap is keyed by listing code. On a hit, those stored features replace the
			// ones setFeatures would derive from the code.
			if 	(feaListMap.containsKey(code)) {
				ListingUtil.setListingFeature(listing, feaListMap.get(code));
			} else {
				setFeatures(listing, code);
			}
			listing.setCalcType(setCalcTypeValue(readStrValue(reader, "ZJFS")));
			listing.setPrice(readDecValue(reader, "ZHDJ"));
			listing.setTotal(readDecValue(reader, "HJ"));
			String zyxm = readStrValue(reader, "ZYXM");
			// Boolean.valueOf yields true only for "true" in any letter case. Null, empty or any
			// other text gives false.
			listing.setMainCtrlItem(Boolean.valueOf(zyxm));
			readChild(reader, context,listing);
		}
		return listing;
	}
	
	/**
	 * Only DEZM children are converted; other child nodes are stepped into and out of without
	 * being read.
	 */
	protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context,Listing listing) {
		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("DEZM".equals(nodeName)) {
				context.convertAnother(listing, Quota.class);
			}
			reader.moveUp();
		}
	}
	 
    public boolean canConvert(Class type) {
	    return super.canConvert(type);
  	}

}
