/*
 * Turns match fields into display text for a grid. A Relation shows its name, relationOther shows
 * " AND ", and a rules list is joined into one string with RULE_SPLIT. Null values show as an
 * empty string, and other fields pass through unchanged.
 */
package com.drametia.mole.zbfx.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Rule;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class MatchDataViewer extends EasyDataViewer {
    
    /**
     * Placed between rule names; its length is also used to cut the trailing copy off the joined
     * text.
     */
    public static final String RULE_SPLIT = " 或 ";

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        Object value = super.getFieldValue(obj, fieldName);
        if (value == null) {
            return "";
        }
        if ("relation".equals(fieldName)) {
            // 条件间关系的展示
            if (value instanceof Relation) {
                return ((Relation)value).getName();
            }
        } else if ("relationOther".equals(fieldName)) {
            return " AND ";
        } else if ("rules".equals(fieldName)) {
            // 条件规则展示
            if (!(value instanceof List)) {
                return value;
            }
            StringBuilder sb = new StringBuilder(50);
            if (CollectionUtil.isEmpty((List<?>)value)) {
                return sb.toString();
            }
            for (Object item : (List<?>)value) {
                if (!(item instanceof Rule)) {
                    continue;
                }
                Rule rule = (Rule) item;
                sb.append(rule.getName());
                sb.append(RULE_SPLIT);
            }
            // Drops the separator left after the last name. For example, rules A and B build "A 或
            // B 或 ", which returns as "A 或 B".
            return sb.substring(0, sb.length()-RULE_SPLIT.length());
        }
        return value;
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        return super.setFieldValue(obj, fieldName, element);
    }

}
