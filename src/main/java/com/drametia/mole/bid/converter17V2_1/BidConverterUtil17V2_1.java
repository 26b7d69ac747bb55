/*
 * Writes placeholder XML for the bid export when a project has no single-item or unit project.
 * writeBlankNode4DXGC opens DXGC, sets its attributes, then nests a blank DWGC built by
 * writeBlankNode4DWGC. That DWGC is filled with blank sections from the V1.2 and base 17 utilities
 * plus the blank material and equipment nodes written here. Text attributes get empty strings and
 * amounts get "0".
 */
package com.drametia.mole.bid.converter17V2_1;

import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_2.BidConverterUtil17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidConverterUtil17V2_1 {

    /**
     * Writes a null value as an empty attribute, so the attribute is present either way.
     */
    protected static void writerStr(HierarchicalStreamWriter writer, String name, String value) {
        if (value != null) {
            writer.addAttribute(name, value);
        } else {
            writer.addAttribute(name, "");
        }
    }

    /**
     * Emits an element with no attributes and no children.
     */
    protected static void writeNode(HierarchicalStreamWriter writer, String nodeName) {
        writer.startNode(nodeName);
        writer.endNode();
    }

    //##################### 写空工项信息节点 #########################

    /**
     * 写空单项工程、单位工程节点
     */
    public static void writeBlankNode4DXGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        // All DXGC attributes are added before the nested DWGC is started, because an XStream
        // writer accepts attributes on a node only before its children are written.
        writer.startNode("DXGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DXGCMC", "");
        writerStr(writer, "ZBMBMC", "");
        writerStr(writer, "TZSY", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0");

        //单位工程
        writeBlankNode4DWGC(writer, config, quotaCalcType);
        writer.endNode();
    }

    protected static void writeBlankNode4DWGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        writer.startNode("DWGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DWGCMC", "");
        writerStr(writer, "ZBMBMC", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0");
        //单位工程项目增加字段
        writerStr(writer, "ZYLB", "");
        writerStr(writer, "JGXXSY", "");
        writerStr(writer, "TZSY", "");

        // The DWGC children come in a fixed order: writeBlankNode4DWGCF output, FBFX, CSXM, QTXM,
        // JGCL with ZYCLSB, and GLJHZ last.
        BidConverterUtil17.writeBlankNode4DWGCF(writer);

        //分部分项
        BidConverterUtil17V1_2.writeBlankNode4FBFX(writer, config, quotaCalcType);

        //措施项目
        BidConverterUtil17V1_2.writeBlankNode4CSXM(writer, config, quotaCalcType);

        //其它项目
        BidConverterUtil17.writeBlankNode4QTXM(writer, config);

        //主要材料设备
        writeBlankZYCLSB(writer);

        BidConverterUtil17.writeBlankNode4GLJHZ(writer);

        writer.endNode();
    }

    /**
     * 写空的甲供材料、主要材料设备节点
     */
    public static void writeBlankZYCLSB(HierarchicalStreamWriter writer) {
        // JGCL is written as a sibling just before ZYCLSB. ZYCLSB carries LJBL=0 and has three
        // empty children: ZYCL, ZYSB and ZYJX.
        writer.startNode("JGCL");
        writerStr(writer, "JGCLFHJ", "0");
        writer.endNode();

        writer.startNode("ZYCLSB");
        writerStr(writer, "LJBL", "0");
        writer.startNode("ZYCL");
        writer.endNode();
        writer.startNode("ZYSB");
        writer.endNode();
        writer.startNode("ZYJX");
        writer.endNode();
        writer.endNode();
    }
}
