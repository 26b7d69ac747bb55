package com.drametia.mole.query.conf;

/** The configuration of a material library file (type MATERIAL). */
public class MaterialDBFileConfig extends CommonDBFileConfig {

	public MaterialDBFileConfig() {
		super("MATERIAL");
	}
}
