/*
 * Pairs one project Material with the imported CheckZBMateData it is checked against, along with a
 * flag that defaults to false. isGroup returns false, so the model is always a single record
 * rather than a group.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Material;

/**
 * 材料核查 model
 * 
 */
public class CheckMateModel extends CheckZBDataModel {

    /** 待比较的工程项目--材料 */
    private Material mate;

    /** 需要和我们的数据进行核查的其余同类数据 */
    private CheckZBMateData checkMate;

    /** 是否是清单缺失的材料 */
    private boolean isLost = false;



    public Material getMate() {
        return mate;
    }

    public void setMate(Material mate) {
        this.mate = mate;
    }

    public CheckZBMateData getCheckMate() {
        return checkMate;
    }

    public void setCheckMate(CheckZBMateData checkMate) {
        this.checkMate = checkMate;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /* getter & setter */

    public boolean isLost() {
        return isLost;
    }

    public void setLost(boolean isLost) {
        this.isLost = isLost;
    }
}
