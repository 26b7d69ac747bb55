/*
 * Fixes the inherited type to LISTING; its XStream alias is the element name listingdb.
 */
package com.drametia.mole.query.conf;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** The configuration of a listing library file (type LISTING). */
@XStreamAlias("listingdb")
public class ListingDBFileConfig extends CommonDBFileConfig {

	public ListingDBFileConfig() {
		super("LISTING");
	}
}
