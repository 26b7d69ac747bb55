/*
 * Builds a FlatCostTab from a cost summary node. It reads the code, summary mode and name, maps
 * known program names to summary names, then walks the ITEMS children into calculation items and,
 * in mode A, takes the table total out of RESVALUESET. Audit data comes from one of two sources,
 * chosen by the holder: the SQ-prefixed audit fields via the base class, or, when importing data
 * as audit, each item's own TOTAL, RATE and base expression. Items marked ISNOTSUM move to level
 * 2, and the QGJJ item has its rate folded into its base expression.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 费用汇总转换
 * @ClassName: EQDCostTabConverter   
 */
public class EQDCostTabConverter extends EQDBaseConverter
{
    /**
     * Shared by all instances and filled again by each constructor; repeated puts of the same
     * pairs leave it unchanged, and two source names map to the same 规费 entry.
     */
    private static Map<String,String> nameMap = new HashMap<String,String>();
    
    /**
     * Set while reading RESVALUESET and consumed at the end of unmarshal, carrying the table total
     * between those two steps of one table's read.
     */
    private Double costTabAuditTotal;
	
	public EQDCostTabConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		nameMap.put("单位工程计价程序", "造价汇总");
		nameMap.put("单位工程计价程序(含设备)", "造价汇总(含设备)");
		nameMap.put("单位工程计价程序(含甲供设备)", "造价汇总(含甲供设备)");
		nameMap.put("单位工程计价程序(竣工结算)", "造价汇总(竣工结算)");
		nameMap.put("单位工程计价程序(竣工结算含设备)", "造价汇总(竣工结算含设备)");
		nameMap.put("单位工程计价程序(竣工结算含甲供设备)", "造价汇总(竣工结算含甲供设备)");
		
