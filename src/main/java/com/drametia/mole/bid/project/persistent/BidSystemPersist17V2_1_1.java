/*
 * Registers the 2.1_1 unit-project converter and keeps the 2.1 project and sub-project converters,
 * with the remaining registrations inherited from the 1.2 persister.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.mole.bid.converter17V2_1.BidProjectConverter17V2_1;
import com.drametia.mole.bid.converter17V2_1.BidSubProjectConverter17V2_1;
import com.drametia.mole.bid.converter17V2_1_1.BidUnitProjectConverter17V2_1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

/**
 * 17标准版本2.1_1：单位工程使用2.1_1版本的转换器，项目和单项工程沿用2.1版本
 *
 */
public class BidSystemPersist17V2_1_1 extends BidSystemPersist17V1_2 {

	/**
	 * The 2.1 project converter is registered again here because this class extends the 1.2
	 * persister, not the 2.1 one.
	 */
	@Override
	protected void registProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidProjectConverter17V2_1(config) );
	}

	@Override
	protected void registUnitProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidUnitProjectConverter17V2_1_1(config) );
	}

	@Override
	protected void registSubProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidSubProjectConverter17V2_1(config) );
	}

}
