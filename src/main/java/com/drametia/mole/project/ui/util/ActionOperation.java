/*
 * Switches workbench actions on or off by their action ids, all through
 * ActionInternalUtil.setActionEnable. An instance collects ids with set, applies one enabled state
 * to all of them with setEnabled, and is emptied with clear. The two static methods flip fixed
 * groups of save-related and close-related action ids without touching any instance list.
 */
package com.drametia.mole.project.ui.util;

import com.drametia.basic.ui.workbench.ActionInternalUtil;

import java.util.ArrayList;
import java.util.List;

/** Action禁用或启用设置 */
public class ActionOperation {

    /** 设置不可用的FUNCTION列表 */
    private List<String> functionList = new ArrayList<String>();

    /**
     * Appends each id in call order. Duplicates are kept, so a repeated id is simply switched
     * twice by setEnabled.
     */
    public void set(String... functions) {
        for (String function : functions) {
            functionList.add(function);
        }
    }

    /**
     * Only forgets the ids; actions already switched keep their current state.
     */
    public void clear() {
        functionList.clear();
    }

    /**
     * 设置保存时的相关Action
     */
    public static void setSaveAction(boolean enable) {
        // 保存
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAction", enable);

        // 全部保存
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAllAction", enable);

        // 保存
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.savetoolbarAction", enable);

        // 保存为
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveas", enable);
    }

    /**
     * 设置关闭时的相关Action
     */
    public static void setCloseAction(boolean enable) {
        // 关闭
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closeAction", enable);

        // 全部关闭
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closeAllAction", enable);

        // 工具栏-关闭
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closetoolbarAction", enable);

        // 工程改专业
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.combineProjectAction", enable);

        // 另存为临时工程
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAsTempAction", enable);

        // 另存工程记录
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ui.action.ExportRecordFeatureAction", enable);

        //  签名 密码设置
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.setpwdcommand", enable);

        //设置工程保密程序
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ui.action.SettingAccessAction", enable);
    }

    /**
     * 根据FUNCTION_ID设置某些Action的启用或禁用
     */
    public void setEnabled(boolean enable) {
        // The list is created at construction and never reassigned, so the null test never fires;
        // an empty list makes this a no-op.
        if (functionList != null && functionList.size() > 0) {
            for (String mID : functionList) {
                // Every collected id gets the same state, so the set can only be turned on or off
                // as a group.
                ActionInternalUtil.setActionEnable(mID, enable);
            }
        }
    }

}
