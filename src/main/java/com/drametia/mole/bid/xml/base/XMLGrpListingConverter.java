/*
 * Subclasses only need to add unmarshal; this class narrows canConvert to GrpListing.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.mole.trans.util.ConvertConfig;

/** Base of the converters that read a grouped-listing (分项工程) node of an XML bid file. */
public abstract class XMLGrpListingConverter extends XMLBaseConverter {

	public XMLGrpListingConverter(ConvertConfig config) {
		super(config);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Matches exactly GrpListing, not its subclasses.
		return GrpListing.class.equals(type);
	}
}
