/*
 * Holds one report's named parameters for the data sources, plus a static single-mode flag shared
 * by every instance and so by all reports.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @see {@link IReportFillData#getDSCollection(Object, ReportConfig)}
 * @see {@link IReportFillData#getParamaters(Object)}
 */
public class ReportConfig {

    private Map<String, Object> paramMap = new HashMap<String, Object>();

    private static boolean currentRptSingleModel = false;

    public ReportConfig() {

    }

    public static boolean getCurrentRptSingleMode() {
        return ReportConfig.currentRptSingleModel;
    }

    public static void setCurrentRptSingleMode(boolean model) {
        ReportConfig.currentRptSingleModel = model;
    }

    public void addParam(String key, Object value) {
        this.paramMap.put(key, value);
    }

    public Object getParamValue(String key) {
        // A null or empty key gives null without touching the map.
        if (StringUtil.isStringEmptyOrNull(key))
            return null;

        return this.paramMap.get(key);
    }

    public boolean getBooleanValue(String key) {
        Object value = this.getParamValue(key);
        // Only a stored Boolean counts; a missing key or a string such as "true" yields false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

}
