/*
 * Exports a unit project's material and equipment sections in the V2.1 layout. marshal first
 * stores the CLF total that MainMateNSBUtil computes for the unit project in clf, then hands off
 * to the V1.2 marshal. The LJBL ratio and each item's BL ratio are computed against clf, so those
 * hooks must run after marshal has set it for the same unit project. Each list node (ZYCL, ZYSB,
 * CL, SB) wraps one CLXX or SBXX per item, and every item also receives the JZDJ, FXCBFD and BL
 * attributes from writeAdditionAttr.
 */
package com.drametia.mole.bid.converter17V2_1;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.mole.bid.converter17V1_2.BidUnitProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidUnitProjectConverter17V2_1 extends BidUnitProjectConverter17V1_2 {

    /**
     * Holds 0.0 until the first marshal call and is overwritten at the start of every marshal, so
     * a reused converter rates items against the unit project being marshalled.
     */
    private double clf = 0.0;
    private MainMateNSBUtil zyclsbUtil=new MainMateNSBUtil();
    public BidUnitProjectConverter17V2_1(ConvertConfig config) {
        super(config);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        UnitProject unitproject = (UnitProject) source;
        // Must be set before super.marshal, since writeZYCLSBAttr and writeAdditionAttr read clf
        // when computing ratios.
        clf = zyclsbUtil.getProjectCLF(unitproject);
        super.marshal(source, writer, context);
    }

    @Override
    protected void writeZYCLSBAttr(HierarchicalStreamWriter writer, UnitProject unitproject) {
        // LJBL is the unit project's ratio against clf, written through writerDec with precision
        // 2.
        writerDec(writer, "LJBL", zyclsbUtil.calcZYCLSBRatio(unitproject,clf), 2);
    }

    @Override
    protected void writeMateHJ(HierarchicalStreamWriter writer, Material mate,long uid) {
        // Totals are written only when both quantity and price are exported; if either flag is
        // off, SQHJ and SHHJ are both the literal "0".
        if (config.isExportZYQty() && config.isExportZYPrice()) {
            writerDec(writer, "SQHJ", getMateSQHJ(mate,uid), -2);
            writerDec(writer, "SHHJ", getMateSHHJ(mate,uid), -2);
        } else {
            writerStr(writer, "SQHJ", "0");
            writerStr(writer, "SHHJ", "0");
        }
    }

    /**
     * 写主材信息节点
     */
    @Override
    public void writeZYCLNode(HierarchicalStreamWriter writer,String costQuotaName,List<Material> mainMatelist,long uid) {
        //主材信息节点
        writer.startNode("ZYCL");
        // An empty list still produces an empty ZYCL element; items here pass exportMain=true,
        // unlike writeCLNode.
        if (!mainMatelist.isEmpty()) {
            for (Material mate : mainMatelist) {
                writeCLXX(writer,costQuotaName, uid,mate,true);
            }
        }
        writer.endNode();
    }

    /**
     * 写主设信息节点
     */
    @Override
    public void writeZYSBNode(HierarchicalStreamWriter writer, String costQuotaName, List<Equipment> mainSblist, long uid) {
        //主设节点
        writer.startNode("ZYSB");
        if (!mainSblist.isEmpty()) {
            for (Equipment mateEquip : mainSblist) {
                writeSBXX(writer,costQuotaName,uid,mateEquip,true);
            }
        }
        writer.endNode();
    }

    /**
     * 写材料信息节点
     */
    @Override
    public void writeCLNode(HierarchicalStreamWriter writer, String costQuotaName, List<Material> clMateList, long uid) {
        // Same shape as writeZYCLNode but for ordinary materials, so exportMain is false.
        writer.startNode("CL");
        if (!clMateList.isEmpty()) {
            for (Material mate : clMateList) {
                writeCLXX(writer, costQuotaName, uid, mate,false);
            }
        }
        writer.endNode();
    }

    /**
     * 写设备信息节点
     */
    @Override
    public void writeSBNode(HierarchicalStreamWriter writer, String costQuotaName, long uid,List<Equipment> equipments) {
        // Same shape as writeZYSBNode but with exportMain false.
        writer.startNode("SB");
        if (!equipments.isEmpty()) {
            for (Equipment mateEquip : equipments) {
                writeSBXX(writer, costQuotaName, uid, mateEquip,false);
            }
        }
        writer.endNode();
    }

    public void writeSBXX(HierarchicalStreamWriter writer, String costQuotaName, long uid,Equipment mateEquip,boolean exportMain) {
        writer.startNode("SBXX");
        // Each Equipment must be a MateEquipment, or the cast throws ClassCastException. Its
        // Material feeds both the equipment attributes and the shared addition attributes.
        MateEquipment mEq = (MateEquipment) mateEquip;
        Material mate = mEq.getMaterial();
        writeEquipmentAttr(writer, mEq, uid, costQuotaName,exportMain,mate);
        writeAdditionAttr(writer, mate, uid);
        writer.endNode();
    }

    public void writeCLXX(HierarchicalStreamWriter writer, String costQuotaName, long uid, Material mate,boolean exportMain) {
        writer.startNode("CLXX");
        writeMateAttr(writer, mate, uid, costQuotaName, exportMain);
        writeAdditionAttr(writer, mate, uid);
        writer.endNode();
    }

    private void writeAdditionAttr(HierarchicalStreamWriter writer, Material mate, long uID) {
        writerStr(writer, "JZDJ", StringUtil.formatDecimalByDef(mate.getStandardPrice()));
        writeFXCBFDAttr(writer, mate);

        //写材料比率
        if ("SB".equals(mate.getRCJType()) && mate.isJg()) {
            writerStr(writer, "BL", "0");
        } else {
            writerDec(writer, "BL", zyclsbUtil.calcMateRatio(mate,uID,clf), 2);
        }
    }

    /**
     * Overridable hook: the base writes the coefficient through writerDec with precision 2, and
     * BidUnitProjectConverter17V2_1_1 replaces it with a signed text form.
     */
    protected void writeFXCBFDAttr(HierarchicalStreamWriter writer, Material mate) {
        writerDec(writer, "FXCBFD", mate.getFxCoef(), 2);
    }

}
