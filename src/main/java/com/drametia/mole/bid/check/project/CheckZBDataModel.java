/*
 * Holds per-row state for the check grids: a result text, an id path, a checked flag and a group
 * flag. Both flags start true, so a new row counts as a ticked group row until a setter changes
 * it.
 */
package com.drametia.mole.bid.check.project;

/** 核对数据模型 */
public class CheckZBDataModel {
    /** 核对结果 */
    private String result = "";
    /** 是否被勾选 */
    private boolean checked = true;
    /** 是否是父节点 */
    private boolean isGroup = true;
    /** 标识 */
    private String idPath;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getIdPath() {
        return idPath;
    }

    public void setIdPath(String idPath) {
        this.idPath = idPath;
    }

}
