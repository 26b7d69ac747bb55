/*
 * Reads and writes Summary rows for a grid, handling the matches and fields columns as text. Reads
 * use the summary's string forms, and writes parse the text back into lists through SummaryUtil.
 */
package com.drametia.mole.zbfx.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;

/**
 * 
 * 数据展示类
 * 
 *
 */
public class SubSummaryDataViewer extends EasyDataViewer {

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // Rows that are not Summary show as blank. The field-name test ignores case, so "Matches"
        // is handled the same way as "matches".
        if (!(obj instanceof Summary)) {
            return "";
        } 
        Summary summary = (Summary)obj;
        if ("matches".equalsIgnoreCase(fieldName)) {
            return summary.getMatchesStr();
        } else if ("fields".equalsIgnoreCase(fieldName)) {
            return summary.getFieldsStr();
        }
        
        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if (!(obj instanceof Summary)) {
            return AbstractDataViewer.RefreshType.NONE;
        }
        
        Summary summary = (Summary)obj;
        if ("matches".equalsIgnoreCase(fieldName)) {
            summary.setMatches(SummaryUtil.matchesStr2List(String.valueOf(element)));
            // A matches edit only needs its own row redrawn.
            return AbstractDataViewer.RefreshType.ROW;
        } else if ("fields".equalsIgnoreCase(fieldName)) {
            summary.setFields(SummaryUtil.fieldsStr2List(String.valueOf(element)));
            // A fields edit asks for the whole table to be redrawn, not just this row.
            return AbstractDataViewer.RefreshType.TABLE;
        }
        
        return super.setFieldValue(obj, fieldName, element);
    }

}
