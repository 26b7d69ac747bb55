/*
 * Fixes the inherited type to MATERIAL; its XStream alias is the element name materialdb.
 */
package com.drametia.mole.query.conf;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** The configuration of a material library file (type MATERIAL). */
@XStreamAlias("materialdb")
public class MaterialDBFileConfig extends CommonDBFileConfig {

	public MaterialDBFileConfig() {
		super("MATERIAL");
	}
}
