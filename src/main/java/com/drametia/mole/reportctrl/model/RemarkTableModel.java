/*
 * Holds one row of a remark table: sequence number, code, name, unit, quantity and its formatted
 * text. It also holds two Layer references, one for the row's fx layer and one for its unit
 * project. The name and id getters for those layers read through the Layer. A row without a layer
 * therefore still prints, with an empty name and id 0.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class RemarkTableModel extends BaseItem{

    private String sno;
    private String code;
    private String name;
    private String unit;
    private double qty;
    private String formatQty;
    /**
     * Layers are held by reference; the derived getters below read their name and id at call time.
     */
    private Layer fxlayer;
    private Layer unitProjectLayer;
    private boolean isListingOrQuota;
    
    public String getSno() {
        return sno;
    }
    public void setSno(String sno) {
        this.sno = sno;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public double getQty() {
        return qty;
    }
    public void setQty(double qty) {
        this.qty = qty;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public Layer getFxlayer() {
        return fxlayer;
    }
    public void setFxlayer(Layer fxlayer) {
        this.fxlayer = fxlayer;
    }
    public Layer getUnitProjectLayer() {
        return unitProjectLayer;
    }
    public void setUnitProjectLayer(Layer unitProjectLayer) {
        this.unitProjectLayer = unitProjectLayer;
    }
    public String getUnitProjectName(){
        return getName(unitProjectLayer);
    }
    public String getFxName(){
        return getName(fxlayer);
    }
    public long getFxId(){
        return getId(fxlayer);
    }
    public long getUnitProjectId(){
        return getId(unitProjectLayer);
    }
    /**
     * A missing layer gives id 0, and getName below gives an empty string, so callers need no null
     * check.
     */
    private long getId(Layer layer) {
        return layer == null ? 0 : layer.getId();
    }
    private String getName(Layer layer){
        return layer == null ? "" : layer.getName();
    }
    public String getFormatQty() {
        return formatQty;
    }
    public void setFormatQty(String formatQty) {
        this.formatQty = formatQty;
    }
    public boolean isListingOrQuota() {
        return isListingOrQuota;
    }
    public void setListingOrQuota(boolean isListingOrQuota) {
        this.isListingOrQuota = isListingOrQuota;
    }
    
}
