/*
 * Material viewer for centrally supplied materials; its report quantity always takes the
 * all-quantity path, whatever the print setting.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.NumberUtil;

/**
 * 
 * MainMateDataSourceDataViewer
 * 集中供材
 *
 */
public class MainMateDataSourceDataViewer extends MateDataSourceDataViewer {

	public MainMateDataSourceDataViewer(long id) {
		super(id);
	}

	@Override
	public double getMaterialQty(Material material, long id) {
		double allQty = material.getAllQty(id);
		
		if(MateProvider.PARTY_A != material.getMateProv())
			return allQty;
		
		//集中供材特殊处理用
		if(NumberUtil.doubleIsZero(material.getJgWasteRate()))
			return allQty;
		
		if(!material.isNotCalcJGWaste())
			return allQty;
		// Party A materials with a non-zero JG waste rate that are flagged not to count it have
		// the waste removed, e.g. 103 at rate 3 gives 103/1.03 = 100.000.
		return FuncMath.roundFloatTo( allQty / (1 + material.getJgWasteRate() / 100),3);
	}
}
