package com.drametia.mole.reportctrl.datasource;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * <pre>
 * 根据不同的报表，获取相关的数据集合
 * </pre>
 */
public interface IReportFillData {
	/**
	 * 根据参数读取报表中的填充数据。
	 *
	 * @param object 主参数
	 */
	Collection<?> getDSCollection(Object object, ReportConfig reportConfig);

	/**
	 * 根据参数获取报表参数集合
	 */
	Map<String, Object> getParamaters(Object object);
}
