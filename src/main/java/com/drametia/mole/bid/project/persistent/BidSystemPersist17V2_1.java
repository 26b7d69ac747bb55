/*
 * Overrides three registration hooks of the 1.2 persister so that project, sub-project and
 * unit-project nodes use the 2.1 converters, while other registrations are inherited unchanged.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.mole.bid.converter17V2_1.BidProjectConverter17V2_1;
import com.drametia.mole.bid.converter17V2_1.BidSubProjectConverter17V2_1;
import com.drametia.mole.bid.converter17V2_1.BidUnitProjectConverter17V2_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

/**
 * 17标准版本2.1：注册2.1版本的项目、单项工程、单位工程转换器
 *
 */
public class BidSystemPersist17V2_1 extends BidSystemPersist17V1_2 {

	@Override
	protected void registProjectConvert(ConvertConfig config, XStream xs) {
		// Each hook adds one converter to the XStream it is given, built from the same config.
		xs.registerConverter( new BidProjectConverter17V2_1(config) );
	}

	@Override
	protected void registSubProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidSubProjectConverter17V2_1(config) );
	}

	@Override
	protected void registUnitProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidUnitProjectConverter17V2_1(config) );
	}

}
