/*
 * Replaces only the survey and unit-project converters with their converter17V1_1 counterparts and
 * keeps every other converter and the registration order of the parent's getXstream. Import,
 * export, unit-type scanning and printing are all inherited. Import and export pick up this
 * converter set because they call getXstream, while the print converter set stays the parent's.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter17.BidCaptionConverter17;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidFBJCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidGrpListingConverter17;
import com.drametia.mole.bid.converter17.BidListingConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17.BidQuotaConverter17;
import com.drametia.mole.bid.converter17.BidStepCostConverter17;
import com.drametia.mole.bid.converter17.BidSubProjectConverter17;
import com.drametia.mole.bid.converter17V1_1.BidSurveyConverter17V1_1;
import com.drametia.mole.bid.converter17V1_1.BidUnitProjectConverter17V1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

public class BidSystemPersist17V1_1 extends BidSystemPersist17V1_0 {
	@Override
	protected XStream getXstream(Project project, ConvertConfig convertConfig) {
		XStream xs = super.getBasicXstream(project, convertConfig);

		// The inherited hook registers the parent's project converter, so project elements are
		// handled exactly as in the parent.
		registProjectConvert(convertConfig, xs);

		// 调查
		xs.registerConverter(new BidSurveyConverter17V1_1(convertConfig));

		// 子项
		xs.registerConverter(new BidSubProjectConverter17(convertConfig));

		// 单位工程
		xs.registerConverter(new BidUnitProjectConverter17V1_1(convertConfig));

		// Unit-cost projects get the caption converter; other projects get the group-listing and
		// step-cost converters instead.
		if (project.isUnitCost()) {
			xs.registerConverter(new BidCaptionConverter17(convertConfig));
		} else {
			xs.registerConverter(new BidGrpListingConverter17(convertConfig));
			xs.registerConverter(new BidStepCostConverter17(convertConfig));

		}

		// 分部分项
		xs.registerConverter(new BidListingConverter17(convertConfig));

		xs.registerConverter(new BidQuotaConverter17(convertConfig));

		xs.registerConverter(new BidContentConverter17(convertConfig));

		// 总表
		xs.registerConverter(new BidCostTabSumConverter17(convertConfig));
		// Both cost-table-sum converters are registered; the FBJ one does not replace the general
		// one.
		xs.registerConverter(new BidFBJCostTabSumConverter17(convertConfig));

		// 主要及三材用量
		xs.registerConverter(new BidMaterialConverter17());

		// 组价构成
		xs.registerConverter(new BidComponentQuotaConverter17(convertConfig));

		xs.registerConverter(new BidCondConverter17());

		return xs;
	}
}
