/*
 * Declares one hook that takes a report data collection and returns a filtered one.
 */
package com.drametia.mole.reportctrl.datasource;

import java.util.Collection;

public interface ICustomedDSFilter {
    /**
     * 过滤
     */
    Collection<?> filterDataSource(Collection<?> dsCollection);
}
