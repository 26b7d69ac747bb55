/*
 * Carries the input for a batch fee-rate setting: a flag for using default rates, a
 * percent-versus-amount flag, the options to apply, and a per-item flag. The options and both
 * other flags only matter when countByDefault is false.
 */
package com.drametia.mole.feerate.service;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;

import java.util.List;

/**
 * 传入参数实体
 */
public class BatchSetFeeRateModel {

    /**
     * 是否采用缺省费率方式导入
     */
    private boolean countByDefault; //当此属性为false时 下面的字段才起作用
    /**
     * A new model starts in percent mode with whole-rate filling and a null items list.
     */
    private boolean isCalculateByPercent = true; //默认以百分数进行填写  以百分数形式填写
    private List<FeeRateDictOption> items; //费率填写集合
    private boolean isSetFeeAlone = false; //默认是整体费率填写

    public boolean isCountByDefault() {
        return countByDefault;
    }
    public void setCountByDefault(boolean countByDefault) {
        this.countByDefault = countByDefault;
    }
    public boolean isCalculateByPercent() {
        return isCalculateByPercent;
    }
    public void setCalculateByPercent(boolean calculateByPercent) {
        isCalculateByPercent = calculateByPercent;
    }
    public List<FeeRateDictOption> getItems() {
        return items;
    }
    public void setItems(List<FeeRateDictOption> items) {
        // Keeps the caller's list reference as given, so later changes to that list are seen here.
        this.items = items;
    }

    public BatchSetFeeRateModel(){
    }
    /**
     * Only items is set; the flags keep their field defaults.
     */
    public BatchSetFeeRateModel(List<FeeRateDictOption> items){
        this.items = items;
    }

    public boolean isSetFeeAlone() {
        return isSetFeeAlone;
    }

    public void setSetFeeAlone(boolean setFeeAlone) {
        isSetFeeAlone = setFeeAlone;
    }
}
