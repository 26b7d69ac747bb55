/*
 * Reads a version-17 bid XML file into a Project through an XStream instance that mixes the
 * standard version-17 converters with extended UnitProject and quota converters. getXstream starts
 * from the parent's basic setup and registers the project converters first, then the per-element
 * converters. Which converters are added depends on whether the project is unit cost.
 * importBidList builds a fresh instance for each call, so the BidDataContext given to it is used
 * only for that one import.
 */
package com.drametia.mole.bid.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.convert.BidDataContext;
import com.drametia.mole.bid.convert.BidQuotaConverterEx17;
import com.drametia.mole.bid.convert.BidUnitProjectConverterEx17;
import com.drametia.mole.bid.converter17.BidCaptionConverter17;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidGrpListingConverter17;
import com.drametia.mole.bid.converter17.BidListingConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17.BidStepCostConverter17;
import com.drametia.mole.bid.converter17.BidSubProjectConverter17;
import com.drametia.mole.bid.converter17.BidSurveyConverter17;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V1_0;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

/**
 * 扩展的系统17版本的解析结果导入
 */
public class Bid17PersistentEx extends BidSystemPersist17V1_0 implements IBidSysExtend {
    protected XStream getXstream(Project project, ConvertConfig config, BidDataContext bidDataContext) {
        // The base instance comes from the parent class and is built from the same project and
        // config that are passed here.
        XStream xs = getBasicXstream(project, config);
        // 注册项目转换器
        registProjectConvert(config, xs);
        // 使用17版本的标段转换器
        xs.registerConverter(new BidSurveyConverter17(config));
        xs.registerConverter(new BidSubProjectConverter17(config));
        // 构造扩展的UnitProject转换器
        xs.registerConverter(new BidUnitProjectConverterEx17(config, bidDataContext));
        // 以下需要根据是否单价区分
        if (project.isUnitCost()) {
            xs.registerConverter(new BidCaptionConverter17(config));
        } else {
            xs.registerConverter(new BidGrpListingConverter17(config));
            xs.registerConverter(new BidStepCostConverter17(config));
        }
        // 后续默认
        xs.registerConverter(new BidListingConverter17(config));
        // quota采用扩展的读取
        xs.registerConverter(new BidQuotaConverterEx17());
        xs.registerConverter(new BidContentConverter17(config));
        xs.registerConverter(new BidCostTabSumConverter17(config));
        xs.registerConverter(new BidMaterialConverter17());
        xs.registerConverter(new BidComponentQuotaConverter17(config));
        xs.registerConverter(new BidCondConverter17());
        return xs;
    }

    /**
     * 导入XML文件
     */
    @Override
    public Project importBidList(Project project, String inputFileName, ConvertConfig config, BidDataContext bidDataContext) throws IOException {
        XStream xs = getXstream(project, config, bidDataContext);
        // The loaded root is cast to Project, so a file whose root maps to another type fails here
        // with a ClassCastException.
        return (Project) loadFromXML(xs, config, inputFileName);
    }
}
