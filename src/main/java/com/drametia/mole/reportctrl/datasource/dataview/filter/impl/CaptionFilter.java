/*
 * Drops chapter captions whose level is not 0 when REPORT_FILTER_CHAPTER is on; level-0 captions
 * are left to the sub-project zero filter.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;

/**
 * 章节Item的filter，level不等于0时过滤掉
 * 
 */
public class CaptionFilter extends AbstractZeroFilter {

    @Override
    protected boolean doFilter(BaseItem item) {
        // The cast relies on isNeedCls having admitted only Caption rows.
        Caption caption = (Caption) item;
        if (caption.getLevel() != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Caption;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_CHAPTER";
    }

}
