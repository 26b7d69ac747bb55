/*
 * Builds the number-column label for a quota from its serial number, the global QUOTA_LINE_STYLE
 * property and whether the project uses quota pricing. A style string that matches none of the
 * three known patterns produces an empty label.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParams;

/**
 * 数据视图器 工具类
 */
public class DataSourceDataViewerUtil {
    /**
     * 编号列显示
     */
    public static String getLineNum(Quota quota){
        String result = "";
        // The style is compared as an exact string against three fixed patterns, so any other
        // value leaves the result empty.
        String style = GlobalParams.getParams().getProperty("QUOTA_LINE_STYLE");
        IBaseItem root = quota.getRoot();
        // Quotas whose root is not a Project get an empty label.
        if(!(root instanceof Project)) {
            return result;
        }
        Listing listing =(Listing) quota.getOwnerByClass(Listing.class);
        Project project = (Project) root;
        // Under quota pricing, the default and the first two patterns all give "(sno)", for
        // example "(4)". The third pattern gives "4)".
        if(project.isQuotaPricingType()){//定额法
            if(style == null || "".equals(style)){
                result = getQuotaDefaultNo(quota);
            }else{
                if(style.equals("1.1 , 1.2 , 1.3 , 2.1... ")){
                    result = getQuotaDefaultNo(quota);
                }else if(style.equals("(1) , (2) , (3) , (4) ... ")){
                    result = getQuotaDefaultNo(quota);
                }else if(style.equals("1) , 2) , 3) , 4) , 5) ... ")){
                    result = quota.getSno()+")";
                }
            }
        }else{//清单法
            // Under listing pricing, a missing style also gives "(sno)".
            if(style == null || "".equals(style)){
                result = getQuotaNumForListingCalc(quota,"(",")");
            }else{
                if(style.equals("1.1 , 1.2 , 1.3 , 2.1... ")){
                    // Only this pattern uses the owning listing, prefixing its display number:
                    // listing "3" with serial 2 gives "3.2".
                    result = getQuotaNumForListingCalc(quota,listing.getDispSNo()+".", "");
                }else if(style.equals("(1) , (2) , (3) , (4) ... ")){
                    result = getQuotaNumForListingCalc(quota,"(", ")");
                }else if(style.equals("1) , 2) , 3) , 4) , 5) ... ")){
                    result = getQuotaNumForListingCalc(quota,"", ")");
                }
            }
        }
        return result;
    }

    /**
     * Places the serial number between the given start and end strings.
     */
    private static String getQuotaNumForListingCalc(Quota quota,String startFlag,String endFlag){
        StringBuilder stringBuilder = new StringBuilder(startFlag);
        stringBuilder.append(quota.getSno()).append(endFlag);
        return stringBuilder.toString();
    }

    /**
     * Always wraps the serial number in parentheses.
     */
    private static String getQuotaDefaultNo(Quota quota){
        StringBuilder stringBuilder = new StringBuilder("(");
        stringBuilder.append(quota.getSno()).append(")");
        return stringBuilder.toString();
    }
}
