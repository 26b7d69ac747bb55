/*
 * Inherits the 2.1_1 sub-project and unit-project registrations and swaps in 2.2 converters for
 * the project and survey nodes only.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.mole.bid.converter17V2_2.BidProjectConverter17V2_2;
import com.drametia.mole.bid.converter17V2_2.BidSurveyConverter17V2_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

/**
 * 
 * 17标准版本2.2：项目和概况使用2.2版本的转换器
 */
public class BidSystemPersist17V2_2 extends BidSystemPersist17V2_1_1 {

	@Override
	protected void registProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter(new BidProjectConverter17V2_2(config) );
	}
	
	
	@Override
	protected void registSurveyConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter( new BidSurveyConverter17V2_2(config));
	}
}
