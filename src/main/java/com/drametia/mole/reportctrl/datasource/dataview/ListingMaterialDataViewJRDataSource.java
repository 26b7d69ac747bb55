/*
 * Builds the material rows for a single Listing. It gathers the Content entries under each Quota
 * child that carry a material, and reduces them to distinct materials in first-seen order. It
 * sorts them with the inherited sortMaterial and passes them to buildMates, which applies the
 * quantity and filter rules and sets datas. Any owner that is not a Listing leaves datas
 * unchanged.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分部分项主材表
 */
public class ListingMaterialDataViewJRDataSource extends MaterialDataViewJRDataSource {


    public ListingMaterialDataViewJRDataSource(Object owner) {
        super(owner);
    }

    @Override
    public void buildDatas(Object owner){
        if(!(owner instanceof Listing)){
            return;
        }
        // initProject sets project, which sortMaterial reads when material sorting is switched on.
        initProject(owner);
        Listing listing=(Listing)owner;
        List<Quota> child=listing.getChildrenByClass(Quota.class);
        List<Content> list=new ArrayList<Content>();
        for(Quota quota:child){
            list.addAll(getContent(quota));
        }
        if(CollectionUtil.isEmpty(list)){
            return;
        }
        List<Material> mates = new ArrayList<Material>();
        for (Content content : list) {
            Material material = content.getMaterial();
            // Several contents can share one material, and contains, by equals, keeps only the
            // first.
            if (!mates.contains(material)) {
                mates.add(material);
            }
        }
        sortMaterial(mates);
        buildMates(mates ,(CostItem)owner);
    }

    /**
     * Returns the distinct Content children of the quota that have a non-null material; other
     * child types are ignored.
     */
    private List<Content> getContent(Quota quota){
        List<Content> list=new ArrayList<Content>();
        List<BaseItem> items=quota.getChildren();
        for(BaseItem item:items){
            if((item instanceof Content)){
                Content content=((Content)item);
                if(list.contains(content)){
                    continue;
                }
                Material mate=content.getMaterial();
                if(mate!=null){
                    list.add(content);
                }
            }
        }
        return list;
    }

}
