/*
 * XStream converter for the listing layout wrapped in GCZJZC nodes. unmarshal looks only at
 * top-level GCZJZC children and passes each one to readContent, which walks all its descendants
 * depth-first. Entering a node extends the StructDescrp tree and advances the Counter, and FBGC,
 * DECS and DJCS nodes open a new group at the Counter's path. Each QDXM with a name or code
 * becomes a CheckZBListingData in the current group. It also becomes the target for the DEZM quota
 * rows that follow it. Results build up in instance fields that are never cleared and are read
 * through getStructs and getGroups.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 解析招标文件
 * @ClassName: CheckListingConverter17
 * @Description: 自定义Converter,实现清单读取转换
 * 
 */
public class CheckListingConverter17 implements Converter {

    private static final String GCZJZC_NODE = "GCZJZC";

    private static final String DXGC_NODE = "DXGC";

    private static final String DWGC_NODE = "DWGC";

    private static final String CSXM_NODE = "CSXM";

    private static final String FBGC_NODE = "FBGC";

    private static final String QDXM_NODE = "QDXM";

    private static final String DEZM_NODE = "DEZM";

    private static final String CSFBGC_NODE = "CSFBGC";

    private static final String DJCS_NODE = "DJCS";

    private static final String DECS_NODE = "DECS";

    /**
     * These start as detached placeholders, so a DWGC before any DXGC, or an FBGC before any DWGC,
     * attaches to a node that is not in structs.
     */
    private StructDescrp lastSubProject = new StructDescrp();

    private StructDescrp lastUnitProject = new StructDescrp();

    private List<StructDescrp> structs = new ArrayList<StructDescrp>();

    /**
     * Read by position in transAttibutesToData: indexes 0 to 4 are code, name, unit, quantity and
     * feature; 5 is the main flag; 6 and 7 are the unit price and the total.
     */
    private static final String[] TO_CHECK_ATTRIBUTES = {"XMBM", "XMMC", "JLDW", "GCSL", "XMTZ", "ZYXM", "ZHDJ", "HJ"};

    /**
     * 用于记录清单节点的ID
     * @ClassName: Counter
     * @Description: 用于记录清单节点的ID
     * 
     */
    private static class Counter {

        /*
         * idxs from left to right represent DXGC,DWGC,FBGC and FXOrCS
         */

        private int dxgc = -1;

        private int dwgc = -1;

        private int fbgc = -1;

        private int fxorcs = -1;

        public void enter(String qName) {
            if (DXGC_NODE.equals(qName)) {
                dxgc++;
                fbgc = -1;
                dwgc = -1;
            }
            else if (DWGC_NODE.equals(qName)) {
                dwgc++;
                fbgc = -1;
            }
            else if (FBGC_NODE.equals(qName)) {
                fbgc++;
                fxorcs = 0;
            }
            else if (CSFBGC_NODE.equals(qName)) {
                fbgc++;
                fxorcs = 1;
            }
            else if (CSXM_NODE.equals(qName)) {
                fbgc = -1;
            }
        }

        /**
         * Levels not yet entered print as -1. For example, a DJCS met right after CSXM prints -1
         * in the third segment.
         */
        public String toFullPath() {
            return String.format("%d.%d.%d.%d", dxgc, dwgc, fbgc, fxorcs);
        }
    }

    private Counter counter = new Counter();

    private Set<String> supportNodeNames = new HashSet<String>();

    /**
     * Placeholder group that discards added items, so QDXM nodes met before the first FBGC, DECS
     * or DJCS are dropped.
     */
    private static final CheckDataGroup<CheckZBListingData> EMPTY = new CheckDataGroup<CheckZBListingData>("") {

        @Override
        public void addItem(CheckZBListingData item) {
        }
    };

    private CheckDataGroup<CheckZBListingData> group = EMPTY;

    private List<CheckDataGroup<CheckZBListingData>> groups = new ArrayList<CheckDataGroup<CheckZBListingData>>();

    {
        // GCZJZC, DECS and DJCS are in the set, but neither enter nor Counter.enter changes
        // anything for them.
        String[] nodeNames = new String[] {GCZJZC_NODE, DXGC_NODE, DWGC_NODE, FBGC_NODE, CSXM_NODE, CSFBGC_NODE,
            DECS_NODE, DJCS_NODE};
        for (String name : nodeNames) {
            supportNodeNames.add(name);
        }
    }

    /** 当前清单指向 */
    private CheckZBListingData listing;

