/*
 * XStream converter that reads a bid document's listing tree into groups of CheckZBListingData,
 * keyed by a dotted position path. It also builds a tree of StructDescrp names for projects, unit
 * projects and sections. unmarshal walks every descendant depth-first through readContent.
 * Entering a node updates both the StructDescrp tree and the Counter. FXGC, DECS and DJCS nodes
 * open a new group at the Counter's current path, and each QDXM that has a name or a code goes
 * into the current group. All of this state lives in instance fields that are never reset, and
 * getStructs and getGroups read the results after unmarshal.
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
 * @ClassName: CheckListingConverter
 * @Description: 自定义Converter,实现清单读取转换
 * 
 */
public class CheckListingConverter implements Converter {

    private static final String CSFXGC_NODE = "CSFXGC";

    private static final String CSXM_NODE = "CSXM";

    private static final String DWGC_NODE = "DWGC";

    private static final String DXGC_NODE = "DXGC";

    private static final String DECS_NODE = "DECS";

    private static final String DJCS_NODE = "DJCS";

    private static final String FXGC_NODE = "FXGC";

    private static final String QDXM_NODE = "QDXM";

    /**
     * These start as detached placeholders, so a DWGC before any DXGC, or an FXGC before any DWGC,
     * attaches to a node that is not in structs.
     */
    private StructDescrp lastSubProject = new StructDescrp();

    private StructDescrp lastUnitProject = new StructDescrp();

    private List<StructDescrp> structs = new ArrayList<StructDescrp>();

    /**
     * The order matters, because transAttibutesToData reads the values by position: index 0 is the
     * code, 1 the name, 2 the unit, 3 the quantity and 4 the feature.
     */
    private static final String[] TO_CHECK_ATTRIBUTES = {"XMBM", "XMMC", "JLDW", "GCSL", "XMTZ"};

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
            else if (FXGC_NODE.equals(qName)) {
                fbgc++;
                fxorcs = 0;
            }
            else if (CSFXGC_NODE.equals(qName)) {
                fbgc++;
                fxorcs = 1;
            }
            else if (CSXM_NODE.equals(qName)) {
                fbgc = -1;
            }
        }

        /**
         * Levels not yet entered print as -1. For example, a DECS right after a CSXM that follows
         * an FXGC yields "0.0.-1.0".
         */
        public String toFullPath() {
            return String.format("%d.%d.%d.%d", dxgc, dwgc, fbgc, fxorcs);
        }
    }

    private Counter counter = new Counter();

    private Set<String> supportNodeNames = new HashSet<String>();

    /**
     * Placeholder group that discards added items, so QDXM nodes met before the first FXGC, DECS
     * or DJCS are dropped rather than failing.
     */
    private static final CheckDataGroup<CheckZBListingData> EMPTY = new CheckDataGroup<CheckZBListingData>("") {

        @Override
        public void addItem(CheckZBListingData item) {
        }
    };

    private CheckDataGroup<CheckZBListingData> group = EMPTY;

    private List<CheckDataGroup<CheckZBListingData>> groups = new ArrayList<CheckDataGroup<CheckZBListingData>>();

    {
        // DECS and DJCS are in this set, but neither enter nor Counter.enter reacts to them, so
        // they open a group at the current path without moving the counter.
        String[] nodeNames = new String[] {DXGC_NODE, DWGC_NODE, FXGC_NODE, CSXM_NODE, CSFXGC_NODE, DECS_NODE,
            DJCS_NODE};
        for (String name : nodeNames) {
            supportNodeNames.add(name);
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return Listing.class.equals(type);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        readContent(reader);
        // Returns the same list that getGroups exposes, and each further call appends to it.
        return groups;
    }

    /**
     * 读取清单数据
     */
    private void readContent(HierarchicalStreamReader reader) {
        // Every child is recursed into whatever its name, so QDXM nodes are found at any depth and
        // the counter sees nodes in document order.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String qName = reader.getNodeName();
            if (supportNodeNames.contains(qName)) {
                enter(qName, reader);
            }
            // The group opens after enter has run, so its path already includes this node's
            // counter update.
            if (FXGC_NODE.equals(qName) || DECS_NODE.equals(qName) || DJCS_NODE.equals(qName)) {
                // 另起分组
                group = new CheckDataGroup<CheckZBListingData>(counter.toFullPath());
                groups.add(group);
            }
            if (QDXM_NODE.equals(qName)) {
                String name = reader.getAttribute("XMMC");
                String code = reader.getAttribute("XMBM");
                // A QDXM whose XMMC and XMBM are both empty or missing is skipped, but its
                // children are still visited.
                if (!StringUtil.isStringEmptyOrNull(name) || !StringUtil.isStringEmptyOrNull(code))
                    group.addItem(transAttibutesToData(reader));// 不是空内容
            }
            readContent(reader);
            // Matches the moveDown above after the recursion returns, which leaves the reader on
            // the parent for the next hasMoreChildren check.
            reader.moveUp();
        }
    }

    private CheckZBListingData transAttibutesToData(HierarchicalStreamReader reader) {
        String[] attValues = new String[TO_CHECK_ATTRIBUTES.length];
        int pos = 0;
        for (String attr : TO_CHECK_ATTRIBUTES) {
            attValues[pos++] = reader.getAttribute(attr);
        }
        CheckZBListingData data = new CheckZBListingData();
        data.setCode(attValues[0]);
        data.setName(attValues[1]);
        data.setUnit(attValues[2]);
        // 工程数量
        data.setQty(setValue(attValues[3]));
        // 项目特征
        data.setFeature(attValues[4]);

        return data;
    }

    /**
     * A missing or non-numeric GCSL becomes "0", so "abc" gives "0". A number is formatted by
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
     * A DXGC adds a new root to structs. A DWGC becomes a child of the latest DXGC and the new
     * current unit project. An FXGC becomes a child of the latest DWGC. The counter is then
     * updated for every supported node.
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
        else if (FXGC_NODE.equals(qName)) {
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
