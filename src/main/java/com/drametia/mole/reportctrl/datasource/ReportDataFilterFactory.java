/*
 * Keeps one lazily created factory holding an ordered, duplicate-free list of filter classes, and
 * runs report data through them in registration order, each filter receiving the previous filter's
 * output.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 依次用已注册的过滤器处理报表数据源
 */
public class ReportDataFilterFactory {

	private static ReportDataFilterFactory instance;

	public static ReportDataFilterFactory getInstance() {
		if (instance == null) {
			instance = new ReportDataFilterFactory();
		}
		return instance;
	}

	public static <E extends ICustomedDSFilter> void registerFilter(
			Class<E> cls) {
		ReportDataFilterFactory factory = getInstance();
		List<Class> clses = factory.filterCls;
		if (!clses.contains(cls)) {
			factory.filterCls.add(cls);
		}
	}

	public static <E extends ICustomedDSFilter> void unRegisterFilter(
			Class<E> cls) {
		getInstance().filterCls.remove(cls);
	}

	private List<Class> filterCls;

	private ReportDataFilterFactory() {
		filterCls = new ArrayList<Class>();
	}

	public Collection<?> parseDatas(Collection<?> datas) {
		// With no filters registered the input collection is returned unchanged.
		if (CollectionUtil.isEmpty(filterCls)) {
			return datas;
		}
		try {
			Collection<?> filterDataSource = datas;
			for (Class cls : filterCls) {
				// A fresh filter is made through the no-argument constructor on every call, so
				// filters hold no state between reports.
				ICustomedDSFilter newInstance = (ICustomedDSFilter) cls
						.newInstance();
				filterDataSource = newInstance
						.filterDataSource(filterDataSource);
			}
			return filterDataSource;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return datas;
	}

}
