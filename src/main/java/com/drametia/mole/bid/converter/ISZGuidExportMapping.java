package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.SpecListing;

/**
 * 深圳指引映射接口
 */
public interface ISZGuidExportMapping {
	
	/**
	 * 获取项目设置过滤条件
	 */
	public CondSet getCondSet4Export(SpecListing subProject);
	/**
	 * 将深圳指引中的过滤值转为导出到V3中
	 */
	public String transToV3(String szGuidFilterValue);
	
	/**
	 * 将指定的（如深圳指引中的）过滤值反转为按当前版本的值
	 */
	public String transToSZ(String backupVersionFilterValue,boolean transforWorkSpace);
	
}
