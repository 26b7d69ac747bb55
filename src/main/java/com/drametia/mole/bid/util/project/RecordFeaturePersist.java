/*
 * Writes a project to a bid quotation XML file with XStream, using one of three converter sets
 * chosen by the public export method that is called. Each export method builds a fresh XStream
 * instance from BidPersistentUtil, registers the converters for its format and then saves the
 * project through BidPersistentUtil. The two older formats also create an empty per-export map of
 * adjusted-material types, and the same instance is handed to both the survey-level converter and
 * the unit-project converter. The 2017 v2.0 set needs only the config and mixes its own
 * project-level converters with 17 V1_2 and 17 converters.
 */
package com.drametia.mole.bid.util.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.mole.bid.BidPersistentUtil;
import com.drametia.mole.bid.converter.BidCaptionConverter;
import com.drametia.mole.bid.converter.BidCondConverter;
import com.drametia.mole.bid.converter.BidContentConverter;
import com.drametia.mole.bid.converter.BidCostTabSumConverter;
import com.drametia.mole.bid.converter.BidFBJCostTabSumConverter;
import com.drametia.mole.bid.converter.BidGrpListingConverter;
import com.drametia.mole.bid.converter.BidListingConverter;
import com.drametia.mole.bid.converter.BidMaterialConverter;
import com.drametia.mole.bid.converter.BidQuotaConverter;
import com.drametia.mole.bid.converter.BidStepCostConverter;
import com.drametia.mole.bid.converter.RecordFeatureConverter;
import com.drametia.mole.bid.converter.RecordFeatureUnitProjectConverter;
import com.drametia.mole.bid.converter.YjbaProjectConverter;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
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
import com.drametia.mole.bid.converter17.Yjba17ProjectConverter;
import com.drametia.mole.bid.converter17.Yjba17SubProjectConverter;
import com.drametia.mole.bid.converter17.Yjba17SurveyConverter;
import com.drametia.mole.bid.converter17.Yjba17UnitProjectConverter;
import com.drametia.mole.bid.converter17V1_2.BidCaptionConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidGrpListingConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidListingConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidQuotaConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidStepCostConverter17V1_2;
import com.drametia.mole.bid.converter17V2_0.YjbaProjectConverter17V2_0;
import com.drametia.mole.bid.converter17V2_0.YjbaSubProjectConvert17V2_0;
import com.drametia.mole.bid.converter17V2_0.YjbaSurveyConverter17V2_0;
import com.drametia.mole.bid.converter17V2_0.YjbaUnitProjectConverter17V2_0;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 报价表转换构建类
 */
public class RecordFeaturePersist {

    public void exportBidList(Project project, String fileFullName, ConvertConfig config, Map<Long, GCTZ> gctzMaps)
            throws IOException {
        /** 调整工料表类型 */
        Map<Long, Integer> tzsyMaps = new HashMap<>();
        XStream xs = this.getXstream(config, gctzMaps, tzsyMaps);
        // Uses the overload without encoding or header arguments, unlike the 2017 exports, which
        // pass both from the XML type.
        BidPersistentUtil.saveToXML(project, xs, fileFullName);
    }

