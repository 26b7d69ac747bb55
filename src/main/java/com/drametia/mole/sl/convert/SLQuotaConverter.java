/*
 * Reads a quota element into a new Quota and adds it to the listing found under "Listing" in the
 * context. Each child node sets one field. A CONCRETECODE value is recorded in a map keyed by the
 * quota's ID path, and this map is kept in the config's external info so code holding the same
 * config can read it later. For system quotas, a trailing L is removed from the code. Export
 * writes nothing.
 */
package com.drametia.mole.sl.convert;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 定额转换
 */
public class SLQuotaConverter implements Converter {
    /**
     * 配置
     */
    private ConvertConfig config;
    /**
     * 调整信息
     */
    private Map<String, String> adjustInfo;

    /**
     * 构造
     * 
     * @param config
     */
    public SLQuotaConverter(ConvertConfig config) {
        // If the config already holds a HashMap in its external info, that map is reused, so
        // adjustments from several quotas build up in one map.
        this.config = config;
        Object data = config.getExternalInfo();
        if (!(data instanceof HashMap)) {
            // Otherwise a new map is made and stored back into the config, which replaces any
            // other external info it held.
            adjustInfo = new HashMap<String, String>();
            this.config.setExternalInfo(adjustInfo);
        } else {
            adjustInfo = (Map<String, String>) data;
        }
    }

    @Override
    public boolean canConvert(Class type) {
        if (Quota.class == type) {
            return true;
        }
        return false;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        Quota quota = new Quota();
        BaseItem ownerItem = (BaseItem) context
                .get("Listing");
        // The quota is added to the listing before the nodes are read, so its ID path already
        // reflects this parent when it is used as a key.
        if (ownerItem instanceof Listing) {
            ownerItem.add(quota);
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = reader.getNodeName().toUpperCase();
            String value = reader.getValue();
            if ("QUOTACODE".equals(name)) {
                quota.setCode(value);
            } else if ("QUOTADEF".equals(name)) {
                // The QUOTADEF text is turned into a quota database code by QuotaDefSingleton, and
                // it is not stored as read.
                quota.setQuotaDef(QuotaDefSingleton.getQuotaDBCode(value));
            } else if ("QUOTANAME".equals(name)) {
                quota.setName(value);
            } else if ("UNIT".equals(name)) {
                quota.setCalcUnit(value);
            } else if ("QUANTITY".equals(name)) {
                // The quantity is passed as the raw string.
                quota.setQty(value);
            } else if ("CONCRETECODE".equals(name)) {
                // 系数调整
                if (!StringUtil.isStringEmptyOrNull(value)) {
                    // An empty or null CONCRETECODE records nothing.
                    adjustInfo.put(quota.getIDPath(), value);
                }
            }
            // The system-quota check runs after every child node, using whichever fields have been
            // set so far.
            if (QuotaAdjustDealer.isSysQuota(quota)) {
                // 系统定额去掉编码末尾的L
                String code = quota.getCode();
                if (!StringUtil.isStringEmptyOrNull(code)) {
                    // The last character is upper-cased before the comparison, so "1-1L" and
                    // "1-1l" both become "1-1".
                    String strLast = code.substring(code.length() - 1)
                            .toUpperCase();
                    if ("L".equals(strLast)) {
                        code = code.substring(0, code.length() - 1);
                        quota.setCode(code);
                    }
                }
            }
            reader.moveUp();
        }
        return quota;
    }
}
