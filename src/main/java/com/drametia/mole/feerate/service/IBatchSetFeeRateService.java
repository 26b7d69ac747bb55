package com.drametia.mole.feerate.service;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.List;

/**批量设置费率；
 */
public interface IBatchSetFeeRateService
{
	/**批量设置费率；
	 * @param dataMap
	 */
	public void batchSetFeeRate(final BatchSetFeeRateModel dataMap);
	
	/**单项设置费率；
	 * @param option
	 */
	public void setFeeOptionAlone(FeeRateDictOption option);
	/**
	 * Variant of batchSetFeeRate that takes a single cost item in addition to the rate model.
	 */
	public void batchSetFeeRate(CostItem costItem,BatchSetFeeRateModel rateModel);
	
	/**计算安全文明施工费；
	 * @param unitProjectList
	 * @param dataMap
	 */
	public void calcAQWMSGF(List<UnitProject>unitProjectList,final BatchSetFeeRateModel dataMap);
	
	/**计算SDGCF费率；
	 * @param costItem
	 * @param dataMap
	 */
	void calcSDGCFRate(CostItem costItem, BatchSetFeeRateModel dataMap);
	
}
