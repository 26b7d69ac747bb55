/*
 * Lets a receiver be handed a Summary through setSummary.
 */
package com.drametia.mole.zbfx.intf;

import com.drametia.mole.zbfx.basic.model.Summary;

public interface ISummaryChange {
    
    /**
     * 
     * 设置Summary
     */
    void setSummary(Summary sumData);
}
