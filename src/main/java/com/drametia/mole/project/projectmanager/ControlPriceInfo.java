/*
 * Holds two mutable flags: whether limit-price setting is in progress and whether editing is
 * allowed. Both are set by the constructor and can be changed later through plain setters.
 */
package com.drametia.mole.project.projectmanager;

/**
 * 限价信息
 * 
 */
public class ControlPriceInfo {

    /**
     * 是否在限价设置中
     */
    private boolean inControlling;

    /**
     * 是否可编辑
     */
    private boolean canEdit;

    /**
     * @param inControlling  是否在限价设置中
     * @param canEdit  是否可编辑
     */
    public ControlPriceInfo(boolean inControlling, boolean canEdit) {
        this.inControlling = inControlling;
        this.canEdit = canEdit;
    }

    public boolean isInControlling() {
        return this.inControlling;
    }

    public void setInControlling(boolean inControlling) {
        this.inControlling = inControlling;
    }


    public boolean isCanEdit() {
        return this.canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

}
