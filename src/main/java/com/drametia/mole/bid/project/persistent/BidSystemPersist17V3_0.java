/*
 * Builds the complete converter sets for 3.0 files directly on a fresh base XStream: one set for
 * import and one for print. Neither method calls the inherited registration hooks, so hook
 * overrides from 2.x ancestors have no effect on these two XStream instances. Both branch on
 * project.isUnitCost(): unit-cost projects register a caption converter, and conventional projects
 * register group-listing and step-cost converters. The import set mixes 3.0 converters with 1.2
 * and base 17 ones, while the print set uses the print-side equivalents.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidFBJCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17V1_2.BidGrpListingConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidQuotaConverter17V1_2;
import com.drametia.mole.bid.converter17V3_0.BidCaptionConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidContentConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidListingConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidProjectConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidStepCostConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidSubProjectConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidSurveyConverter17V3_0;
import com.drametia.mole.bid.converter17V3_0.BidUnitProjectConverter17V3_0;
import com.drametia.mole.bid.xml.converter17.BidPrintComponentQuotaConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintCondConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintCostTabSumConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintGrpListingConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintMaterialConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintSubProjectConverter17;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintCaptionConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintContentConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintListingConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintProjectConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintQuotaConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintStepCostConverter17V3_0;
import com.drametia.mole.bid.xml.converter17V3_0.BidPrintUnitProjectConverter17V3_0;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

/**
 * 17标准版本3.0：导入和打印均使用3.0版本的转换器组合
 * 
 */
public class BidSystemPersist17V3_0 extends BidSystemPersist17V2_2 {
	
    /**
     * Returns an XStream that converts 3.0 nodes and falls back to older converters for the nodes
     * that have no 3.0 converter here.
     */
    @Override
    protected XStream getXstream(Project project,ConvertConfig config) {								
		// The base getBasicXstream returns a fresh instance on each call, so registrations from
		// earlier calls (such as getPrintXstream) do not carry over.
		XStream xs = super.getBasicXstream(project, config);
		// Project, survey, sub-project and unit-project all use 3.0 converters for import, unlike
		// print, where the sub-project converter is the base 17 one.
		xs.registerConverter( new BidProjectConverter17V3_0(config) );	
		xs.registerConverter( new BidSurveyConverter17V3_0(config));
		xs.registerConverter( new BidSubProjectConverter17V3_0(config));
		xs.registerConverter( new BidUnitProjectConverter17V3_0(config));
		// Only one tree structure gets converters: captions for unit-cost projects, or group
		// listings plus step costs for conventional ones.
		if(project.isUnitCost()){//单价
			xs.registerConverter( new BidCaptionConverter17V3_0(config) );
		}else{//常规
			// Group listing, and quota below, reuse the 1.2 converters, while listing and content
			// use 3.0.
			xs.registerConverter( new BidGrpListingConverter17V1_2(config) );
			xs.registerConverter( new BidStepCostConverter17V3_0(config) );
		}
		xs.registerConverter( new BidListingConverter17V3_0(config) );
		xs.registerConverter( new BidQuotaConverter17V1_2(config) );
		xs.registerConverter( new BidContentConverter17V3_0(config) );
		// Cost summaries, materials, component quotas and conditions use base 17 converters; the
		// material and condition converters are built without the config.
		xs.registerConverter( new BidCostTabSumConverter17(config) );
		xs.registerConverter( new BidFBJCostTabSumConverter17(config) );
		xs.registerConverter( new BidMaterialConverter17() );
		xs.registerConverter( new BidComponentQuotaConverter17(config) );
		xs.registerConverter( new BidCondConverter17() );
		return xs;
	}
    
    /**
     * Builds the print-side converter set from a fresh base instance, following the same unit-cost
     * branch as getXstream.
     */
    @Override
	public XStream getPrintXstream(Project project, ConvertConfig config,BidJGMateContext bidDataContext) {
		XStream xs = super.getBasicXstream(project, config);
		xs.registerConverter(new BidPrintProjectConverter17V3_0(config));
		// Unlike import, no survey converter and no FBJ cost-summary converter are registered for
		// printing.
		xs.registerConverter(new BidPrintSubProjectConverter17(config) );
		xs.registerConverter(new BidPrintUnitProjectConverter17V3_0(config,null));
		if(project.isUnitCost()){//单价
			xs.registerConverter( new BidPrintCaptionConverter17V3_0(config) );
		}else{//常规
			xs.registerConverter( new BidPrintGrpListingConverter17(config) );
			xs.registerConverter( new BidPrintStepCostConverter17V3_0(config) );
		}
		xs.registerConverter( new BidPrintListingConverter17V3_0(config) );
		xs.registerConverter(new BidPrintQuotaConverter17V3_0(config));
		xs.registerConverter( new BidPrintContentConverter17V3_0(config) );
		xs.registerConverter( new BidPrintCostTabSumConverter17(config) );
		// The print material and condition converters take the config, unlike their import
		// counterparts.
		xs.registerConverter( new BidPrintMaterialConverter17(config) );
		xs.registerConverter( new BidPrintComponentQuotaConverter17(config) );
		xs.registerConverter( new BidPrintCondConverter17(config) );
		return xs;
	}
    
    
}