    @Override
    public boolean canConvert(Class type) {
        return Listing.class.equals(type);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Top-level children other than GCZJZC are stepped into and out of without being read, so
        // listings outside GCZJZC are ignored.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String qName = reader.getNodeName();
            if (GCZJZC_NODE.equals(qName)) {
                // 只读取工程造价节点中的清单数据
                readContent(reader);
            }

            reader.moveUp();
        }
        return groups;
    }

    /**
     * 读取清单数据
     */
    private void readContent(HierarchicalStreamReader reader) {
        // Recurses into every child, so QDXM and DEZM nodes are found at any depth, in document
        // order.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String qName = reader.getNodeName();
            if (supportNodeNames.contains(qName)) {
                enter(qName, reader);
            }
            if (FBGC_NODE.equals(qName) || DECS_NODE.equals(qName) || DJCS_NODE.equals(qName)) {
                // 另起分组
                group = new CheckDataGroup<CheckZBListingData>(counter.toFullPath());
                groups.add(group);
            }
            if (QDXM_NODE.equals(qName)) {
                // Every QDXM overwrites this field, including with null for a listing with no name
                // and no code. DEZM rows after such a listing are then not attached to the earlier
                // one.
                listing = transAttibutesToData(reader);
                if (listing != null)
                    group.addItem(listing);
            }
            // A DEZM attaches to the most recent QDXM read before it, even across groups, because
            // the field is not cleared when a QDXM or group ends.
            if (DEZM_NODE.equals(qName) && listing != null) {
                listing.addQuotaData(readQuota(reader));
            }
            readContent(reader);
            reader.moveUp();
        }
    }

    private CheckZBData readQuota(HierarchicalStreamReader reader) {
        // The quantity is kept as the raw GCSL string, unlike the listing quantity, which setValue
        // normalizes.
        CheckZBData quotaData = new CheckZBData();
        quotaData.setName(reader.getAttribute("XMMC"));
        quotaData.setUnit(reader.getAttribute("JLDW"));
        quotaData.setQty(reader.getAttribute("GCSL"));
        return quotaData;
    }

    private CheckZBListingData transAttibutesToData(HierarchicalStreamReader reader) {
        String[] attValues = new String[TO_CHECK_ATTRIBUTES.length];
        int pos = 0;
        for (String attr : TO_CHECK_ATTRIBUTES) {
            attValues[pos++] = reader.getAttribute(attr);
        }
        String name = attValues[1];
        String code = attValues[0];
        // Returns null when both the name and the code are empty or missing, and the caller then
        // adds nothing.
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(code)) {
            // 排除名称与编码都为空的清单
            return null;
        }
        // The main flag is true only for "true" or "1", ignoring case, so "TRUE" gives true while
        // "0" or a missing value gives false. ZHDJ and HJ are stored unconverted.
        CheckZBListingData data = new CheckZBListingData();
        data.setCode(attValues[0]);
        data.setName(attValues[1]);
        data.setUnit(attValues[2]);
        // 工程数量
        data.setQty(setValue(attValues[3]));
        // 项目特征
        data.setFeature(attValues[4]);
        // 是否主项
        data.setMain("true".equalsIgnoreCase(attValues[5]) || "1".equalsIgnoreCase(attValues[5]));
        // 综合单价
        data.setCtrlPrice(attValues[6]);
        // 综合合价
        data.setCtrlTotal(attValues[7]);

        return data;
    }

    /**
     * A missing or non-numeric GCSL becomes "0". A number is formatted by
     * StringUtil.formatDecimalByDef.
     */
    private String setValue(String str) {
        String result = "0";
        if (str == null) {
            return result;
        }
        double d;
        try {
            d = Double.valueOf(str);
            result = StringUtil.formatDecimalByDef(d);
        }
        catch (NumberFormatException e) {
            result = "0";
        }

        return result;
    }

    /**
     * A DXGC adds a new root to structs, and a DWGC becomes a child of it and the current unit
     * project. An FBGC adds a child named from its FXGCMC attribute. The counter is updated
     * afterward for every supported node.
     */
    private void enter(String qName, HierarchicalStreamReader reader) {
        if (DXGC_NODE.equals(qName)) {
            lastSubProject = new StructDescrp();
            lastSubProject.setName(reader.getAttribute("DXGCMC"));
            structs.add(lastSubProject);
        }
        else if (DWGC_NODE.equals(qName)) {
            StructDescrp desp = new StructDescrp();
            lastSubProject.addChild(desp);
            desp.setName(reader.getAttribute("DWGCMC"));
            desp.setExtra(reader.getAttribute("ZYLB"));
            lastUnitProject = desp;
        }
        else if (FBGC_NODE.equals(qName)) {
            StructDescrp desp = new StructDescrp();
            lastUnitProject.addChild(desp);
            desp.setName(reader.getAttribute("FXGCMC"));
        }
        counter.enter(qName);
    }

    public List<StructDescrp> getStructs() {
        return structs;
    }

    public List<CheckDataGroup<CheckZBListingData>> getGroups() {
        return groups;
    }
}