		nameMap.put("规费清单计价表", "规费");
		nameMap.put("规费清单计价表(土建)", "规费(土建)");
		nameMap.put("规费清单计价表(含甲供设备)", "规费");
		
	}
	  
	@Override
	public boolean canConvert(Class klass)
	{
		// Only the exact FlatCostTab class is handled.
		if(FlatCostTab.class == klass)
			return true;
		else
			return false;
	}
	
	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer,
			MarshallingContext context)
	{
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
	    FlatCostTab costTab = new FlatCostTab();
		// These values are read before any moveDown, while the reader is still on the table node.
		String sumCode = getProc().readString(reader, "SUMMARYCODE");
        String sumMode = getProc().readString(reader, "SUMMARYMODE");
		costTab.setSumCode(sumCode);
		
		String name = getProc().readString(reader, "NAME");
		if(nameMap.containsKey(name))
		{
		    boolean jgReckonInTotal = this.getHolder().isTotalIncludeJG();
		    String costTabName = nameMap.get(name);
		    // When the holder counts JG supplies in the total, mapped names get a prefix, e.g. 规费
		    // becomes 甲供计入总价_规费; unmapped names are kept as read.
		    costTab.setName(jgReckonInTotal ? "甲供计入总价_" + costTabName : costTabName);
		}
		else
		{
		    costTab.setName(name);
		}
		
		setCostTabAudit(reader,costTab);
		
		while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = getProc().getCurrentNodeName(reader);
            // The table total is taken only when SUMMARYMODE equals A ignoring case; otherwise
            // RESVALUESET is skipped.
            if ("RESVALUESET".equals(nodeName) && StringUtil.sameStrIgnoreCase(sumMode, "A")) 
            {
            	readStepCostTabTotal(reader);
            } else if ("ITEMS".equals(nodeName)) {
                readCalcItems(costTab, reader, context);
            }
            // Each moveDown must be matched by moveUp so the loop resumes at the next sibling.
            reader.moveUp();
        }
        
        // In audit import the CALCITEMALL value overrides the total read from TOTAL, but only when
        // the table's audit is a BaseAudit; the field is then cleared for the next table.
        if(this.getHolder().isImportDataAsAudit() && costTabAuditTotal != null)
        {
            IAudit audit = costTab.getAudit();
            if(audit instanceof BaseAudit)
            {
                BaseAudit baseAudit = (BaseAudit)audit;
                baseAudit.setAuditTotal(costTabAuditTotal);
                costTabAuditTotal = null;
            }
        }
        
		// The table is marked calculated whether or not any items were read.
		costTab.setCalced(true);
		return costTab;
	}
	
	private void readStepCostTabTotal(HierarchicalStreamReader reader)
    {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String flag = getProc().readString(reader, "FLAG");
            // Only the CALCITEMALL flag is kept; if it repeats, the last value wins.
            if(StringUtil.sameStr(flag, "CALCITEMALL")) {
                this.costTabAuditTotal = getProc().readDouble(reader, "VALUE");
            }
            reader.moveUp();
        }
    }
	
	private void readCalcItems(FlatCostTab costTab, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Children other than TCalcCostItem, matched ignoring case, are skipped.
            if ("TCalcCostItem".equalsIgnoreCase(getProc().getCurrentNodeName(reader)))
            {
                readCalcItem(costTab, reader, context);
            }
            reader.moveUp();
        }
    }
	
	private void readCalcItem(FlatCostTab costTab, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        ConvertProc proc = getProc();
        FlatCalcCostItem fcci = proc.readCalcItem(reader, context, costTab);
        // The audit is filled before the expression is read; setAuditExpress later needs both the
        // audit rate and total and the base expression.
        setCalcCostItemAudit(reader, fcci);

        //生成树形
        boolean child = proc.readBoolean(reader, "ISNOTSUM");
        if(child)
        {
            fcci.setLevel(2);
        }
        
        // Reading the expression here lets setAuditExpress copy the file's base into the audit
        // before the QGJJ rewrite below changes it.
        proc.readExpression(reader, fcci);
        if(this.getHolder().isImportDataAsAudit())
            setAuditExpress(fcci);
        
        //QGJJ项的费率并入计算基数,费率改为100
        if(!"QGJJ".equals(fcci.getCode()))
        {
            return;
        }
        
        // For example a rate of 5 appends a factor of 0.05 to the base and sets the rate to 100,
        // keeping base times rate unchanged.
        double curRate = fcci.getRate();
        fcci.setBaseExpression(fcci.getBaseExpression() + "*" + StringUtil.formatDoubleValue(curRate / 100));
        fcci.setRate(100);
        
        // The default rate follows only if it equalled the old rate, so an item whose rate
        // differed from its default keeps that default.
        if(NumberUtil.sameDouble(curRate, fcci.getDefaultRate()))
            fcci.setDefaultRate(100);
    }
	
	@Override
	public void setCalcCostItemAudit(HierarchicalStreamReader reader,FlatCalcCostItem fcci)
	{
	    //按照比对数据返回
        if(this.getHolder().isImportDataAsAudit())
        {
            readAsBeforeAudit(reader,fcci);
            return;
        }
        
	    super.setCalcCostItemAudit(reader, fcci);
	}
	
	@Override
	public void setCostTabAudit(HierarchicalStreamReader reader,FlatCostTab costTab)
	{
	    // Same switch as for calculation items: in audit import the table's own TOTAL becomes its
	    // audit total.
	    if(this.getHolder().isImportDataAsAudit())
        {
            readAsBeforeAudit(reader,costTab);
            return;
        }
	    
	    super.setCostTabAudit(reader, costTab);
	}
	
	private void readAsBeforeAudit(HierarchicalStreamReader reader,CostItem costItem)
	{
	    IAudit audit = costItem.getAudit();
	    // A missing audit is created by the holder for the item's class; an existing one is reused
	    // and updated.
	    if(audit == null)
	        audit = this.getHolder().createAudit(costItem.getClass());
	    
	    // Audits filled this way are always marked calculated.
	    audit.setCalced(true);
	    
	    // The audit is attached to the item only in these two branches, and the rate is scaled by
	    // 100 as SQRATE is.
	    if(audit instanceof NormalCalcCostItemAudit)
	    {
            NormalCalcCostItemAudit calAudit = (NormalCalcCostItemAudit)audit;
            calAudit.setAuditTotal(this.getProc().readDouble(reader, "TOTAL"));
            calAudit.setAuditRate(this.getProc().readDouble(reader, "RATE") * 100);
            
            costItem.setAudit(calAudit);
	    }
	    else if(audit instanceof BaseAudit)
	    {
	        BaseAudit baseAudit = (BaseAudit)audit;
	        baseAudit.setAuditTotal(this.getProc().readDouble(reader, "TOTAL"));
	        
	        costItem.setAudit(baseAudit);
	    }
	}
	
	/**
     * 将费用汇总的计算式计算项文件中复制到计算式审核栏中
     *
     * @param fcci
     */
    private void setAuditExpress(FlatCalcCostItem fcci)
    {
        Expression expr = fcci.getBase();
        if(getHolder().isImportDataAsAudit())
        {
            IAudit audit = fcci.getAudit();
            if(audit instanceof NormalCalcCostItemAudit)
            {
                NormalCalcCostItemAudit calAudit = (NormalCalcCostItemAudit)audit;
                
                // With no base expression in the file, the base is derived from total and rate: a
                // total of 500 at rate 5 gives 500/(5/100) = 10000, and a zero rate gives 0.
                if(StringUtil.isStringEmptyOrNull(expr.getExpr()))
                {
                    double rate = calAudit.getAuditRate();
                    
                    double total = calAudit.getAuditTotal();
                    double value = 0d;
                    if(0 != rate)
                        value = total/(rate/100);
                    
                    String exp = FormatUtil.formatDecimal(value,-5); 
                        
                    calAudit.setAuditBaseExpr(exp);
                    // The base value is parsed from the formatted string, so the expression and
                    // the value hold the same rounded number.
                    calAudit.setAuditBaseValue(Double.valueOf(exp));
                }
                else
                {
                    calAudit.setAuditBaseExpr(expr.getExpr());
                    calAudit.setAuditBaseValue(expr.getValue());
                }
            }
        }
    }

	

   
}
