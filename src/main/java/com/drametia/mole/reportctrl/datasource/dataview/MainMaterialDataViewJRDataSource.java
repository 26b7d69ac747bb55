/*
 * Material report source whose constructor registers a MainMateDataSourceDataViewer for Material
 * fields. It does this after the parent constructor has registered its own viewer for the same
 * class, keyed by the same owner id. It orders materials by one temporary sort rule instead of the
 * project's own. Its quantity always uses the all-quantity calculation, whatever quantity mode
 * PrintCons selects.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.mole.datasource.dataview.MainMateDataSourceDataViewer;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 主材表
 */
public class MainMaterialDataViewJRDataSource extends MaterialDataViewJRDataSource {
    public MainMaterialDataViewJRDataSource(Object owner) {
        super(owner);
        owner=buildPrintAsLevelOwner(owner);

        //使用主材生成页面使用的数据
        registDataViewer(Material.class, new MainMateDataSourceDataViewer(((CostItem)owner).getId()));
    }

    @Override
    public void setSortInfoList(List<Material> mates) {
        // The project's current sort list is saved, swapped for a single rule numbered 0, used for
        // sorting, then put back. The material list's own settings are therefore the same after
        // the call.
        List<SortInfo> sortInfoListOld = project.getMaterialList().getSortInfoList();
        List<SortInfo> sortInfoList = new ArrayList<>();
        SortInfo sortInfo = new SortInfo();
        sortInfo.setText("合价");
        sortInfo.setNo(0);
        sortInfo.setSortType("降");
        sortInfoList.add(sortInfo);
        project.getMaterialList().setSortInfoList(sortInfoList);
        MaterialComparatorUtil.sortMaterialBySortInfo(mates,project,project.getId());
        project.getMaterialList().setSortInfoList(sortInfoListOld);
    }

    @Override
    public double getMaterialQty(Material material, long id) {
        double allQty=material.getAllQty(id);
        if(material.getMateProv()!= MateProvider.PARTY_A){
            return allQty;
        }

        if(NumberUtil.doubleIsZero(material.getJgWasteRate())){
            return allQty;
        }
        if(!material.isNotCalcJGWaste()){
            //此没有参与加工损耗扣减
            return allQty;
        }
        // For example, a quantity of 105 with a waste rate of 5 gives 105 / 1.05 = 100.000,
        // rounded to 3 decimals.
        return FuncMath.roundFloatTo((allQty/(1+(material.getJgWasteRate()/100))),3);
    }
}
