/*
 * Material report source limited to the main materials used under one Listing or Quota. The
 * constructor registers a Material viewer keyed by that item's id. buildDatas collects the
 * distinct main materials from the item's Content children. setSortInfoList sorts them under a
 * temporary single sort rule, and getMaterialQty can remove a waste allowance from Party A
 * quantities.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.mole.datasource.dataview.ZCMateDataSourceDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class ZCMaterialDataViewJRDataSource extends MaterialDataViewJRDataSource {

    public ZCMaterialDataViewJRDataSource(Object owner) {
        super(owner);
        // For any other owner type, no Material viewer is registered here and buildDatas leaves
        // the rows unchanged.
        if (owner instanceof Listing || owner instanceof Quota) {
            //注册克隆主材数据源
            registDataViewer(Material.class, new ZCMateDataSourceDataViewer(((CostItem) owner).getId()));
        }
    }


    @Override
    public void buildDatas(Object owner) {
        if (owner instanceof Listing || owner instanceof Quota) {
            datas = getMainMateList((CostItem) owner);
        }
    }


    /**
     * Returns an empty list for anything other than a Listing or Quota. Duplicates are dropped
     * with List.contains, which uses equals, so the first-seen order of materials is kept.
     */
    public List<Material> getMainMateList(CostItem costItem)
    {
        List<BaseItem> quotaContents = new ArrayList<BaseItem>();
        List<Material> materials = new ArrayList<Material>();
        if (!(costItem instanceof Listing) && !(costItem instanceof Quota))
        {
            return materials;
        }
        quotaContents = costItem.getChildItemByClass(Content.class);
        if (!CollectionUtil.isEmpty(quotaContents))
        {
            Material mate;
            for (BaseItem quotaContent : quotaContents) {
                if (quotaContent instanceof Content) {
                    mate = ((Content)quotaContent).getMaterial();
                    if (mate.isMainMate() && !materials.contains(mate)) {
                        materials.add(mate);
                    }
                }
            }
            return materials;
        }
        return materials;
    }



    /**
     * The project's sort settings are replaced by one descending rule on 合价 only for this sort,
     * and the earlier list is put back afterwards so other views keep their own ordering.
     */
    @Override
    public void setSortInfoList(List<Material> mates) {
        List<SortInfo> sortInfoListOld = project.getMaterialList().getSortInfoList();
        List<SortInfo> sortInfoList = new ArrayList<>();
        SortInfo sortInfo = new SortInfo();
        sortInfo.setText("合价");
        sortInfo.setNo(0);
        sortInfo.setSortType("降");
        sortInfoList.add(sortInfo);
        project.getMaterialList().setSortInfoList(sortInfoList);
        MaterialComparatorUtil.sortMaterialBySortInfo(mates, project, project.getId());
        project.getMaterialList().setSortInfoList(sortInfoListOld);
    }


    /**
     * A Party A material with a nonzero waste rate flagged isNotCalcJGWaste has the waste share
     * divided out. For example, allQty 105 with rate 5 gives 105 / 1.05 = 100.000, rounded to 3
     * decimals. Every other case returns allQty unchanged.
     */
    @Override
    public double getMaterialQty(Material material, long id) {
        double allQty = material.getAllQty(id);
        if (material.getMateProv() != MateProvider.PARTY_A) {
            return allQty;
        }
        if (NumberUtil.doubleIsZero(material.getJgWasteRate())) {
            return allQty;
        }

        if (!material.isNotCalcJGWaste()) {
            return allQty;
        }

        return FuncMath.roundFloatTo(allQty / (1 + material.getJgWasteRate() / 100d), 3);
    }
}
