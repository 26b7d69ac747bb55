/*
 * Adjusts the 1.7 survey output for V1.1. It rewrites any compile-type text that mentions 估算 or 概算
 * to a fixed label, writes a JSMS tax-method attribute just before the building area, and looks up
 * a unit project's ZYLB option from the guide rule options in config.
 */
package com.drametia.mole.bid.converter17V1_1;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.converter17.BidSurveyConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 1.7工程概况写待转换xml
 */
public class BidSurveyConverter17V1_1 extends BidSurveyConverter17 {

    public BidSurveyConverter17V1_1(ConvertConfig config) {
        super(config);
    }

    // 写待转换xml '编制类型'，V1.1简化处理
    @Override
    protected void writeBZLX(HierarchicalStreamWriter writer, String bzlb) {
        if (!StringUtil.isEmpty(bzlb)) {
            // Text containing 估算 becomes the fixed label; if it also contains 概算, the next check
            // overwrites it, so 概算 wins. Empty or null text passes through unchanged.
            if (bzlb.contains("估算")) {
                bzlb = "估算(编/审)"; // 待转换暂定的
            }
            if (bzlb.contains("概算")) {
                bzlb = "概算(编/审)"; // 待转换暂定的
            }
        }
        super.writeBZLX(writer, bzlb);
    }

    // 写待转换xml '建筑面积'，V1.1先写JSMS
    @Override
    protected void writeJZMJ(HierarchicalStreamWriter writer, Survey survey) {
        // JSMS is written first, so it comes before whatever the parent writes for the building
        // area.
        writeJSMS(writer, survey);
        super.writeJZMJ(writer, survey);
    }

    protected void writeJSMS(HierarchicalStreamWriter writer, Survey survey) {
        // The survey's owner must be a Project, or the cast fails. The default is 一般计税法, and it
        // switches to 简易计税法 only when the project uses the 1.7 simplified-tax quota.
        Project project = (Project) survey.getOwner();
        String jsms = "一般计税法";
        if (project.is17JYJSCostQuota()) {
            jsms = "简易计税法";
        }
        writerStr(writer, "JSMS", jsms);
    }

    public String getSZUnitType(UnitProject unit) {
        return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB",
                unit.getCondSet().getCondValue("单位工程类别"));
    }
}
