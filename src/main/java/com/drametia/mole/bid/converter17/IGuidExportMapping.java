package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.SpecListing;

/**
 * Translates condition names and values between V3 and the SZ export, and builds the condition set
 * written on export.
 */
public interface IGuidExportMapping
{
    /**
     * 把给定的值转到V3里面
     * 
     * @return v3中对应的值
     */
    public String transToV3(String value);

    /**
     * 把给定的值转到SZ导出里面的值
     * 
     * @param value v3中对应的值
     * @return SZ导出中对应的值
     */
    public String transToSZ(String value);

    /**
     * 获取条件集用于导出
     */
    public CondSet getCondSet4Export(SpecListing speclisting);
}
