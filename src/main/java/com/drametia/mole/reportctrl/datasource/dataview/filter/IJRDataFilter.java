package com.drametia.mole.reportctrl.datasource.dataview.filter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/**
 * 报表中的数据的过滤镜
 * 
 */
public interface IJRDataFilter {

    /**
     * 过滤基础数据
     * 
     * @param item
     *            需要过滤的数据项
     * @return true--过滤掉该数据，false--保留该数据
     */
    boolean filter(BaseItem item);
}
