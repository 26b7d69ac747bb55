/*
 * Section fee listing data source of type "CS". It supplies no report parameters, and everything
 * else is inherited.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import java.util.Map;

/**
 * <p>
 * 措施分部小节取费清单数据源<br>
 * </p>
 */
public class CSFBProjctDataViewJRDataSource extends AbstractFBProjctDataViewJRDataSource {
	private static String type = "CS";

	public CSFBProjctDataViewJRDataSource(Object owner) {
		super(owner);
	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}

	@Override
	protected String getType() {
		return type;
	}
}
