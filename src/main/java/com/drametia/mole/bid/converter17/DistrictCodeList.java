/*
 * Holds the district name and code pairs read from the price code file and finds a pair by exact
 * name.
 */
package com.drametia.mole.bid.converter17;

import java.util.List;

public class DistrictCodeList
{
    private List<DistrictCode> distCodes;

    /**
     * @return the distCodes
     */
    public List<DistrictCode> getDistCodes()
    {
        return distCodes;
    }

    /**
     * @param distCodes
     *            the distCodes to set
     */
    public void setDistCodes(List<DistrictCode> distCodes)
    {
        this.distCodes = distCodes;
    }

    /**
     * 根据地区名称查找匹配的地区
     */
    public DistrictCode getCodeByDistName(String distName)
    {

        // A linear scan returns the first entry whose name equals distName, or null if none does,
        // so later duplicates are never reached.
        for (DistrictCode distCode : distCodes)
        {
            String dist = distCode.getName();
            if (distName.equals(dist))
            {
                return distCode;
            }
        }
        return null;
    }
}
