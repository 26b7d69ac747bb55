/*
 * Serializes a cost project into a bid document rooted at a GCZJZC node and reads such a document
 * back, building on the BidProjectConverter17V2_2 converter. marshal temporarily points the static
 * PrintCons.costItem at the project, writes the survey and then, in a fixed order, the price
 * attributes, fee summary (GCFYHZ with provisional-amount ZDJEHZ inside it), survey and design
 * fees (KCSJF), construction fees with sub-projects (JAGCF), equipment (SBGZF) and other fees
 * (JSQTF). Most money values come from cloned cost tables and are written as zero when
 * config.isExportListing() is set, except for items flagged with the zdStr marker. The
 * simulated-listing flag on the shared ConvertConfig is set from the survey's pricing method
 * before anything depends on it, both when writing (writeGCZJZCInfo) and when reading
 * (setSurveyValue). On import, readChild dispatches each child node to a reader that matches fee
 * items by name in the project's cost tables or appends new ones.
 */
package com.drametia.mole.bid.converter17V3_0;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.mole.bid.converter.strict.StrictImportUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V2_2.BidProjectConverter17V2_2;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidProjectConverter17V3_0 extends BidProjectConverter17V2_2 {

    /**
     * Fee-name mapping option passed to getFeeName for the GCFYHZ, JAGCFHZ and JSQTF items; looked
     * up by rule name in the constructor.
     */
    protected Option gcfyhzTabOption;
    /**
     * Fee-name mapping option used only for the KCF and SJF items under KCSJF.
     */
    protected Option kcsjfTabOption;
	protected Option zdjeOption;
	/**
	 * Marker written to the ZD attribute of provisional items; on import, an attribute equal to it
	 * is the only thing that sets an item's ZD flag.
	 */
	private static final String zdStr="暂定";

    @Override
    protected void writeEmptySubProject(HierarchicalStreamWriter writer, Project project) {
        // Writes a placeholder DXGC node when the project has no sub-projects; the project's
        // quota-pricing flag is passed on to shape it.
        BidConverterUtil17V3_0.writeBlankNode4DXGC(writer, config, project.isQuotaPricingType());
    }

    public BidProjectConverter17V3_0(ConvertConfig config) {
        super(config);
        // Each option is looked up once per converter, so one instance serves the whole marshal or
        // unmarshal pass.
        gcfyhzTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_ProjectGCFYHZCostTab");
        kcsjfTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_ProjectKCSJFCostTab");
        zdjeOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_ProjectZDJECostTab");
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        project = (Project) source;
        // Precision of the project's "Total" parameter, used when formatting the overall price
        // strings in the GCZJZC attributes.
        int prjDec = project.getProjectParam().getPrecision(project, "Total");
        // Precision handed to writerDec for every money amount below; quantities and unit prices
        // use -3 instead, and equipment prices are rounded with the same -2 through
        // FuncMath.roundFloatTo.
        int dec = -2;
        // PrintCons.costItem is static, so the previous value is saved here and put back once the
        // GCZJZC node is closed.
        Object oldCostItem = PrintCons.costItem;
        // 设置关联
        PrintCons.costItem = project;
		Survey survey = project.getSurvey();
		// The survey goes out before GCZJZC is opened; writeGCZJZCInfo then reads the pricing
		// method from it.
		context.convertAnother(survey);
		writer.startNode("GCZJZC");
        // writeGCZJZCInfo must run straight after startNode: it adds the node's attributes, which
        // have to precede any child, and it sets the simulated-listing flag that getJAGCFHJ and
        // the fee writers read later.
        String totalValue = getZZJ(project, survey, prjDec);
        writeGCZJZCInfo(writer, totalValue, project, survey); // 工程总价造册
		//工程费用汇总
        writeGCFYHZCostItem(writer, project, gcfyhzTabOption, dec);

        //勘察设计费
        writeKCSJF(writer, kcsjfTabOption, project, dec);
        writeJAGCFCostItem(writer, context, project,prjDec, dec);

        writeSBFItem(writer, project, dec); //设备购置费
        // Other construction fees are taken from the GCQTF table and written as JSQTF, with their
        // names mapped through the GCFYHZ option.
        writeCostItem(writer, gcfyhzTabOption, "JSQTF", "JSQTFXM", "GCQTF", project, dec);

        writer.endNode();
        PrintCons.costItem = oldCostItem;
        // Closes the material code map store only after the whole document has been written.
        MaterialCodeMapService.closeCodeMap("FJXMLCodeMap.db");
    }

    private void writeKCSJF(HierarchicalStreamWriter writer, Option option, Project project, int dec) {
        CostTab tab = project.getCostTabByCode("KCSJF");
        // Stays 0.0 when there is no KCSJF table or when a listing is exported, so HJ is always
        // written.
        Double hj= 0.0;
        CostTab costTab = null;
        if (tab != null) {
            costTab=CostTabAssembler.cloneCostTab(tab);
            // In listing export the overall HJ is 0, while the KCF and SJF items below may still
            // show amounts if they are provisional.
            if(!config.isExportListing())
                hj=costTab.getTotal();
        }
        //1、writer.startNode(nodeName); 2、writerDec(writer,"HJ", hj, dec); 3、list中的每一项写入 4.writer.endNode();
        writer.startNode("KCSJF");
        writerDec(writer,"HJ", hj, dec);
        // Both KCF and SJF read their items from the same cloned KCSJF table; a null table makes
        // each write its blank placeholder instead.
        writeKCFItem(writer, option, project,dec,"KCF","KCFXM",costTab,"KCF");
        writeSJFItem(writer, option, project, dec,"SJF","SJFXM",costTab,"SJF");
        writer.endNode();
    }

    private void writeKCFItem(HierarchicalStreamWriter writer, Option option, Project project, int dec,String nodeName,String childnodeName,CostTab costTab,String code) {
        List<SLKCListing> items = null;
        CalcCostItem costItem = null;
        // getItemByCode runs twice, once for the test and once for the value; the KCF node is only
        // opened when the item exists.
        if (costTab != null && (costTab.getItemByCode(code) != null)) {
            costItem=costTab.getItemByCode(code);
            writer.startNode(nodeName);
            writeCostItemValueAttribute(writer, option, dec, costItem);
            // The KCF children are the project's survey listing rows, not children of the KCF cost
            // item.
            items = project.getSlkcListingModels();
            if (!CollectionUtil.isEmpty(items)) {
                for (SLKCListing item : items) {
                    // The parent's provisional flag decides whether rows show price and total in
                    // listing export; XH comes from indexOf, which returns the first equal entry's
                    // position.
                    writeKCFSubItem(writer, childnodeName, item,items.indexOf(item), dec,costItem.isZDItem());
                }
            } else {
                // With no listing rows, a blank KCFXM child is still written inside KCF.
                BidConverterUtil17V3_0.writeBlankNode4KCFItem(writer,config,childnodeName);
            }
            writer.endNode();
        } else {
            BidConverterUtil17V3_0.writeBlankNode4KCF(writer, config,nodeName,childnodeName);
        }
    }

    private void writeSJFItem(HierarchicalStreamWriter writer, Option option, Project project, int dec,String nodeName,String childnodeName,CostTab costTab, String code) {
        List<BaseItem> items = null;
        if (costTab != null && (costTab.getItemByCode(code) != null)) {
            CalcCostItem costItem=costTab.getItemByCode(code);
            writer.startNode(nodeName);
            writeCostItemValueAttribute(writer, option, dec, costItem);
            items=costItem.getChildren();
            if (!CollectionUtil.isEmpty(items)) {
                for (BaseItem item : items) {
                    // Every child of the SJF item must be a FlatCalcCostItem, or this cast throws
                    // ClassCastException.
                    FlatCalcCostItem ctSum = (FlatCalcCostItem) item;
                    writeCostItemValue(writer, option,childnodeName,ctSum, dec);
                }
            } else {
                BidConverterUtil17V3_0.writeBlankNode4FYZC(writer, config,childnodeName);
            }
            writer.endNode();
        } else {
            BidConverterUtil17V3_0.writeBlankNode4SJF(writer, config,nodeName,childnodeName);
        }
    }

    private void writeKCFSubItem(HierarchicalStreamWriter writer, String childnodeName, SLKCListing item,int index, int dec,boolean exportHJ) {
        // A null row is skipped without opening a node, so it leaves no gap in the output.
        if (item==null) return;
        writer.startNode(childnodeName);
        double hj =0.0;
        double dj =0.0;
        // Price and total are zeroed only when a listing is exported and the parent KCF item is
        // not provisional; quantity is always written.
        if (!config.isExportListing() || exportHJ) {
            hj = item.getTotal();
            dj=item.getPrice();
        }
        // XH is 1-based: the row at index 0 is numbered "1".
        writerStr(writer, "XH", Integer.toString(index+1));
        writerStr(writer, "XMMC", item.getName());
        writerStr(writer, "GZNR", item.getXMNR());
        writerStr(writer, "JLDW", item.getUnit());
        // Quantity and unit price go to -3 precision, the row total to the caller's dec.
        writerDec(writer, "GCL", item.getQty(), -3);
        writerDec(writer, "DJ", dj, -3);
        writerDec(writer, "HJ", hj, dec);
        writer.endNode();
    }

    private void writeSBFItem(HierarchicalStreamWriter writer, Project project, int dec) {  //设备购置费
        // An empty or null equipment list yields only the blank SBGZF placeholder from the util
        // class.
        List<UserEquipment> userEquipments = project.getEquipmentList().getUserEquipments();
        if (!CollectionUtil.isEmpty(userEquipments)) {
            writer.startNode("SBGZF");
            double hj =0.0;
            if (!config.isExportListing()) {
                // The equipment total is read from the project's result value set under "SBGZF",
                // not summed from the rows below.
                hj=ValueSetUtil.getValue("SBGZF",project.getResultValueSet());
            }
            writerDec(writer, "HJ", hj, dec);
            // Serial numbers start at 1 and follow list order, for example the third equipment
            // gets XH "3".
            for (int i = 0; i <= userEquipments.size() - 1; i++) {
                writeSBFItemValue(writer, project,i+1, userEquipments.get(i), dec);
            }
            writer.endNode();
        } else {
            BidConverterUtil17V3_0.writeBlankNode4SBF(writer, config);
        }
    }

    private void writeSBFItemValue(HierarchicalStreamWriter writer, Project project, int serialNo, UserEquipment userEquipment, int dec) {
        if (userEquipment != null) {
            writer.startNode("SBXM");
            writerStr(writer, "XH",Integer.toString(serialNo));
            writerStr(writer, "SBMC", userEquipment.getName());
            writerStr(writer, "GGXH", userEquipment.getSpec());
            writerStr(writer, "DW", userEquipment.getUnit());
            writerDec(writer, "SL",userEquipment.getQty(project.getId()), -3);
            // Money values here are written as formatted strings with writerStr, unlike the
            // writerDec amounts elsewhere; they stay "0" in listing export unless the equipment is
            // provisional.
            String hj = "0";
            String  sbdj= "0";
            String  zhdj = "0";
            // Provisional equipment always shows its amounts, even when a listing is exported.
            if (!config.isExportListing() || userEquipment.isZDItem()) {
                hj = StringUtil.formatDecimalByDef(userEquipment.getAllTotal(project.getId()));
                // SBDJ is the base price and ZHDJ the price, each rounded with
                // FuncMath.roundFloatTo(…, -2) before formatting.
                sbdj=StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(userEquipment.getBasePrice(),-2));
                zhdj=StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(userEquipment.getPrice(),-2));
            }
            writerStr(writer, "SBDJ", sbdj);
            writerStr(writer, "ZHDJ", zhdj);
            writerStr(writer, "HJ", hj);
            // ZD holds the marker for provisional equipment and an empty string otherwise.
            writerStr(writer, "ZD", userEquipment.isZDItem()?zdStr:"");
            writer.endNode();
        }
    }

    private void writeJAGCFCostItem(HierarchicalStreamWriter writer,  MarshallingContext context, Project project,int prjDec, int dec) {
        Survey survey = project.getSurvey();
        // Depends on the simulated-listing flag already set by writeGCZJZCInfo earlier in marshal.
        String totalValue = getJAGCFHJ(project, survey, prjDec);
        String jgclf = getJGCLF(project, prjDec); // 甲供材料费
        //1.writer.startNode(nodeName); 2.writeGCZJZC 3.writeCostItem 4.list中的每一项写入 5.writer.endNode();
        writer.startNode("JAGCF");
        // The GCZJZC block is written again here, inside JAGCF, with the construction total and
        // the owner-supplied material fee.
        writeGCZJZC(writer, survey, totalValue, jgclf); //  工程造价组成
        writeCostItem(writer, gcfyhzTabOption, "JAGCFHZ", "JAGCFXM", "JAGCF", project, dec);
		// Every child of the project is cast to SubProject and written as a DXGC node through the
		// marshalling context.
		List<BaseItem> items = project.getChildren();
		if (!CollectionUtil.isEmpty(items)) {
			for (BaseItem item : items) {
				writeObj(context, writer, "DXGC",(SubProject)item);
			}
		} else {
			writeEmptySubProject(writer, project);
		}
        writer.endNode();
    }

    /**
     * Outside simulated-listing mode the result is the same overall total used for GCZJZC; in that
     * mode it is the JAGCF table total formatted to prjDec, or null when the table is missing.
     */
    private String getJAGCFHJ(Project project, Survey survey, int prjDec) {
    	//总价表
    	if (!config.isSListingCalcType()) {
        	return getZZJ(project, survey, prjDec);
    	}
    	//标段项目作为独立的建安总价支持，只需要取建安总价中合计类型的值
    	CostTab costTab = project.getCostTabByCode("JAGCF");
		// A null result is passed on to writeGCZJZC as the total value.
		if (costTab == null) {
			return null;
		}
		double total = costTab.getTotal();
	    return StrictImportUtil.formatNum2StringAsPre(total,prjDec);
    }


	protected void writeGCZJZCInfo(HierarchicalStreamWriter writer, String totalValue, Project project, Survey survey) {
        // Every write resets the simulated-listing flag and sets it only when the survey's pricing
        // method equals "模拟清单计价" exactly.
        String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(), "计价方式");
		config.setSListingCalcType(false);
        if (costtype.equals("模拟清单计价")) {
			config.setSListingCalcType(true);  //模拟清单
        }
        // All four price strings start as the same total; the chosen listing or budget type
        // decides which one reaches the output, the rest being blanked.
        String tbbj = totalValue;
        String tbxj = totalValue;
        String jgjsj = totalValue;
        String htzj = totalValue;
        // An explicit bid listing type in the config wins over the budget type text.
        ConvertConfig.BidListType bidListingType = config.getBidListingType();
        if (bidListingType != null) {
            writeAttriByBidListingType(writer, survey, costtype, tbbj, tbxj, jgjsj, htzj, bidListingType);
        } else {
            writeAttriByBzlb(writer, survey, costtype, tbbj, tbxj, jgjsj, htzj);
        }
    }

    protected void writeAttriByBidListingType(HierarchicalStreamWriter writer, Survey survey, String costtype, String tbbj, String tbxj, String jgjsj, String htzj, ConvertConfig.BidListType bidListingType) {
        // Ordinal+1 maps the first enum constant to case 1 (all prices blank), the second to the
        // limit price and the third to the bid price; later constants fall back to the budget-type
        // text.
        switch (bidListingType.ordinal() + 1) {
            case 1:
                writeGCZJZCAttribute(writer, costtype, "",  "", "", "");
                break;
            case 2:
                writeGCZJZCAttribute(writer, costtype,  tbxj, "",  "", "");
                break;
            case 3:
                writeGCZJZCAttribute(writer, costtype, "", tbbj,  "", "");
                break;
            default:
                writeAttriByBzlb(writer, survey, costtype, tbbj, tbxj, jgjsj, htzj);
        }
    }

    protected void writeAttriByBzlb(HierarchicalStreamWriter writer, Survey survey, String costtype, String tbbj, String tbxj, String jgjsj, String htzj) {
        // A budget type set on the config overrides the survey's "编制类型" item.
        String budgetType = config.getBzlb();
        if (StringUtil.isStringEmptyOrNull(budgetType)) {
            budgetType = SurveyUtil.getSurveyItemValue(survey, "编制类型");
        }
        // Checks run in this order and the first contains() match wins, so a text holding both
        // "工程量清单" and "招标控制价" is treated as a bill of quantities with all prices blank.
        if (budgetType.contains("工程量清单")) {
            writeGCZJZCAttribute(writer, costtype, "",  "", "", "");  //清单
        } else if (budgetType.contains("招标控制价")) {
            writeGCZJZCAttribute(writer, costtype,  tbxj, "", "", "");
        } else if (budgetType.contains("投标报价")) {
            writeGCZJZCAttribute(writer, costtype, "", tbbj,  "", "");
        } else if (budgetType.contains("合同价")) {
            writeGCZJZCAttribute(writer, costtype,  "", "",  htzj, "");
        } else if (budgetType.contains("竣工结算")) {
            writeGCZJZCAttribute(writer, costtype,  "", "", "", jgjsj);
        } else if (budgetType.contains("模拟清单")) {
            writeGCZJZCAttribute(writer, costtype,   "", "",  "", "");  //清单
        }else if (budgetType.contains("最高投标限价")){
            writeGCZJZCAttribute(writer, costtype,tbxj, "",  "", "");
        } else {
            writeGCZJZCAttribute(writer, costtype, "", "",  "", "");
        }
    }

    private void writeGCZJZCAttribute(HierarchicalStreamWriter writer, String jjfs, String tbxj, String tbbj, String htzj, String jgjsj) {
    	// Outside simulated-listing mode ZGTBXJ and TBBJ are blanked, so only HTZJ and JGJSJ can
    	// carry the total.
    	if (!config.isSListingCalcType()) {
			tbxj = "";
			tbbj = "";
		}
		writer.addAttribute("ZGTBXJ", StringUtil.null2String0(tbxj));
	    // TBBJ goes through writerDecStr while the other three are added as plain attributes.
	    writerDecStr(writer,"TBBJ", StringUtil.null2String0(tbbj));
	    writer.addAttribute("HTZJ", StringUtil.null2String0(htzj));
	    writer.addAttribute("JGJSJ", StringUtil.null2String0(jgjsj));
	    writeTZSY(writer);
	}

    private void writeCostItem(HierarchicalStreamWriter writer, Option option, String nodeName,  String childnodeName, String tabCode, Project project, int dec) {
        CostTab tab = project.getCostTabByCode(tabCode); //通过费用代码获取费用表
        // The table is cloned and items are read from the copy; a null clone leaves items null,
        // which leads to the placeholder branch.
        CostTab costTab=CostTabAssembler.cloneCostTab(tab);
        List<BaseItem> items = null;
        if (costTab != null) {
            items = costTab.getChildren();
        }
        if (!CollectionUtil.isEmpty(items)) {
            writer.startNode(nodeName);
            // costTab is non-null here because items is only non-empty when the clone exists.
            Double  hj=config.isExportListing()?0.0:costTab.getTotal();
            writerDec(writer,"HJ", hj, dec);

            int exportCnt = 0;
            for (BaseItem item : items) {
                FlatCalcCostItem ctSum = (FlatCalcCostItem) item;
                // Sum rows are skipped, so HJ carries the total and only the component items are
                // listed.
                if (costTab.isSumItem(ctSum)) {
                    continue;
                }
                exportCnt++;
                writeCostItemValue(writer, option, childnodeName,ctSum, dec);
            }

            // If every item was a sum row, a blank child node keeps the summary node from being
            // empty.
            if (exportCnt == 0) {
                BidConverterUtil17.writeBlankNode4QTFYZC(writer, config, childnodeName);
            }
            writer.endNode();
        } else {
            // An empty table writes a placeholder only for JSQTF and JAGCFHZ; any other node name
            // writes nothing at all.
            if ("JSQTF".equalsIgnoreCase(nodeName)) {
                BidConverterUtil17V3_0.writeBlankNode4JSQTF(writer, config);
            } else if ("JAGCFHZ".equalsIgnoreCase(nodeName)) {
                BidConverterUtil17V3_0.writeBlankNode4JAGCFHZ(writer, config);
            }
        }
    }

    private void writeGCFYHZCostItem(HierarchicalStreamWriter writer, Project project, Option option, int dec) {
        CostTab tab = project.getCostTabByCode("ZCBF");
        CostTab costTab = CostTabAssembler.cloneCostTab(tab);
        // GCFYHZ is always opened; ZJ stays 0.0 without a ZCBF table or in listing export.
        Double  zj = 0.0;
        List<BaseItem> items = null;
        if (costTab != null) {
            if (!config.isExportListing()) {
                zj = costTab.getTotal();
            }
            items=costTab.getChildren();
        }
        writer.startNode("GCFYHZ");
        writerDec(writer,"ZJ", zj, dec);
        // Unlike writeCostItem, sum rows are not filtered here, so every child of ZCBF is written
        // as GCFYXM.
        if (!CollectionUtil.isEmpty(items)) {
            for (BaseItem item : items) {
                FlatCalcCostItem ctSum = (FlatCalcCostItem) item;
                writeGCFYItemValue(writer, option,"GCFYXM", ctSum, dec);
            }
        } else {
            BidConverterUtil17V3_0.writeBlankNode4GCFYXM(writer, config);
        }

        //增加暂定金额汇总
        writeZDJECostItem(writer, project, option, dec);
        // ZDJEHZ is nested inside GCFYHZ, which is where readGCFYHZ looks for it on import.
        writer.endNode();
    }

	private void writeZDJECostItem(HierarchicalStreamWriter writer, Project project, Option option, int dec) {
		CostTab tab = project.getCostTabByCode("ZDJE");
		CostTab costTab = CostTabAssembler.cloneCostTab(tab);
		Double zj = 0.0;
		List<BaseItem> items = null;
		if (costTab != null) {
			// The provisional-amount total is written even in listing export; there is no
			// isExportListing check here.
			zj = costTab.getTotal();
			items = costTab.getChildren();
		}

		// A null or empty ZDJE table yields the blank ZDJEHZ placeholder.
		if (!CollectionUtil.isEmpty(items)) {
			writer.startNode("ZDJEHZ");
			writerDec(writer, "HJ", zj, dec);
			for (BaseItem item : items) {
				FlatCalcCostItem ctSum = (FlatCalcCostItem) item;
				writeGCFYItemValue(writer, option, "ZDJEXM", ctSum, dec);
			}
			writer.endNode();
		} else {
			BidConverterUtil17V3_0.writeBlankNode4ZDJEHZ(writer, config);
		}

	}

    private void writeGCFYItemValue(HierarchicalStreamWriter writer, Option option, String nodeName,  Object obj, int dec) {
        if (obj != null) {
			FlatCalcCostItem costitem = (FlatCalcCostItem) obj;
			writer.startNode(nodeName);
			writerStr(writer, "XH", costitem.getSno());
			String  feeName=getFeeName(config,option,costitem.getName(),costitem.getCode());
			writerStr(writer, "XMMC",feeName);
			// In listing export JE is "0" unless the node is ZDJEXM or the mapped name contains
			// "暂定金额"; for example, a GCFYXM item with an unrelated name is written as "0".
			if(config.isExportListing() && !StringUtil.sameStr(nodeName,"ZDJEXM") && !feeName.contains("暂定金额") )
			{
				writerStr(writer,"JE", "0");
			}else{
				writerDec(writer,"JE", costitem.getTotal(), dec);
			}
			// A null comment becomes an empty BZ attribute.
			String bz=costitem.getComment()==null?"":costitem.getComment();
			writerStr(writer, "BZ",bz);
			writer.endNode();
		}
    }

    private void writeCostItemValue(HierarchicalStreamWriter writer, Option option, String nodeName, Object obj, int dec) {
        if (obj != null) {
            FlatCalcCostItem costitem = (FlatCalcCostItem) obj;
            writer.startNode(nodeName);
            writeCostItemValueAttribute(writer, option, dec, costitem);
            writer.endNode();
        }
    }

    private void writeCostItemValueAttribute(HierarchicalStreamWriter writer, Option option, int dec, CalcCostItem costItem) {
        writerStr(writer, "XH", costItem.getSno());
        String  feeName=getFeeName(config,option,costItem.getName(),costItem.getCode());
        writerStr(writer, "XMMC",feeName);
        String xmnr=costItem.getWorkContent()==null?"":costItem.getWorkContent();
        writerStr(writer, "XMNR", xmnr);
        // Shared by the KCF and SJF parent nodes and by their child items: JE becomes "0" in
        // listing export unless the item is provisional.
        if(config.isExportListing() && !costItem.isZDItem())
        {
            writerStr(writer,"JE", "0");
        }else{
            writerDec(writer,"JE", costItem.getTotal(), dec);
        }
        // ZD carries the marker only for provisional items, so readCalcCostItem can restore the
        // flag.
        writerStr(writer, "ZD", costItem.isZDItem()?zdStr:"");
    }



	/**
	 * Returns the code for FlatCalcCostItem and CostTabSum items, and an empty string for any
	 * other type or for null.
	 */
	public String getItemCode(BaseItem item) {
		if (item instanceof FlatCalcCostItem) {
			return ((FlatCalcCostItem) item).getCode();
		} else if (item instanceof CostTabSum) {
			return ((CostTabSum) item).getCode();
		}
		// instanceof is false for null, so a null item also falls through to here.
		return "";
	}

	public String getItemName(BaseItem item) {
		if (item instanceof FlatCalcCostItem) {
			return ((FlatCalcCostItem) item).getName();
		} else if (item instanceof CostTabSum) {
			return ((CostTabSum) item).getName();
		}
		return "";
	}

	@Override
	protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
	    super.setSurveyValue(reader,survey);
		// The HTXS attribute is stored in the survey's "合同形式" item.
		setSurveyItemValue(survey,"合同形式",reader.getAttribute("HTXS"));

        // Sets the simulated-listing flag from the survey while reading, before readChild checks
        // it to decide which sections to import.
        SurveyItem sItem = survey.getItemByName("计价方式");
		if ("模拟清单计价".equals(sItem.getValue())) {
			config.setSListingCalcType(true);
        } else {
			config.setSListingCalcType(false);
        }

	}

	@Override
    protected void readGCZJZC(HierarchicalStreamReader reader, UnmarshallingContext context, Project project, Survey survey) {
		super.readGCZJZC(reader, context, project,survey);
    }
	
	@Override
	protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
		// Each call handles exactly one child node; the moveUp at the end keeps the reader
		// balanced even for node names that match no branch.
		reader.moveDown(); 
		String nodeName = reader.getNodeName();
		Survey survey = project.getSurvey();
		if ("GCFYHZ".equals(nodeName)) {
			readGCFYHZ(project, reader);
        }else if ("KCSJF".equals(nodeName) && config.isSListingCalcType()) {
			readKCSJF(project, reader);
		} else if ("JAGCF".equals(nodeName)) {
			readJAGCF(project, reader, context, survey);
		} else if ("SBGZF".equals(nodeName) && config.isSListingCalcType()) {
			readSBF(project, reader);
        } else if ("JSQTF".equals(nodeName) && config.isSListingCalcType()) {
			readJSQTF(project, reader);
		}
		reader.moveUp();
	}
	private void readJAGCF(Project project, HierarchicalStreamReader reader,
			UnmarshallingContext context, Survey survey) {
		// The ZBJGCLF attribute of JAGCF is stored in the survey's "招标甲供材料费" item.
		setSurveyItemValue(survey, "招标甲供材料费", reader.getAttribute("ZBJGCLF"));
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("JAGCFHZ".equals(nodeName)) {
				readJAGCFHZ(project, reader);
			} else if ("DXGC".equals(nodeName)) {
				// Each DXGC node is handed to the context with the project as parent and
				// SubProject as the target type; the returned value is not used here.
				context.convertAnother(project, SubProject.class);
			}
			reader.moveUp();
		}
	}
	private void readJAGCFHZ(Project project, HierarchicalStreamReader reader) {
		
		// JAGCFHZ items are only read in simulated-listing mode, and only into an existing JAGCF
		// table.
		if (!config.isSListingCalcType()) {
			return ;
		}
		
		CostTab costTab = project.getCostTabByCode("JAGCF"); //通过费用代码获取费用表
		if (costTab == null) {
			return ;
		}
		readCalcCostItemCommon(reader, costTab, "JAGCFXM");
	}
	
	private void readSBF(Project project, HierarchicalStreamReader reader) {
		EquipmentList equipmentList = project.getEquipmentList();
		while(reader.hasMoreChildren()){
			reader.moveDown();		
			String nodeName = reader.getNodeName();
			if ("SBXM".equals(nodeName)) {
				// Each SBXM row creates a new equipment entry appended at the end of the user
				// equipment list before its fields are filled.
				UserEquipment newUserEquip = new UserEquipment();
				// The insert position is the current list size, so rows keep their document order.
				equipmentList.insertSingleUserEquipment(project,newUserEquip,equipmentList.getUserEquipments().size());
				newUserEquip.setDeviceCode(reader.getAttribute("XH")); //设备 编号
				newUserEquip.setName(reader.getAttribute("SBMC"));//名称
				newUserEquip.setSpec(reader.getAttribute("GGXH"));// 规格型号
				newUserEquip.setUnit(reader.getAttribute("DW"));  //单位
				// Quantity is set through modifyQty with the project, while the prices are set
				// directly.
				newUserEquip.modifyQty(project, readDecValue(reader, "SL"));
				newUserEquip.setPrice(readDecValue(reader, "ZHDJ"));
				newUserEquip.setBasePrice(readDecValue(reader, "SBDJ"));  //原价
				String isZD=reader.getAttribute("ZD");
				// The ZD flag is only ever set to true; a missing or different attribute leaves
				// the default.
				if (zdStr.equals(isZD)){
					newUserEquip.setZD(true);
				}

			}
			reader.moveUp();
		}
	}
	private void readJSQTF(Project project, HierarchicalStreamReader reader) {
		CostTab costTab = project.getCostTabByCode("GCQTF");
		if (costTab == null) {
			return ;
		}
		// The GCQTF table is cleared first, so the imported items replace the previous ones
		// instead of being merged with them.
		costTab.clear();
		readCalcCostItemCommon(reader, costTab, "JSQTFXM");

		// The sum row is found by the table's sum code, then by the name "合计", and otherwise
		// created; in each case it ends up with the sum code.
		CalcCostItem sumItem = costTab.getItemByCode(costTab.getSumCode());
		if (sumItem == null) {
			sumItem = costTab.getItemByName("合计");
			if (sumItem == null) {
				sumItem = new FlatCalcCostItem();
				sumItem.setName("合计");
				costTab.add(sumItem);
			}
			sumItem.setCode(costTab.getSumCode());
		}
		// A 100 rate with a base expression of the other items' codes makes the sum row equal
		// their total.
		sumItem.setRate(100.D);
		sumItem.setDefaultRate(100.D);
		StringBuilder sb = new StringBuilder();
		// Skips the sum row itself and any child that is not a CalcCostItem; for items with codes
		// A and B the expression becomes "A+B".
		for (BaseItem bItem : costTab.getChildren()) {
			if (bItem == sumItem || !(bItem instanceof CalcCostItem)) {
				continue;
			}
			sb.append(((CalcCostItem) bItem).getCode()).append("+");
		}
		// Removes the trailing "+"; with no other items the expression stays empty.
		if (sb.length() > 0 ) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sumItem.setBaseExpression(sb.toString());
	}
	private void readCalcCostItemCommon(HierarchicalStreamReader reader,
			CostTab costTab, Object xmNodeName) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// Only children with the given item node name are read; others are stepped over.
			if (xmNodeName.equals(nodeName)) {
				readCalcCostItem(reader, costTab);				
			}
			reader.moveUp();
		}
	}
	private void readKCSJF(Project project, HierarchicalStreamReader reader) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// Both KCF and SJF content is read into the same KCSJF table.
			if ("KCF".equals(nodeName)) {
				readKCF(project,reader);
			}
			if ("SJF".equals(nodeName)) {
				 readSJF(project,reader);
			}
			reader.moveUp();
		}
	}

	private void readKCF(Project project,HierarchicalStreamReader reader){
	    CostTab costTab = project.getCostTabByCode("KCSJF");
        if (costTab == null) {
            return;
        }
        // The KCF node's own attributes are read as a cost item first, then its KCFXM children
        // become survey listing rows.
        readCalcCostItem(reader, costTab);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// The listing rows go to the project's SLKC list and not into the cost table.
			if ("KCFXM".equals(nodeName)) {
				readKCFXM(reader, project);
			}
			reader.moveUp();
		}
	}
	private void readKCFXM(HierarchicalStreamReader reader, Project project) {
		String mc = reader.getAttribute("XMMC");
		SLKCListing model=new SLKCListing();
		// Each row is appended, so importing twice into the same project adds the rows twice.
		project.getSlkcListingModels().add(model);
		model.setName(mc);
		model.setXMNR(reader.getAttribute("GZNR"));
	    model.setUnit(reader.getAttribute("JLDW"));
	    String dj=StringUtil.null2Str0(reader.getAttribute("DJ")); //单价
	    String gcl=StringUtil.null2Str0(reader.getAttribute("GCL")); //工程量
	    double price=0.0;
	    double qty=0.0;
	    // Non-numeric or missing DJ and GCL values leave price and quantity at 0.0.
	    if (NumberUtil.isDouble(dj)) {
	        price=Double.valueOf(dj);
        }
	    if (NumberUtil.isDouble(gcl)) {
            qty=Double.valueOf(gcl);
        }
	    model.setPrice(price);
	    model.setQty(qty);
	}

	private void readSJF(Project project,HierarchicalStreamReader reader) {
		CostTab costTab = project.getCostTabByCode("KCSJF");
		if (costTab == null) {
			return;
		}
		// The SJF node itself and each SJFXM child are read as items of the KCSJF table.
		readCalcCostItem(reader, costTab);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("SJFXM".equals(nodeName)) {
				readCalcCostItem(reader, costTab);
			}
			reader.moveUp();
		}
	}

	private void readGCFYHZ(Project project, HierarchicalStreamReader reader) {
		CostTab zcbCostTab = project.getCostTabByCode("ZCBF");
		CostTab zdCostTab = project.getCostTabByCode("ZDJE");

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// Fee items go to ZCBF and provisional amounts to ZDJE; either is skipped when its
			// table is missing.
			if ("GCFYXM".equals(nodeName) && zcbCostTab != null) {
				readCalcCostItem(reader, zcbCostTab);
			} else if("ZDJEHZ".equals(nodeName) && zdCostTab != null){
				readZDJEHZ(reader, zdCostTab);
			}
			reader.moveUp();
		}
	}

	private void readZDJEHZ(HierarchicalStreamReader reader, CostTab zdCostTab) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("ZDJEXM".equals(nodeName)) {
				readCalcCostItem(reader, zdCostTab);
			}
			reader.moveUp();
		}
	}

	private CalcCostItem readCalcCostItem(HierarchicalStreamReader reader, CostTab costTab) {
		String mc = reader.getAttribute("XMMC");
		String bz = reader.getAttribute("BZ");
		String xmnr = reader.getAttribute("XMNR");
		String zd = reader.getAttribute("ZD");
		String je = StringUtil.null2Str0(reader.getAttribute("JE"));
		boolean isZD = zdStr.equals(zd);

		// Items are matched by name, so an existing row keeps its code and serial number and only
		// has its attributes updated.
		CalcCostItem calcCostItem = costTab.getItemByName(mc);
		if (calcCostItem == null) {
			calcCostItem = new FlatCalcCostItem();
			costTab.add(calcCostItem);
			calcCostItem.setSno(reader.getAttribute("XH"));
			// A new item gets the code "CODE" followed by the table's subSize() taken after the
			// add.
			calcCostItem.setCode(new StringBuilder("CODE").append(costTab.subSize()).toString());
			calcCostItem.setName(mc);
		}

		// Only provisional items with a numeric JE, other than "勘察费", get their amount fixed
		// through rate 100 and a base expression.
		if (isZD && NumberUtil.isDouble(je) && !StringUtil.sameStr(mc,"勘察费")) {
			calcCostItem.setRate(100.D);
			calcCostItem.setDefaultRate(100.D);
			// A non-zero JE such as "1200.5" becomes the base expression "1200.5"; a zero JE keeps
			// the rate change but leaves the expression unchanged.
			if (!NumberUtil.doubleIsZero(Double.valueOf(je))) {
				calcCostItem.setBaseExpression(je);
			}
		}

		// The provisional flag is only set, never cleared, by import.
		if (isZD) {
			calcCostItem.setZD(true);
		}

		// Work content and comment are always overwritten, with null when the attribute is absent.
		calcCostItem.setWorkContent(xmnr);
		calcCostItem.setComment(bz);
		return calcCostItem;
	}
	
    @Override
    protected void setInCtrlPriceMode(Project project, HierarchicalStreamReader reader) {
        String jjlx=readStrValue(reader, "JJLX");//计价类型
        String bzlb=readStrValue(reader, "BZLB");//编制类别
        // && binds tighter than ||: the mode applies when BZLB contains "招标控制价", or when JJLX is
        // "模拟清单计价" and BZLB contains "最高投标限价".
        if ((bzlb.indexOf("招标控制价")>=0)||
        	StringUtil.sameStr(jjlx,"模拟清单计价") &&bzlb.indexOf("最高投标限价")>=0
            ) {
        	 // Projects on the 17 cost quota are marked as in bidding; all others as in price
        	 // control.
        	 if(project.is17CostQuota()) {
             	project.setInBiding(true);
             }else {
                 project.setInControlling(true);
             } 
        }
    }

}
