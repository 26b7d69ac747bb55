/*
 * Drops zero-valued rows from a report's data list before display. A single shared instance builds
 * one chain of zero filters headed by the unit-project filter, and the static entry point runs
 * each list entry through that chain. An entry is removed when any filter in the chain asks for
 * it, and each filter acts only when its own global switch is on.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.AbstractZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.CalcCostItemZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.CaptionFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.FBProjectZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.ListingPriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.ListingQtyZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.MatePriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.QuotaPriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.QuotaQtyZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.UnitProjectTotalZeroFilter;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 提供对报表中零值数据的过滤功能
 * 
 */
public class JRDataFilterManager {
    /**
     * Created eagerly when the class loads, so the chain is built once and shared by every call.
     */
    private static JRDataFilterManager instance = new JRDataFilterManager();

    private AbstractZeroFilter rootFilter;

    /**
     * 过滤数据
     * 
     * @param datas
     * @return List
     */
    public static List<?> doDataFilter(List<?> datas) {
        return instance.filter(datas);
    }

    /**
     * link returns its argument, so each call in this fluent chain appends the next filter after
     * the previous one rather than after the root.
     */
    private JRDataFilterManager() {
        rootFilter = new UnitProjectTotalZeroFilter();
        rootFilter.link(new FBProjectZeroFilter()).link(new ListingPriceZeroFilter())
                .link(new ListingQtyZeroFilter()).link(new QuotaPriceZeroFilter())
                .link(new QuotaQtyZeroFilter()).link(new MatePriceZeroFilter())
                .link(new CalcCostItemZeroFilter()).link(new CaptionFilter());
    }

    private <E> List<E> filter(List<E> datas) {
        // A list that CollectionUtil.isEmpty reports empty is returned unchanged rather than
        // copied.
        if (CollectionUtil.isEmpty(datas)) {
            return datas;
        }
        List<E> result = new ArrayList<E>();
        for (E data : datas) {
            // Entries that are not BaseItem cannot be judged by the filters and are always kept.
            if (!(data instanceof BaseItem)) {
                result.add(data);
                continue;
            }
            boolean filter = this.rootFilter.filter((BaseItem) data);
            if (!filter) {
                result.add(data);
            }
        }
        return result;
    }
}
