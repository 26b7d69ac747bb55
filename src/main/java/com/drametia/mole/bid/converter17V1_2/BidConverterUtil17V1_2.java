/*
 * Static writers for empty V1.2 bid skeletons. A blank DXGC nests a blank DWGC, which nests blank
 * FBFX and CSXM sections and leaves its other sections to the 1.7 helper. Each level writes its
 * attributes with writerStr before starting child nodes. The blank item at the bottom is a DEXM or
 * a QDXM, chosen by quotaCalcType.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BidConverterUtil17V1_2 {

    /**
     * A null value is written as an empty string, so the attribute is always present; for example,
     * writerStr(w, "TZSY", null) gives TZSY="".
     */
    protected static void writerStr(HierarchicalStreamWriter writer, String name, String value) {
        // 属性值为null时保存为空串
        if (value != null) {
            writer.addAttribute(name, value);
        } else {
            writer.addAttribute(name, "");
        }
    }

    /**
     * Opens and closes at once, giving an element with no attributes or content.
     */
    protected static void writeNode(HierarchicalStreamWriter writer, String nodeName) {
        writer.startNode(nodeName);
        writer.endNode();
    }

    public static void writeBlankNode4DXGC(HierarchicalStreamWriter writer,
                                           ConvertConfig config, boolean quotaCalcType) {
        writer.startNode("DXGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DXGCMC", "");
        writerStr(writer, "ZBMBMC", "");
        writerStr(writer, "TZSY", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0");
        // The attributes above must come first, because an XStream writer takes attributes only
        // before a node's first child.
        writeBlankNode4DWGC(writer, config, quotaCalcType);
        writer.endNode();
    }

    public static void writeBlankNode4DWGC(HierarchicalStreamWriter writer,
                                           ConvertConfig config, boolean quotaCalcType) {
        writer.startNode("DWGC");
        writerStr(writer, "XH", "");
        writerStr(writer, "DWGCMC", "");
        writerStr(writer, "ZBMBMC", "");
        writerStr(writer, "JE", "0");
        writerStr(writer, "AQWMF", "0");
        writerStr(writer, "ZYLB", "");
        writerStr(writer, "JGXXSY", "");
        writerStr(writer, "TZSY", "");

        // The child order of every blank DWGC is DWGCF, FBFX, CSXM, QTXM, ZYCLSB, GLJHZ.
        BidConverterUtil17.writeBlankNode4DWGCF(writer);

        writeBlankNode4FBFX(writer, config, quotaCalcType);// 专业工程列表
        writeBlankNode4CSXM(writer, config, quotaCalcType);
        BidConverterUtil17.writeBlankNode4QTXM(writer, config);// 其他项目
        BidConverterUtil17.writeBlankZYCLSB(writer);// 专业材料设备
        BidConverterUtil17.writeBlankNode4GLJHZ(writer);// 工料机汇总
        writer.endNode();
    }

    public static void writeBlankNode4FBFX(HierarchicalStreamWriter writer,
                                           ConvertConfig config, boolean quotaCalcType) {
        writer.startNode("FBFX");
        writeFBGC(writer, config, quotaCalcType);
        writer.endNode();
    }

    public static void writeFBGC(HierarchicalStreamWriter writer, ConvertConfig config, boolean quotaCalcType) {
        writer.startNode("FBGC");

        writerStr(writer, "FBGCMC", "");
        writerStr(writer, "ZBMBMC", "");
        writerStr(writer, "FBGCFHJ", "0");
        // Only FBGC takes TZSY from config.getLastTZSY(); the other blank nodes write it empty.
        writerStr(writer, "TZSY", config.getLastTZSY());
        // 暂写空节点
        writeNode(writer, "QFTJ");
        writeNode(writer, "QFBZ");

        // quotaCalcType true gives a DEXM item and false gives a QDXM, the same choice
        // writeBlankNode4DECS makes.
        if (quotaCalcType) {
            BidConverterUtil17.writeBlankNode4DEXM(writer);
        } else {
            writeBlankNode4QDXM(writer);
        }

        writer.endNode();

    }

    public static void writeBlankNode4CSXM(HierarchicalStreamWriter writer,
                                           ConvertConfig config, boolean quotaCalcType) {

        // CSXM holds exactly one blank CSFBGC.
        writer.startNode("CSXM");
        writeEmptyCSGC(writer, config, quotaCalcType);
        writer.endNode();

    }

    public static void writeEmptyCSGC(HierarchicalStreamWriter writer,
                                      ConvertConfig config, boolean quotaCalcType) {
        // Unlike FBGC, the blank measure division writes no ZBMBMC and an empty TZSY. It then
        // writes a DJCS wrapper with the blank item, followed by the 1.7 blank ZJCS.
        writer.startNode("CSFBGC");
        writerStr(writer, "FBGCMC", "");
        writerStr(writer, "FBGCFHJ", "0");
        writerStr(writer, "TZSY", "");

        // 暂写空节点
        writeNode(writer, "QFTJ");
        writeNode(writer, "QFBZ");

        writeBlankNode4DECS(writer, config, quotaCalcType);
        BidConverterUtil17.writeBlankNode4ZJCS(writer, config);

        writer.endNode();
    }

    public static void writeBlankNode4DECS(HierarchicalStreamWriter writer,
                                           ConvertConfig config, boolean quotaCalcType) {

        writer.startNode("DJCS");
        if (quotaCalcType) {
            BidConverterUtil17.writeBlankNode4DEXM(writer);
        } else {
            writeBlankNode4QDXM(writer);
        }
        writer.endNode();
    }

    public static void writeBlankNode4QDXM(HierarchicalStreamWriter writer
    ) {
        // Bill-item template: texts are empty, amounts are 0, and ZYXM is "false".
        writer.startNode("QDXM");
        writerStr(writer, "XMBM", ""); // 清单项目编号
        writerStr(writer, "XMMC", ""); // 清单项目名称
        writerStr(writer, "JLDW", ""); // 计量单位
        writerStr(writer, "GCSL", "0"); // 工程数量
        writerStr(writer, "ZHDJ", "0"); // 综合单价
        writerStr(writer, "HJ", "0"); // 合 价
        writerStr(writer, "GZNR", "0"); // 工作内容
        writerStr(writer, "XMTZ", "");// 项目特征描述
        writerStr(writer, "JSGZ", ""); // 计算规则描述
        writerStr(writer, "RGF", "0"); // 人工费
        writerStr(writer, "CLF", "0"); // 材 料 费
        writerStr(writer, "SBF", "0");// 设备费
        writerStr(writer, "JXF", "0");// 机械费
        writerStr(writer, "QGF", "0");
        writerStr(writer, "LR", "0"); // 利 润
        writerStr(writer, "GF", "0"); // 规费
        writerStr(writer, "SJ", "0"); // 税金
        writerStr(writer, "ZJFS", "");
        writerStr(writer, "ZYXM", "false");
        writerStr(writer, "ZBJSLB", "");// '招标计算类别'属性
        writer.endNode();
    }
}
