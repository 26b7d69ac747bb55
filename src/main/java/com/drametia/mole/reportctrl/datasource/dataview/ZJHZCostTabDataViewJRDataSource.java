/*
 * Summary cost-table report source that splices per-listing fee rows under the table's FXHJ rows.
 * buildDatas loads the ZJHZ table through the parent and resets its sum item. Then, for each spec
 * listing of the owner, it picks a matching FXHJ row, builds that listing's flat fee rows and
 * inserts them right after the chosen row. Rows that share a name within one FXHJ group are merged
 * instead.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.datasource.dataview.CostTabDataSourceDataViewer;
import com.drametia.mole.reportctrl.datasource.help.CostTabDataSourceHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZJHZCostTabDataViewJRDataSource extends AbstractCostTabDataViewJRDataSource {
    public static final String SUMCODE = "ZJHZ";
    public static final String FXHJ = "FXHJ";



    public ZJHZCostTabDataViewJRDataSource(Object owner) {
        super(owner);
        // The viewer is given SUMCODE, the same code returned as both table code and sum code.
        registDataViewer(FlatCalcCostItem.class, new CostTabDataSourceDataViewer(SUMCODE));
    }



    @Override
    public void buildDatas(Object owner) {
        super.buildDatas(owner);
        // With no rows there is no FXHJ row to attach listing rows to, so the splice is skipped.
        if (CollectionUtil.isEmpty(datas)) {
            return ;
        }
        resetSumItem();

        List<SpecListing> allSpecliListings = getAllSpecListings(owner);
        addFBFXItem((List<FlatCalcCostItem>)datas, allSpecliListings);
    }

    private void addFBFXItem(List<FlatCalcCostItem> items, List<SpecListing> allSpecListings) {
        //先找分部分项费用行
        List<FlatCalcCostItem> fxItems = getFXItems(items);
        if (CollectionUtil.isEmpty(fxItems) || CollectionUtil.isEmpty(allSpecListings)) {
            return ;
        }
        // The unit-cost flag is read from the first spec listing only and applied to every
        // listing's rows.
        boolean isUnitCost = CostItemUtil.isUnitCost(allSpecListings.get(0));



        // LinkedHashMap keeps the FXHJ rows in first-use order, and one FXHJ row may collect rows
        // from several listings.
        Map<FlatCalcCostItem, List<FlatCalcCostItem>> map = new LinkedHashMap<>();

        for (SpecListing specListing : allSpecListings) {
            FlatCalcCostItem fxItem = findFxItem(fxItems, specListing);
            List<FlatCalcCostItem> allSpecListingItems = map.get(fxItem);
            if (allSpecListingItems == null) {
                allSpecListingItems = new ArrayList<>();
                map.put(fxItem, allSpecListingItems);
            }



            List<FlatCalcCostItem> specListingItems = CostTabDataSourceHelper.createFlatCalcCostItem(specListing, "FX", fxItem,  isUnitCost);

            // A listing that produced no rows still leaves its group, possibly empty, in the map.
            if (CollectionUtil.isEmpty(specListingItems)) {
                continue;
            }

            allSpecListingItems.addAll(specListingItems);
        }



        Map<String, FlatCalcCostItem> name2ItemMap = new HashMap<>();

        for (Map.Entry<FlatCalcCostItem, List<FlatCalcCostItem>> entry : map.entrySet()) {
            // indexOf is re-read for each group because earlier insertions shift positions. Each
            // new name goes directly after the previous insert, so a group keeps its build order
            // below its FXHJ row. For example, FXHJ at index 2 with rows A, B, A puts A at 3 and B
            // at 4, and folds the second A into the first.
            int insertIndex = items.indexOf(entry.getKey());

            // Names merge only within one group; the same name under another FXHJ row is inserted
            // again.
            name2ItemMap.clear();

            for (FlatCalcCostItem flatCalcCostItem : entry.getValue()) {
                String name = flatCalcCostItem.getName();
                if (name2ItemMap.containsKey(name)) {
                    mergeSameFBFXItem(flatCalcCostItem, name2ItemMap.get(name));
                }
                else {
                    insertIndex++;
                    items.add(insertIndex, flatCalcCostItem);
                    name2ItemMap.put(name, flatCalcCostItem);
                }
            }
        }

    }

    /**
     * 合并相同项分部分项费用
     */
    private void mergeSameFBFXItem(FlatCalcCostItem insertItem, FlatCalcCostItem curItem) {
        //金额 ctrlTotal
        curItem.setTotal(curItem.getTotal() + insertItem.getTotal());
        curItem.setCtrlTotal(curItem.getCtrlTotal() + insertItem.getCtrlTotal());

        //处理编审差
        IAudit curAudit = curItem.getAudit();
        // Audit totals are added only when both rows carry a BaseAudit; otherwise the kept row's
        // audit stays as it was. The kept row's name and other fields are never changed.
        if (curAudit instanceof BaseAudit) {
            double curAuditTotal = ((BaseAudit) curAudit).getAuditTotal();
            IAudit insertAudit = insertItem.getAudit();

            if (insertAudit instanceof BaseAudit) {
                ((BaseAudit) curAudit).setAuditTotal(curAuditTotal + ((BaseAudit) insertAudit).getAuditTotal());
            }
        }
    }

    /**
     * 以分部分项费（即工作页上金额后的费率）找分部分项费行，多个以第一个为准
     */
    private FlatCalcCostItem findFxItem(List<FlatCalcCostItem> fxItems, SpecListing specListing) {

        // Defaults to the first FXHJ row. That row is used when it is the only one, when the
        // listing's table has no flat children or no FXHJ row, or when no rate matches. Otherwise
        // the first FXHJ row whose rate equals the listing's own FXHJ rate wins.
        FlatCalcCostItem result = fxItems.get(0);

        if (fxItems.size() == 1) {
            return result;
        }
        //找规格清单得费用码工作页
        CostTab costTab = getCostTab(specListing);

        List<FlatCalcCostItem> children = costTab.getChildrenByClass(FlatCalcCostItem.class);
        if (CollectionUtil.isEmpty(children)) {
            return result;
        }
        FlatCalcCostItem findItem = null;
        for (FlatCalcCostItem item : children) {
            if (FXHJ.equalsIgnoreCase(item.getCode())) {
                findItem = item;
                break;
            }
        }

        if (findItem == null) {
            return result;
        }
        for (FlatCalcCostItem item : fxItems) {
            if (NumberUtil.sameDouble(item.getRate(), findItem.getRate())) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * 取控制项目中分部分项费
     */
    private List<FlatCalcCostItem> getFXItems(List<FlatCalcCostItem> items) {
        // Codes are matched ignoring case, and the rows keep their table order.
        List<FlatCalcCostItem> result = new ArrayList<>();
        for (FlatCalcCostItem item : items) {
            String code = item.getCode();
            if (FXHJ.equalsIgnoreCase(code)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public String getCostTabCode() {
        return SUMCODE;
    }

    @Override
    protected String getSumCode() {
        return SUMCODE;
    }
}
