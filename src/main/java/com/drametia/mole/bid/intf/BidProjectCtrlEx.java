/*
 * Imports a bid file into an existing project using Bid17PersistentEx in place of the standard
 * persistence class. The file is read three times: once for the unit-type value, once for a
 * BidDataContext, and then fully parsed.
 */
package com.drametia.mole.bid.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.bid.convert.BidDataContext;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.IOException;

/**
 * 本类是通过一个与标准类不同的持久层类解析生成一个项目
 */
public class BidProjectCtrlEx extends BidProjectCtrl {
    public Project importBidList(Project project, String inputFileName, ConvertConfig config) throws IOException {
        if (project == null)
            return null;
        // Fresh state is set on the inherited fields before each import.
        biddocument = new DocumentDirector();
        this.project = project;

        Bid17PersistentEx bid17PersistentEx = new Bid17PersistentEx();
        // 预读项目文件，读取解析类型的值
        bid17PersistentEx.readQFTJUnitType(inputFileName, config);
        // 预读数据上下文以供特殊类型的转换
        BidDataContext preReadBidDataContenxt = BidDataContext.preReadBidDataContenxt(inputFileName);
        
        // The pre-read context is handed on so the extended UnitProject converter can use it
        // during the full parse.
        return bid17PersistentEx.importBidList(project, inputFileName, config, preReadBidDataContenxt);
    }
}
