/*
 * Exports a Project to an XML file through XStream. getXstream builds an XStream from
 * BidPersistentUtil and registers converters for project, survey, sub-project, unit project,
 * listings, quotas, contents, cost summaries, materials, component quotas and conditions, all
 * sharing one ConvertConfig. Which converters are registered for captions, grouped listings and
 * step costs depends on whether the project is unit-cost. export then resets the static project
 * control object and writes the file with the encoding and header of the configured XML type.
 */
package com.drametia.mole.zbxm.converter;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidPersistentUtil;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidFBJCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSubProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSurveyConverter17V1_2;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

public class ZBXMPersist {
    public void export(Project project, String filePath,ConvertConfig config) throws IOException {
        XStream xs = getXstream(project, config);
        //初始化投标项目控制类
        BidProjectHelper.bidprojectCtrl = new BidProjectCtrl();
        XML_TYPE type = config.getXmlType();
        BidPersistentUtil.saveToXML(project, xs, type.getEncoding(),
                type.getXmlHeader(), filePath);
    }

    private XStream getXstream(Project project,ConvertConfig config) {
        XStream xs = BidPersistentUtil.getXStream();
        xs.registerConverter(new BidProjectConverter17V1_2(config));
        xs.registerConverter(new BidSurveyConverter17V1_2(config));
        xs.registerConverter(new BidSubProjectConverter17V1_2(config));
        xs.registerConverter(new ZBXMUnitProjectConverter(config));

        // Unit-cost projects get only the caption converter; other projects get the
        // grouped-listing and step-cost converters instead.
        if(project.isUnitCost()) {
            xs.registerConverter(new ZBXMCaptionConverter(config));
        } else {
            xs.registerConverter(new ZBXMGrpListingConverter(config));
            xs.registerConverter(new ZBXMStepCostConverter(config));
        }
        xs.registerConverter(new ZBXMListingConverter(config));
        xs.registerConverter(new ZBXMQuotaConverter(config));
        xs.registerConverter(new BidContentConverter17(config));
        xs.registerConverter(new BidCostTabSumConverter17(config));
        xs.registerConverter(new BidFBJCostTabSumConverter17(config));
        xs.registerConverter(new BidMaterialConverter17());
        xs.registerConverter(new BidComponentQuotaConverter17(config));
        xs.registerConverter(new BidCondConverter17());

        return xs;
    }
}
