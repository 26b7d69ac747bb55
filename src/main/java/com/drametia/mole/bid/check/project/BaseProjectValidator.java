/*
 * Splits a project's listings into groups, labels each group with a dotted path and returns the
 * groups sorted by that path. getListingGroups chooses one of two strategies from
 * project.isUnitCost(). The unit-price strategy walks the Caption entries of each GrpListing or
 * StepCost child and builds one group per caption. The other strategy builds one group per
 * GrpListing or StepCost child, holding that child's Listing items. Both build paths with
 * CostUtil.getRelativePath, and the final sort runs through CheckDataGroup.compareTo, so every
 * path segment must parse as an integer.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 核查model基类(包括核查项目和验证模块)
 *
 */
public class BaseProjectValidator {

    /**
     * 获取清单分组，如项目规定是单价则分为<代号.0与代号.1两组>；综合单价则含: <所有清单>
     * @param project
     * @return
     */
    public List<CheckDataGroup<Listing>> getListingGroups(Project project) {
        List<CheckDataGroup<Listing>> groups = new ArrayList<CheckDataGroup<Listing>>();
        // A null project gives back an empty, modifiable list rather than an exception.
        if (project == null) {
            return groups;
        }
        if (project.isUnitCost()) {
            separateGroupsInUnit(project, groups);
        }
        else {
            separateGroupsInSpec(project, groups);
        }
        // Sorts by segment count first and then numerically, segment by segment, so "0.2.0" comes
        // before "0.10.0".
        Collections.sort(groups);
        return groups;
    }

    /**
     * 单价计取时, 清单分分部分项工程费与措施费<div>需构造1个清单集合Listing列表: <分部工程费><措施费></div>
     * @param project
     * @param groups
     */
    private void separateGroupsInUnit(Project project, List<CheckDataGroup<Listing>> groups) {
        Class[] types = new Class[] {GrpListing.class, StepCost.class};
        List<BaseItem> items = project.getChildItemByClass(types, types);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (BaseItem item : items) {
            // Takes the item's level-0 entries from CalcUtil.getItems and keeps only those that
            // are Caption instances.
            List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems((CostItem) item, 0), Caption.class);
            if (CollectionUtil.isEmpty(captions)) {
                continue;
            }
            // The loop index becomes the first segment of the suffix, so each group's path depends
            // on where its caption sits in this list.
            for (int i = 0; i < captions.size(); i++) {
                CheckDataGroup<Listing> output = genCaptionGroup(captions, i);
                groups.add(output);
            }
        }
    }

    /**
     * 根据参数得到对应的标的<div>标的的分布顺序需与导入模块顺序一致</div>
     * @param captions
     * @param captionIdx
     * @return
     */
    private CheckDataGroup<Listing> genCaptionGroup(List<Caption> captions, int captionIdx) {
        Caption caption = captions.get(captionIdx);
        // Example: an FBFX caption at index 2 gets the suffix "2.0", and a non-FBFX caption at
        // index 2 gets "2.1".
        String postFix = String.valueOf(captionIdx);
        // 标的的分布顺序需与导入模块顺序一致.0-分布分项;.1-措施项目
        if (caption.isFBFX()) {
            postFix += ".0";
        }
        else {
            postFix += ".1";
        }
        // The path is the owning unit project's relative path plus the suffix; a relative path R
        // with suffix "2.0" gives "R.2.0".
        String path = genCaptionPath(caption.getOwnerItemByClass(UnitProject.class), postFix);
        CheckDataGroup<Listing> output = new CheckDataGroup<Listing>(path);
        
        List<BaseItem> children = caption.getRelatedChildren();
        // Only the direct Listing children from getRelatedChildren are kept, and other child types
        // are skipped. A caption with no listings still produces an empty group.
        for (BaseItem child : children) {
            if (!(child instanceof Listing)) {
                continue;
            }
            Listing listing = (Listing) child;
            output.addItem(listing);
        }
        return output;
    }

    private String genCaptionPath(BaseItem item, String postFix) {
        // 非造价项时返回空路径; 否则为: 单位工程相对路径.postFix
        if (!(item instanceof CostItem)) {
            return "";
        }
        CostItem costItem = (UnitProject) item;
        return CostUtil.getRelativePath(costItem) + "." + postFix;
    }

    /**
     * 综合单价计取时，需分类为分部分项清单集合，以及措施项目清单集合<div>该场景需构造1个清单集合List<Listing>: <清单>，其中分部分类与措施项目交叉在一起</div>
     * @param project
     * @param groups
     */
    private void separateGroupsInSpec(Project project, List<CheckDataGroup<Listing>> groups) {
        Class[] types = new Class[] {GrpListing.class, StepCost.class};
        List<BaseItem> items = project.getChildItemByClass(types, types);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        // Builds one group per GrpListing or StepCost child, with no caption split and no suffix,
        // so the path is the item's own relative path.
        for (BaseItem item : items) {
            CheckDataGroup<Listing> output = genListingGroup(item);
            if (output != null) {
                groups.add(output);
            }
        }
    }

    private CheckDataGroup<Listing> genListingGroup(BaseItem item) {
        Class[] listingTypes = new Class[] {Listing.class};
        List<BaseItem> listings = item.getChildItemByClass(listingTypes, listingTypes);
        // An item with no Listing children returns null, and the caller drops it, so this strategy
        // never yields an empty group.
        if (listings == null || listings.isEmpty()) {
            return null;
        }
        CheckDataGroup<Listing> output = new CheckDataGroup<Listing>(CostUtil.getRelativePath((CostItem)item));
        for (BaseItem child : listings) {
            output.addItem((Listing)child);
        }
        return output;
    }

}
