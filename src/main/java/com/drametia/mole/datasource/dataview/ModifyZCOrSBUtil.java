/*
 * Builds comma-separated market price strings for a quota's content children and returns those
 * children filtered by material type. Type "Z" keeps children whose material type is "Z" or "CZ".
 * Any other type keeps only children whose material type equals it exactly. getMatePriceDisplay
 * picks one of these filters, formats each price with StringUtil.formatDecimalByDef and joins the
 * results. All methods are static and keep no state.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @ClassName: ModifyZCOrSBUtil
 */
public class ModifyZCOrSBUtil {

    /**
     * <p>Description: 获取主材、设备需要显示的信息</p>
     *
     * @param quota
     * @param rcjType 设备类型
     * @return
     */
    public static String getMatePriceDisplay(Quota quota, String rcjType) {
        // "Z" takes the main-material path, which also accepts "CZ" children. Every other value
        // goes to the exact-match filter.
        if ("Z".equals(rcjType)) {
            return getZCDisplay(quota);
        } else {
            // For a non-"Z" type this reaches getContentsByRcjType, so rcjType must be non-null
            // whenever the quota has content children with materials.
            List<BaseItem> contList = getContentList(quota, rcjType);
            StringBuilder sb = new StringBuilder();
            if (!contList.isEmpty()) {
                for (BaseItem baseItem : contList) {
                    if (baseItem instanceof Content) {
                        Content content = (Content) baseItem;
                        sb.append(StringUtil.formatDecimalByDef(content.getMarketPrice())).append(',');
                    }
                }
            }
            // Removes the trailing separator: two prices give "a,b," and this leaves "a,b". With
            // no matching children the result is an empty string.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
    }

    /***
     * <p>Description: 获取主材</p>
     *
     * @param quota
     * @return
     */
    private static String getZCDisplay(Quota quota) {
        StringBuffer sb = new StringBuffer();
        List<BaseItem> zcList = getZCList(quota);
        if (zcList != null && zcList.size() > 0) {
            for (BaseItem bi : zcList) {
                // Repeats the material check of getZCList, so only content with a "Z" or "CZ"
                // material reaches the append.
                if (bi instanceof Content) {
                    Content c = (Content) bi;
                    if (c.getMaterial() == null) {
                        continue;
                    }
                    String curType = c.getMaterial().getRCJType();
                    if (!"Z".equals(curType) && !"CZ".equals(curType)) {
                        continue;
                    }
                    sb.append(StringUtil.formatDecimalByDef(c.getMarketPrice())).append(',');
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     *
     * <p>Description: 获取主材列表</p>
     *
     * @param quota
     * @return
     */
    private static List<BaseItem> getZCList(Quota quota) {
        List<BaseItem> result = new ArrayList<BaseItem>();
        // A null or empty child list yields an empty new list, so callers never receive null.
        List<BaseItem> items = quota.getChildren();
        if (items != null && items.size() > 0) {
            for (BaseItem bi : items) {
                if (bi instanceof Content) {
                    Content c = (Content) bi;
                    if (c.getMaterial() == null) {
                        continue;
                    }
                    String curType = c.getMaterial().getRCJType();
                    if (!"Z".equals(curType) && !"CZ".equals(curType)) {
                        continue;
                    }
                    result.add(bi);
                }

            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * <p>Description: 设备列表</p>
     *
     * @param quota
     * @param rcjType 材料类型
     * @return
     */
    public static List<BaseItem> getContentList(Quota quota, String rcjType) {
        if ("Z".equals(rcjType)) {
            return getZCList(quota);
        } else {
            return getContentsByRcjType(quota, rcjType);
        }
    }

    /**
     * <p>
     * Description: 根据指定的类型获取实际的人材机
     * </p>
     *
     * @param quota
     * @param rcjType
     * @return
     */
    public static List<BaseItem> getContentsByRcjType(Quota quota, String rcjType) {
        List<BaseItem> result = new ArrayList<BaseItem>();
        // The hasChildren guard runs before getChildren is touched. The result is always a fresh
        // list.
        if (!quota.hasChildren()) {
            return result;
        }
        List<BaseItem> items = quota.getChildren();
        for (BaseItem bi : items) {
            if (!(bi instanceof Content)) {
                continue;
            }
            Content c = (Content) bi;
            Material material = c.getMaterial();
            if (material == null) {
                continue;
            }
            String curType = material.getRCJType();
            // The match is exact and case-sensitive, so asking for "Z" here would not pick up "CZ"
            // children.
            if (rcjType.equals(curType)) {
                result.add(bi);
            }
        }
        return result;
    }
}
