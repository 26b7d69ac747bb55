/*
 * Turns one unit-project XML element into a UnitProject through XStream. unmarshal reads the name,
 * category and totals from attributes, creates the project through
 * BidProjectHelper.bidprojectCtrl, then walks the child elements and hands each known node name to
 * a reader. Those readers fill cost tabs in the first spec listing, the material and equipment
 * lists, and the project's result value set. The readers share inherited state: nameCode maps item
 * names to codes, and set collects main-material keys. readZY fills set and addMaterial consults
 * it, so a material is only flagged as main if its ZYCLSB entry came before the YSJG element in
 * the document.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLUnitProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidPrintUnitProjectConverter extends XMLUnitProjectConverter {

    /**
     * Accepted unit categories. A category read from the file or from the config that is not in
     * this list is replaced by its first entry before it is converted against the cost quota.
     */
    private static final List<String> SUPPORT_UNITS = CollectionUtil.createList(new String[]{"土建", "安装", "市政",
            "园林", "修缮", "装饰", "爆破", "市政维护", "构筑物", "仿古建筑", "古建筑保护修复"});

    public BidPrintUnitProjectConverter(ConvertConfig config){
        super(config);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A missing or empty DWGCMC attribute makes unmarshal return null, so no unit project is
        // created and none of the children are read.
        String name = reader.getAttribute("DWGCMC");
        if (name == null || "".equals(name)) {
            return null;
        }
        String zylbValue = BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ZYLB", reader.getAttribute("ZYLB"));
        // The configured unit types are used up one per call: each unit project takes the head of
        // the list and removes it. The nth unit project read therefore gets the nth configured
        // type, and an empty entry keeps the category from the file. The removal changes the list
        // held by config.
        List<String> unitTypes = config.getUnitTypes();
        if (!CollectionUtil.isEmpty(unitTypes)) {
            String readUnitType = unitTypes.get(0);
            if (!StringUtil.isStringEmptyOrNull(readUnitType)) {
                zylbValue = readUnitType;
            }
            unitTypes.remove(0);
        }
        if (StringUtil.isStringEmptyOrNull(zylbValue) || !SUPPORT_UNITS.contains(zylbValue)) {
            zylbValue = "土建";
        }
        // The checked category is mapped through the current project's cost quota before the unit
        // project is created, so the value passed to addUnitProject can differ from the one in the
        // XML.
        zylbValue = CostQuotaUtil.convertUnitType(zylbValue, BidProjectHelper.bidprojectCtrl.getProject().getCostQuota());
        UnitProject unitproject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);
        if (unitproject != null) {
            unitproject.setTotal(readDecValue(reader, "JE"));
            ValueSet vs = unitproject.getResultValueSet();
            // The AQWMF attribute is stored under the result key AQSGFHJ, while GF keeps its own
            // name as the key.
            vs.setValue("AQSGFHJ", readDecValue(reader, "AQWMF"));
            vs.setValue("GF", readDecValue(reader, "GF"));
            String nodeName = "";
            // initRead must run before any child is read, because FBFX and CSXM captions are
            // converted with whatever it puts in the context or resets on the controller.
            initRead(context, unitproject);
            Map<String, List<Material>> map = new HashMap<String, List<Material>>();
            // Children are handled in document order, and unknown node names are skipped. The map
            // is shared by YSJG and ZYCLSB so that materials found in one can be matched in the
            // other.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("FBFX".equals(nodeName)) {
                    readFBFX(reader, context, unitproject);
                } else if ("CSXM".equals(nodeName)) {
                    readCSXM(reader, context, unitproject);
                } else if ("QTXM".equals(nodeName)) {
                    readQTXM(reader, unitproject);
                } else if ("YSJG".equals(nodeName)) {
                    readGLJHZ(reader, context, map, unitproject);
                } else if ("DWGCF".equals(nodeName)) {
                    readDWGCF(reader, context, unitproject);
                } else if ("ZYCLSB".equals(nodeName)) {
                    readZYCLSB(reader, context, map);
                } else if ("GF".equals(nodeName)) {
                    readGF(reader, unitproject, "GF");
                } else if ("SJ".equals(nodeName)) {
                    readSJ(reader, unitproject, "ZJHZ");
                }
                reader.moveUp();
            }
            return unitproject;
		}
		return unitproject;
	}

	/**
	 * Updates an existing flat item inside the tab named name (ZJHZ from unmarshal) instead of
	 * adding one. The item is found by the code that nameCode gives for the XMMC text. Nothing
	 * changes if the spec listing, the tab or a flat item with that code is missing.
	 */
	private void readSJ(HierarchicalStreamReader reader, UnitProject unitProject, String name) {
		SpecListing spec = getFirstSpecLisintg(unitProject);
		if (spec == null) {
			return;
		}
		IScript object = spec.getObjectByName(name);
		if (object == null) {
			return;
		}
		CostTab tab = null;
		// A StepCost wraps its tab and is unwrapped. Any other object found under the name is cast
		// to CostTab.
		if (object instanceof StepCost) {
			StepCost cost = (StepCost) object;
			tab = cost.getCostTab();
		} else {
			tab = (CostTab) object;
		}
		String code = this.nameCode.get(readStrValue(reader, "XMMC"));
		IScript is = tab.getObjectByName(code);
		if (is instanceof FlatCalcCostItem) {
			FlatCalcCostItem flatItem = (FlatCalcCostItem) is;
			flatItem.setSno(this.readStrValue(reader, "XH"));
			double fl = this.readDecValue(reader, "FL");
			// A zero or missing FL is read as 100. The base is then taken from JSJC when JSJC is
			// numeric, and otherwise worked back from the amount. Example: JE 300 and FL 3 give
			// 300 / 3 * 100 = 10000 as the base.
			fl = fl == 0 ? 100.0 : fl;
			double je = this.readDecValue(reader, "JE");
			String jsjc = this.readStrValue(reader, "JSJC");
			double js = 0.0;
			if (!StringUtil.isStringEmptyOrNull(jsjc)) {
				if (NumberUtil.isDouble(jsjc)) {
					js = Double.valueOf(jsjc);
				} else {
					js = je / fl * 100;
				}
			} else {
				js = je / fl * 100;
			}

			flatItem.setRate(fl);
			flatItem.setTotal(je);
			flatItem.getBase().setValue(FuncMath.roundFloatTo2(js, -5));
		}
	}

	/**
	 * Replaces the contents of the named tab (GF from unmarshal) with flat items rebuilt from the
	 * XML. The tab is cleared first, so reading GF twice keeps only the last element's rows.
	 */
	private void readGF(HierarchicalStreamReader reader, UnitProject unitProject, String name) {
		SpecListing spec = getFirstSpecLisintg(unitProject);
		if (spec == null) {
			return;
		}
		IScript object = spec.getObjectByName(name);
		if (object == null) {
			return;
		}
		CostTab tab = null;
		if (object instanceof StepCost) {
			StepCost cost = (StepCost) object;
			tab = cost.getCostTab();
		} else {
			tab = (CostTab) object;
		}
		tab.clear();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// A GFSJXM or GFXM node becomes an item itself, and then each of its children is read
			// as an item too. Parent and child rows both land in the tab as flat level-1 items, in
			// document order.
			if (StringUtil.sameStr("GFSJXM", nodeName) || StringUtil.sameStr("GFXM", nodeName)) {
				readGFSJXM(reader, tab);
			}
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				readGFSJXM(reader, tab);
				reader.moveUp();
			}
			reader.moveUp();
		}
	}
	
	/**
	 * Builds one flat level-1 item from the current node and appends it to tab. Rate and base
	 * follow the same rules as readSJ. The code comes from nameCode by XMMC, so a name with no
	 * mapping gets whatever nameCode.get returns for it.
	 */
	private void readGFSJXM(HierarchicalStreamReader reader, CostTab tab) {
		FlatCalcCostItem calc = new FlatCalcCostItem();
		calc.setCode(this.nameCode.get(readStrValue(reader, "XMMC")));
		calc.setSno(this.readStrValue(reader, "XH"));
		calc.setName(this.readStrValue(reader, "XMMC"));
		double fl = this.readDecValue(reader, "FL");
		fl = fl == 0 ? 100.0 : fl;
		double je = this.readDecValue(reader, "JE");
		String jsjc = this.readStrValue(reader, "JSJC");
		double js = 0.0;
		if (!StringUtil.isStringEmptyOrNull(jsjc)) {
			if (NumberUtil.isDouble(jsjc)) {
				js = Double.valueOf(jsjc);
			} else {
				js = je / fl * 100;
			}
		} else {
			js = je / fl * 100;
		}

		calc.setRate(fl);
		calc.setTotal(je);
		calc.getBase().setValue(FuncMath.roundFloatTo(js, -5));

		calc.setLevel(1);
		tab.add(calc);
	}

    @Override
    protected void initRead(UnmarshallingContext context, UnitProject unitproject) {
        if (CostItemUtil.isUnitCost(unitproject)) {
            context.put("SPECLISTING_PROJECT", BidProjectHelper.bidprojectCtrl.getSpecListing(unitproject));
        } else {
            BidProjectHelper.bidprojectCtrl.stepindex = 0;
        }
    }

    @Override
    protected void readFBFX(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // BUSINESS_TYPE is set to FX before any caption is converted, so every nested Caption
        // conversion started here runs with that marker in the context. Only FXGC children are
        // converted.
        context.put("BUSINESS_TYPE", "FX");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("FXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void readCSXM(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // Same as readFBFX, but it marks the context with CS and converts CSFXGC children.
        context.put("BUSINESS_TYPE", "CS");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("CSFXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    /**
     * Dispatches the other-item sections to their readers by node name: QTFY, ZLJ, JRG, ZCBF and
     * ZYZGJ. Unknown children are skipped.
     */
    @Override
    protected void readQTXM(HierarchicalStreamReader reader, UnitProject unitproject) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("QTFY".equals(nodeName)) {
                readQTFYTab(reader, unitproject);
            } else if ("ZLJ".equals(nodeName)) {
                readZLJE(reader, unitproject);
            } else if ("JRG".equals(nodeName)) {
                readJRG(reader, unitproject);
            } else if ("ZCBF".equals(nodeName)) {
                readZCBF(reader, unitproject);
            } else if ("ZYZGJ".equals(nodeName)) {
                readZYGCZGJ(reader, unitproject);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void readFBFXForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context,
                                       UnitProject unitproject) {
        // The unit-cost variant reads the same FXGC children with the same FX marker as readFBFX.
        context.put("BUSINESS_TYPE", "FX");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("FXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void readCSXMForUnitCost(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitproject) {
        // The unit-cost variant reads the same CSFXGC children with the same CS marker as
        // readCSXM.
        context.put("BUSINESS_TYPE", "CS");
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("CSFXGC".equals(nodeName)) {
                context.convertAnother(unitproject, Caption.class);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void readQTFYTab(HierarchicalStreamReader reader, UnitProject unitproject) {
        List<String> mcList = new ArrayList<String>();
        List<String> dwList = new ArrayList<String>();
        List<String> xhList = new ArrayList<String>();
        List<String> bzList = new ArrayList<String>();
        List<Double> jeList = new ArrayList<Double>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // the subtotal row is skipped
            if (!readStrValue(reader, "XMMC").contains("其他项目费小计")){
                mcList.add(reader.getAttribute("XMMC"));
                dwList.add(reader.getAttribute("JLDW"));
                bzList.add(readStrValue(reader, "BZ"));
                xhList.add(readStrValue(reader, "XH"));
                jeList.add(readDecValue(reader, "JE"));
            }
            reader.moveUp();
        }
        // Nothing is merged when no rows were read or when the project has no children. Spec
        // listings without a CostTab named QT are passed over.
        if (!mcList.isEmpty() && unitproject.hasChildren()) {
            for (BaseItem baseItem : unitproject.getChildren()) {
                if (baseItem instanceof SpecListing) {
                    SpecListing spec = (SpecListing) baseItem;
                    IScript qt = spec.getObjectByName("QT");
                    if (qt instanceof CostTab) {
                        CostTab qtCostTab = (CostTab) qt;
                        for (int i = 0; i < mcList.size(); i++) {
                            String mc = mcList.get(i);
                            // Rows are matched to existing items by name. An unmatched row gets a
                            // new item at rate 100, coded from the current item count: a tab with
                            // 3 sub items gives CODE3.
                            CalcCostItem calc = this.getCalcCostItemByName(qtCostTab, mc);
                            if (calc == null) {
                                calc = qtCostTab.createCalcCostItem();
                                calc.setName(mc);
                                calc.setSno(xhList.get(i));
                                calc.setUnits(dwList.get(i));
                                calc.setRate(100.0);
                                calc.setCode("CODE" + qtCostTab.subSize());
                                qtCostTab.add(calc);
                            }
                            calc.setTotal(jeList.get(i));
                            calc.setComment(bzList.get(i));
                            // Each row's amount is added to the tab's existing total rather than
                            // replacing it. On the last row, the total rounded by
                            // FuncMath.roundFloatTo is written into the item named 合计.
                            qtCostTab.setTotal(qtCostTab.getTotal() + jeList.get(i));
                            if (i == mcList.size() - 1) {
                                CalcCostItem calcSum = getCalcCostItemByName(qtCostTab, "合计");
                                calcSum.setTotal(FuncMath.roundFloatTo(qtCostTab.getTotal(), 0));
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void readZLJE(HierarchicalStreamReader reader, UnitProject unitproject) {

        // Rebuilds the interim-cost tab of the first spec listing from ZLJZC rows and publishes
        // its total as the ZLJE result value. The tab is cleared first, and count numbers the new
        // items ZLJE1, ZLJE2 and so on in document order.
        SpecListing spec = getFirstSpecLisintg(unitproject);
        int count = 0;
        if (spec == null) {
            return;
        }
        CostTab iCost = spec.getInterimCost();
        iCost.clear();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZLJZC".equals(nodeName)) {

                FlatCalcCostItem iCostItem = new FlatCalcCostItem();
                iCost.add(iCostItem);
                count++;
                String sno = readStrValue(reader, "XH");
                iCostItem.setSno(sno);
                iCostItem.setCode("ZLJE" + count);
                iCostItem.setName(readStrValue(reader, "XMMC"));
                iCostItem.setUnits(readStrValue(reader, "JLDW"));
                iCostItem.setRemark(readStrValue(reader, "BZ"));
                iCostItem.setRate(100.0);
                iCostItem.setDefaultRate(100.0);
                String je = readStrValue(reader, "JE");
                if (je != null) {
                    try {
                        // The raw JE text is kept as the base expression. The parse only sets the
                        // item total, so a non-numeric JE leaves that item's total unset while its
                        // row is still added.
                        iCostItem.setBaseExpression(je);
                        iCostItem.setTotal(Double.valueOf(je));
                    } catch (NumberFormatException e) {
                        // 不处理，按原流程转换
                    }
                }
                // The tab total uses readDecValue instead of the parsed text, so it grows even
                // when the item's own total could not be set.
                iCost.setTotal(iCost.getTotal() + readDecValue(reader, "JE"));
            }
            reader.moveUp();
        }
        ValueSet vs = unitproject.getResultValueSet();
        vs.setValue("ZLJE", iCost.getTotal());
    }

    /**
     * Passes each child of the day-work node to readDayWorkSubItem. The day-work cost is not
     * cleared first, so items are appended to what it already holds.
     */
    private void readJRG(HierarchicalStreamReader reader, UnitProject unitproject) {
        SpecListing spec = getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        DayWorkCost dayCost = spec.getDayWorkCost();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            readDayWorkSubItem(reader, dayCost, nodeName);
            reader.moveUp();
        }
    }

    @Override
    protected void readZCBF(HierarchicalStreamReader reader, UnitProject unitproject) {
        SpecListing spec = getFirstSpecLisintg(unitproject);
        if (spec == null) {
            return;
        }
        CostTab cCost = spec.getContractorCost();
        cCost.clear();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZCBFY".equals(nodeName)) {
                FlatCalcCostItem costItem = new FlatCalcCostItem();
                String name = readStrValue(reader, "XMMC");
                costItem.setCode(this.nameCode.get(name));
                costItem.setName(name);
                costItem.setWorkContent(readStrValue(reader, "FWNR"));
                String xmjz = readStrValue(reader, "XMJZ");
                // An empty or missing XMJZ leaves the base unset. A non-empty XMJZ must be numeric.
                // Double.valueOf throws NumberFormatException otherwise, and nothing here catches it.
                if (!StringUtil.isStringEmptyOrNull(xmjz)) {
                    costItem.getBase().setValue(Double.valueOf(xmjz));
                }
                double rate = readDecValue(reader, "FL");
                // A zero or missing FL becomes a rate of 100, the same default the other flat-item
                // readers use.
                costItem.setRate(rate == 0 ? 100.0 : rate);
                double je = readDecValue(reader, "JE");
                costItem.setTotal(je);
                cCost.setTotal(cCost.getTotal() + je);
                cCost.add(costItem);
            }
            reader.moveUp();
        }
        ValueSet vs = unitproject.getResultValueSet();
        vs.setValue("ZCBFWF", cCost.getTotal());
    }

    @Override
    protected void readZYGCZGJ(HierarchicalStreamReader reader, UnitProject unitproject) {
        SpecListing spec = getFirstSpecLisintg(unitproject);
        int count = 0;
        if (spec == null)
            return;
        CostTab iCost = spec.getZYGCZGCost();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZYZGJZC".equals(nodeName)) {
                String name = readStrValue(reader, "XMMC");
                // Rows without a name are skipped. The loop's own moveUp is jumped over by
                // continue, so it has to be called here to keep the reader in step.
                if (StringUtil.isStringEmptyOrNull(name)) {
                    reader.moveUp();
                    continue;
                }
                FlatCalcCostItem iCostItem = new FlatCalcCostItem();
                iCostItem.setRate(100.0);
                iCost.add(iCostItem);
                // count goes up only for rows that are kept, so codes run ZYGCZGJ1, ZYGCZGJ2 and
                // so on with no gaps for skipped rows.
                count++;
                String sno = readStrValue(reader, "XH");
                iCostItem.setSno(sno);
                iCostItem.setCode("ZYGCZGJ" + count);
                iCostItem.setName(name);
                iCostItem.setUnits(readStrValue(reader, "JLDW"));
                iCostItem.setRemark(readStrValue(reader, "BZ"));
                String je = readStrValue(reader, "JE");
                // An empty JE is treated as "0", so the base expression, item total and tab total
                // all get zero for that row.
                je = StringUtil.isStringEmptyOrNull(je) ? "0" : je;
                iCostItem.setBaseExpression(je);
                iCostItem.setTotal(Double.valueOf(je));
                iCost.setTotal(iCost.getTotal() + Double.valueOf(je));
            }
            reader.moveUp();
        }
        ValueSet vs = unitproject.getResultValueSet();
        vs.setValue("ZYGCZGJ", iCost.getTotal());
    }

    @Override
    protected void readZYCLSB(HierarchicalStreamReader reader, UnmarshallingContext context, Map<String, List<Material>> map) {

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("ZYCL".equals(nodeName)) {
                readZY(reader, "CLXM");
            } else if ("ZYSB".equals(nodeName)) {
                readZY(reader, "SBXM");
            } else if ("ZYJX".equals(nodeName)) {
                readZY(reader, "JXXM");
            }

            reader.moveUp();
        }
    }

    @Override
    protected void readZY(HierarchicalStreamReader reader, String node) {

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if (node.equals(nodeName)) {
                String code = readStrValue(reader, "BH");
                // The last three characters of BH are dropped before the key is built. Example: BH
                // 0101001001 gives code 0101001. addMaterial trims the same way, so both sides use
                // the shortened code.
                code = code.substring(0, code.length() - 3);
                String name = readStrValue(reader, "MC");
                String spec = readStrValue(reader, "GG");
                String unit = readStrValue(reader, "DW");
                double dj = readDecValue(reader, "DJ");
                // The key is code, name, spec, unit and the price's double text joined with no
                // separator. A price read as 12.5 adds "12.5" to the end, so the two sides only
                // match when the prices print the same.
                set.add(code + name + spec + unit + dj);

            }
            reader.moveUp();

        }
    }

    @Override
    protected void readGLJHZ(HierarchicalStreamReader reader, UnmarshallingContext context, Map<String, List<Material>> map, UnitProject unit) {
        MaterialList materialList = project.getMaterialList();
        EquipmentList equi = project.getEquipmentList();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("RG".equals(nodeName)) {
                readMaterial(reader, materialList, map, "RGXM", "R", unit);
            } else if ("CL".equals(nodeName)) {
                readMaterial(reader, materialList, map, "CLXM", "C", unit);
            } else if ("JX".equals(nodeName)) {
                readMaterial(reader, materialList, map, "JXXM", "J", unit);
            } else if ("SB".equals(nodeName)) {
                readEquip(reader, equi, materialList, map, unit);
            }
            reader.moveUp();
        }
    }

    @Override
    protected void addMaterial(HierarchicalStreamReader reader, String type, MaterialList materialList, Map<String, List<Material>> map, UnitProject unit) {
        String code = readStrValue(reader, "BH");
        code = code.substring(0, code.length() - 3);

        String name = readStrValue(reader, "MC");
        String spec = readStrValue(reader, "GG");
        String calcUnit = readStrValue(reader, "DW");
        double dj = readDecValue(reader, "DJ");
        Material mate = new Material();
        mate.setCode(code);
        mate.setMateCode(code);
        mate.setName(readStrValue(reader, "MC"));
        mate.setMspec(readStrValue(reader, "GG"));
        mate.setCalcUnit(readStrValue(reader, "DW"));
        mate.setMarketPrice(dj);
        mate.addDirectQty(unit.getIDPath(), readDecValue(reader, "SL"));

        // The main-material flag is set only when readZY has already stored an identical key, so
        // this depends on the ZYCLSB element having been read before YSJG.
        if (set.contains(code + name + spec + calcUnit + dj)) {
            mate.setMainMate(true);
        }
        // type is the letter chosen in readGLJHZ, and it is stored as the material's RCJ type.
        mate.setRCJType(type);
        materialList.addMate(mate);
        List<Material> oldMate = map.get(name + spec + calcUnit);
        if (CollectionUtil.isEmpty(oldMate)) {
            CollectionUtil.createList(new Material[]{mate});
        } else {
            oldMate.add(mate);
        }
        map.put(code, oldMate);
    }

    /**
     * Maps JRGRG, JRGCL and JRGJX to the labour, material and machinery category items of the
     * day-work cost. Any other node name, or a category the cost does not contain, returns before
     * the children are read. Each XM child is built by getDayWorkCostItem and added under its
     * category.
     */
    private void readDayWorkSubItem(HierarchicalStreamReader reader, DayWorkCost dayCost, String nodeName) {
        DayWorkCostItem dayCostItem = null;
        if ("JRGRG".equals(nodeName)) {
            dayCostItem = getDayWorkSubItem(dayCost, "人工");
        } else if ("JRGCL".equals(nodeName)) {
            dayCostItem = getDayWorkSubItem(dayCost, "材料");
        } else if ("JRGJX".equals(nodeName)) {
            dayCostItem = getDayWorkSubItem(dayCost, "施工机械");
        }
        if (dayCostItem == null) {
            return;
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            if ("XM".equals(nodeName)) {
                DayWorkCostItem daySubCostItem = getDayWorkCostItem(reader);
                dayCostItem.add(daySubCostItem);
            }
            reader.moveUp();
        }

    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }

}