    private XStream getXstream(ConvertConfig config, Map<Long, GCTZ> gctzMaps, Map<Long, Integer> tzsyMaps) {
        // Converters are added on top of the base XStream from BidPersistentUtil; in XStream,
        // among converters of the same priority, the one registered later is tried first, so
        // changing this order can change which converter handles a shared type.
        XStream xs = BidPersistentUtil.getXStream();
        /** 报价表-工程 */
        YjbaProjectConverter projectConverter = new YjbaProjectConverter(config);
        xs.registerConverter(projectConverter);
        /** 报价表-工程 */
        RecordFeatureConverter recordFeatureConverter = new RecordFeatureConverter(gctzMaps, tzsyMaps, config);
        xs.registerConverter(recordFeatureConverter);
        /** 报价表-子工程 */
        xs.registerConverter(new YjbaSubProjectConvert(config));
        /** 报价表-单位工程 */
        xs.registerConverter(new RecordFeatureUnitProjectConverter(config, tzsyMaps));

        /** 转换器-整理清单组 */
        BidGrpListingConverter bidGrpListingConverter = new BidGrpListingConverter(config);
        xs.registerConverter(bidGrpListingConverter);

        /** 转换器-章节 */
        BidCaptionConverter bidCaptionConverter = new BidCaptionConverter(config);
        xs.registerConverter(bidCaptionConverter);

        /** 转换器-合计步骤 */
        BidStepCostConverter bidStepCostConverter = new BidStepCostConverter(config);
        xs.registerConverter(bidStepCostConverter);

        /** 转换器-清单 */
        BidListingConverter bidListingConverter = new BidListingConverter(config);
        xs.registerConverter(bidListingConverter);

        /** 转换器-定额 */
        BidQuotaConverter bidQuotaConverter = new BidQuotaConverter(config);
        xs.registerConverter(bidQuotaConverter);

        BidContentConverter bidContentConverter = new BidContentConverter(config);
        xs.registerConverter(bidContentConverter);

        /** 转换器-预算表 */
        BidCostTabSumConverter bidCostTabSumConverter = new BidCostTabSumConverter(config);
        xs.registerConverter(bidCostTabSumConverter);

        /** 转换器-费取结构 */
        xs.registerConverter(new BidFBJCostTabSumConverter(config));

        /** 转换器-指标 */
        xs.registerConverter(new BidMaterialConverter());
        /** 转换器-条件 */
        xs.registerConverter(new BidCondConverter());
        return xs;
    }

    public void exportBid17List(Project project, String fileFullName, ConvertConfig config, Map<Long, GCTZ> gctzMaps)
            throws IOException {
        /** 调整工料表类型 */
        Map<Long, Integer> tzsyMaps = new HashMap<>();
        // Same flow as exportBidList, but with the 2017 converter set.
        XStream xs = this.getXstream17(config, gctzMaps, tzsyMaps);
        // Encoding and XML header come from the configured XML type, so both follow whichever 2017
        // variant is set in config.
        BidPersistentUtil.saveToXML(project, xs, config.getXmlType().getEncoding(), config.getXmlType().getXmlHeader(),
                fileFullName);
    }

    private XStream getXstream17(ConvertConfig config, Map<Long, GCTZ> gctzMaps, Map<Long, Integer> tzsyMaps) {
        XStream xs = BidPersistentUtil.getXStream();
        /** 报价表-工程 */
        Yjba17ProjectConverter projectConverter = new Yjba17ProjectConverter(config);
        xs.registerConverter(projectConverter);
        /** 报价表-工程 */
        Yjba17SurveyConverter recordFeatureConverter = new Yjba17SurveyConverter(gctzMaps, tzsyMaps, config);
        xs.registerConverter(recordFeatureConverter);
        /** 报价表-子工程 */
        xs.registerConverter(new Yjba17SubProjectConverter(config));
        /** 报价表-单位工程 */
        xs.registerConverter(new Yjba17UnitProjectConverter(config, tzsyMaps));

        /** 转换器-整理清单组 */
        BidGrpListingConverter17 bidGrpListingConverter = new BidGrpListingConverter17(config);
        xs.registerConverter(bidGrpListingConverter);

        /** 转换器-章节 */
        BidCaptionConverter17 bidCaptionConverter = new BidCaptionConverter17(config);
        xs.registerConverter(bidCaptionConverter);

        /** 转换器-合计步骤 */
        BidStepCostConverter17 bidStepCostConverter = new BidStepCostConverter17(config);
        xs.registerConverter(bidStepCostConverter);

        /** 转换器-清单 */
        BidListingConverter17 bidListingConverter = new BidListingConverter17(config);
        xs.registerConverter(bidListingConverter);

        /** 转换器-定额 */
        BidQuotaConverter17 bidQuotaConverter = new BidQuotaConverter17(config);
        xs.registerConverter(bidQuotaConverter);

        BidContentConverter17 bidContentConverter = new BidContentConverter17(config);
        xs.registerConverter(bidContentConverter);

        /** 转换器-预算表 */
        BidCostTabSumConverter17 bidCostTabSumConverter = new BidCostTabSumConverter17(config);
        xs.registerConverter(bidCostTabSumConverter);

        /** 转换器-费取结构 */
        xs.registerConverter(new BidFBJCostTabSumConverter17(config));

        /** 转换器-指标 */
        xs.registerConverter(new BidMaterialConverter17());

        /** 转换器-组价项对应工程量 */
        xs.registerConverter(new BidComponentQuotaConverter17(config));
        /**
         * 转换器-条件
         */
        xs.registerConverter(new BidCondConverter17());
        return xs;
    }

