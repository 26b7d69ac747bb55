/*
 * Builds one report row per distinct Listing across every StepCost child of the project that owns
 * the owner. The project is the owner itself or its root; without one, datas is left unchanged.
 * Listings from all StepCosts are gathered in order and merged. A listing that matches an earlier
 * row on name, feature, calculation unit and price adds its quantity and total to that row, and
 * otherwise a clone is appended. Rows are the objects returned by clone, not the project's
 * listings.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.mole.datasource.dataview.ListingDataSourceDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 清单页面使用数据集
 *
 */
public class ProjectCSListingDataViewJRDataSource extends DataViewJRDataSource {

    public ProjectCSListingDataViewJRDataSource(Object owner) {
        super(owner);
        registDataViewer(Listing.class, new ListingDataSourceDataViewer());
        setFiledNameMap("speclistingDataDict");
    }

    @Override
    public void buildDatas(Object owner) {
        if (!(owner instanceof BaseItem)) {
            return;
        }
        BaseItem baseItem = (BaseItem) owner;
        Project project = null;
        if (baseItem instanceof Project) {
            project = (Project) baseItem;
        } else {
            IBaseItem root = baseItem.getRoot();
            if (root != null && root instanceof Project) {
                project = (Project) root;
            }
        }
        if (project == null) {
            return;
        }
        List<StepCost> grpListings = project.getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(grpListings)) {
            return;
        }
        List<Listing> listings = new ArrayList<>();
        for (StepCost grpListing : grpListings) {
            List<Listing> lists = grpListing.getChildrenByClass(Listing.class);
            if (!CollectionUtil.isEmpty(lists)) {
                listings.addAll(lists);
            }
        }
        //组装数据
        buildDatas(listings);
    }

    /**
     * Each listing is merged into the growing list in input order, so the first listing of a group
     * supplies that row's other fields.
     */
    private void buildDatas(List<Listing> listings) {
        List<Listing> data = new ArrayList<>();
        for (Listing listing : listings) {
            addOrCreate(data, listing);
        }
        datas = data;
    }

    private void addOrCreate(List<Listing> data, Listing listing) {
        if (CollectionUtil.isEmpty(data)) {
            data.add(cloneListing(listing));
            return;
        }
        // Linear search in which the first row equal on all four keys absorbs the listing; strings
        // are compared with StringUtil.sameStr and price by exact double equality.
        for (Listing lis : data) {
            if (!StringUtil.sameStr(lis.getName(), listing.getName()) ||
                    !StringUtil.sameStr(lis.getFeature(), listing.getFeature()) ||
                    !StringUtil.sameStr(lis.getCalcUnit(), listing.getCalcUnit()) ||
                    lis.getPrice() != listing.getPrice()) {
                continue;
            }

            double sumTotal = listing.getTotal() + lis.getTotal();
            double sumQty = listing.getQty() + lis.getQty();

            //设置工程量
            MultyFormula multyFormula = new MultyFormula(String.valueOf(sumQty));
            multyFormula.roundQty(2);
            lis.setFormula(multyFormula);

            lis.setTotal(sumTotal);
            return;
        }
        data.add(cloneListing(listing));
    }

    /**
     * Copies every entry of the source listing's result value set into the clone's set through
     * add. If clone throws CloneNotSupportedException, the stack trace is printed and a new empty
     * Listing becomes the row.
     */
    private Listing cloneListing(Listing listing) {
        try {
            Listing clone = listing.clone();
            Map<String, Double> values = listing.getResultValueSet().getValues();
            if (values != null && !values.isEmpty()) {
                Iterator<String> iter = values.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    clone.getResultValueSet().add(key, values.get(key));
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return new Listing();
    }

    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }


}
