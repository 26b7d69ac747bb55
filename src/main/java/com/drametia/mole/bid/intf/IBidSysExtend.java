package com.drametia.mole.bid.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.convert.BidDataContext;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.IOException;

/**
 * 扩展的系统解析接口
 */
public interface IBidSysExtend {
    /**
     * 导入文件
     */
    public Project importBidList(Project project, String inputFileName, ConvertConfig config, BidDataContext bidDataContext) throws IOException;
}