    public void exportBid17V2_0List(Project project, String fileFullName, ConvertConfig config) throws IOException {
        // This format takes no GCTZ map and creates no adjustment map, so none of its converters
        // see adjustment data.
        XStream xs = this.getXstream17V2_0(config);
        BidPersistentUtil.saveToXML(project, xs, config.getXmlType().getEncoding(), config.getXmlType().getXmlHeader(),
                fileFullName);
    }

    /**
     * The converter classes come from three packages: the project, survey, sub-project and
     * unit-project converters are 17V2_0, the grouping, caption, step, listing and quota
     * converters are 17V1_2, and the rest are the same 2017 converters used by getXstream17.
     */
    private XStream getXstream17V2_0(ConvertConfig config) {
        XStream xs = BidPersistentUtil.getXStream();
        /** 报价表-工程 */
        YjbaProjectConverter17V2_0 projectConverter = new YjbaProjectConverter17V2_0(config);
        xs.registerConverter(projectConverter);
        /** 报价表-工程 编制说明 */
        YjbaSurveyConverter17V2_0 recordFeatureConverter = new YjbaSurveyConverter17V2_0(config);
        xs.registerConverter(recordFeatureConverter);
        /** 报价表-子工程 */
        xs.registerConverter(new YjbaSubProjectConvert17V2_0(config));
        /** 报价表-单位工程 */
        xs.registerConverter(new YjbaUnitProjectConverter17V2_0(config));

        /** 转换器-整理清单组 */
        BidGrpListingConverter17V1_2 bidGrpListingConverter = new BidGrpListingConverter17V1_2(config);
        xs.registerConverter(bidGrpListingConverter);

        /** 转换器-章节 */
        BidCaptionConverter17V1_2 bidCaptionConverter = new BidCaptionConverter17V1_2(config);
        xs.registerConverter(bidCaptionConverter);

        /** 转换器-合计步骤 */
        BidStepCostConverter17V1_2 bidStepCostConverter = new BidStepCostConverter17V1_2(config);
        xs.registerConverter(bidStepCostConverter);

        /** 转换器-清单 */
        BidListingConverter17V1_2 bidListingConverter = new BidListingConverter17V1_2(config);
        xs.registerConverter(bidListingConverter);

        /** 转换器-定额 */
        BidQuotaConverter17V1_2 bidQuotaConverter = new BidQuotaConverter17V1_2(config);
        xs.registerConverter(bidQuotaConverter);

        // From here down the same 2017 converter classes as in getXstream17 are registered, in the
        // same order.
        BidContentConverter17 bidContentConverter = new BidContentConverter17(config);
        xs.registerConverter(bidContentConverter);

        /** 转换器-预算表 */
        BidCostTabSumConverter17 bidCostTabSumConverter = new BidCostTabSumConverter17(config);
        xs.registerConverter(bidCostTabSumConverter);

        /** 转换器-费取结构 */
        xs.registerConverter(new BidFBJCostTabSumConverter17(config));

        /** 转换器-指标 */
        xs.registerConverter(new BidMaterialConverter17());

        /** 转换器-组价项对应工程量 */
        xs.registerConverter(new BidComponentQuotaConverter17(config));
        /**
         * 转换器-条件
         */
        xs.registerConverter(new BidCondConverter17());
        return xs;
    }
}
