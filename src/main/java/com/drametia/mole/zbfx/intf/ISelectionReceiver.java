package com.drametia.mole.zbfx.intf;

import com.drametia.basic.ui.util.OperationType;

/**
 * 
 * 选中数据接收接口
 * 
 *
 */
public interface ISelectionReceiver {

    /**
     * 选中数据接收接口方法
     *
     * @param selection selection
     * @param operationType operationType
     */
    int insertSelection(Object selection, OperationType operationType);

}
