package com.drametia.mole.query.conf;

/** The configuration of a listing library file (type LISTING). */
public class ListingDBFileConfig extends CommonDBFileConfig {

	public ListingDBFileConfig() {
		super("LISTING");
	}
}
