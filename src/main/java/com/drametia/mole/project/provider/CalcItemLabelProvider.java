/*
 * Builds the label text for cost items shown in a JFace viewer, as a level word, a colon, then the
 * item's name. The level word comes from a chain of type checks on the item. No images are
 * supplied, listeners are not kept, and no property change causes a relabel.
 */
package com.drametia.mole.project.provider;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * 计价项标签提供器 <br>
 * 提供标签显示和等级提示等功能 <br>
 */
public class CalcItemLabelProvider implements ILabelProvider {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers
     * .ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener) {

    }

    @Override
    public void dispose() {

    }

    /**
     * 返回计价项的等级描述
     * 
     * @param costItem 计价项
     * @return 计价项的等级描述
     */
    private String getLevel(CostItem costItem) {
        // Stays empty when no branch below matches, so such an item's label starts with a bare
        // colon.
        String costLevel = "";
        // Checks run top to bottom and the first match wins, so an item matching several branches
        // gets the earliest label.
        if (costItem instanceof Project) {
            costLevel = "工程";
        } else if (costItem instanceof SubProject) {
            costLevel = "单项工程";
        } else if (costItem instanceof UnitProject) {
            costLevel = "单位工程";
        } else if (costItem instanceof SpecListing && !CostItemUtil.isUnitCost(costItem)) {
            costLevel = "分部工程";
        } else if (costItem instanceof Listing) {
            costLevel = "清单";
        } else if (costItem instanceof Quota) {
            costLevel = "定额";
        } else if (costItem instanceof Content) {
            costLevel = "含量";
        } else if (costItem instanceof GrpListing) {
            costLevel = "分部分项";
        } else if (costItem instanceof StepCost) {
            costLevel = "措施分部";
        } else if (costItem instanceof Caption) {
            costLevel = "专业分部";
        }
        return costLevel;
    }

    @Override
    public Image getImage(Object element) {
        // No icon is ever supplied, so viewers using this provider show text only.
        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof CostItem) {
            CostItem costItem = (CostItem) element;
            // For example, a Quota named "X" yields "定额:X", and a CostItem of none of the listed
            // types named "X" yields ":X".
            return getLevel(costItem) + ":" + costItem.getName();
        }
        // Elements that are not CostItem instances get an empty label rather than their toString
        // text.
        return "";
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Always false, so no property change makes the viewer relabel an element.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {

    }

}
