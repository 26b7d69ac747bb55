/*
 * Shared base for XStream converters that read an EQD pricing file into cost objects. Its own
 * marshal does nothing, unmarshal returns null and it declines every class, so subclasses override
 * canConvert and unmarshal. Subclasses read values off the current node through a ConvertProc and
 * get import options and the file version from an EQDHolder. The helpers compare the file version,
 * attach or create audit objects on cost tables and calculation items, fill them from SQ-prefixed
 * fields, copy summary flags into a value set, and write totals into the survey's total rows.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计价转换基类
 * @ClassName: EQDBaseConverter   
 */
public class EQDBaseConverter implements Converter
{
    /** 大于等于v1.7.8的文件版本 */
    public static final String FILE_VER_MORE_THAN_178 = "0015";
    
    /** 大于等于v1.8的文件版本 */
    public static final String FILE_VER_MORE_THAN_180 = "0016";
    
    /** 大于等于v2.0的文件版本 */
    public static final String FILE_VER_MORE_THAN_200 = "0020";

	
	/**
	 * Reads typed values and child structures from the current reader node; every reading helper
	 * below goes through it.
	 */
	private ConvertProc proc;
	
	/**
	 * Supplies the import options (audit import, quota mode, JG counted in total) and the file
	 * version string used by the version checks.
	 */
	private EQDHolder holder;
	
	public EQDBaseConverter(ConvertProc proc,EQDHolder holder){
	    this.proc = proc;
	    this.holder = holder;
    }
	
	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer,
			MarshallingContext context)
	{
		//TODO 不支持编码
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context)
	{
		return null;
	}

	@Override
	public boolean canConvert(Class klass)
    {
        // Declines every type, so the base converter is never selected on its own; subclasses
        // return true for the class they build.
        return false;
    }

	public ConvertProc getProc() {
		return proc;
	}

	public void setProc(ConvertProc proc) {
		this.proc = proc;
	}

	public EQDHolder getHolder() {
		return holder;
	}

	public void setHolder(EQDHolder holder) {
		this.holder = holder;
	}

	/**
	 * True when the version code after the last dot is at least 0015; an empty or null version
	 * counts as older.
	 */
	protected boolean versionIsMoreThan178()
	{
	    String filever = getLastVersion(this.getHolder().getFilever());
	    if(!StringUtil.isStringEmptyOrNull(filever) && filever.compareTo(FILE_VER_MORE_THAN_178) >= 0)
	        return true;
	    else
	        return false;
	}
	
	/**
	 * Keeps only the part after the last dot, e.g. "2.0.0016" gives "0016"; null, empty or dotless
	 * input comes back unchanged.
	 */
	private String getLastVersion(String version)
	{
	    if(StringUtil.isStringEmptyOrNull(version))
	        return version;
	        
        int index = version.lastIndexOf(".");
        if(index < 0)
            return version;
        else
            return version.substring(index+1);
	}
	
	/**
	 * General form of the fixed checks: true when the file's trailing version code is at or past
	 * expectedVer.
	 */
	protected boolean checkVersion(String expectedVer)
	{
	    String fileVer = getLastVersion(this.getHolder().getFilever());
        // The comparison is by string, so it orders versions correctly only when codes share the
        // zero-padded four-digit width of the constants, e.g. "0016" against "0015" is positive.
        if(!StringUtil.isStringEmptyOrNull(fileVer) && fileVer.compareTo(expectedVer) >= 0)
            return true;
        else
            return false;
	}
	
	protected boolean versionIsMoreThan200()
	{
	    String filever = getLastVersion(this.getHolder().getFilever()); 
       if(!StringUtil.isStringEmptyOrNull(filever) && filever.compareTo(FILE_VER_MORE_THAN_200) >= 0)
           return true;
       else
           return false;
	}
	
	/**
	 * 设置费用汇总表的审核实体
	 *
	 * @param reader
	 * @param costTab
	 */
	public void setCostTabAudit(HierarchicalStreamReader reader,FlatCostTab costTab)
	{
	    // The helper reuses the table's audit or replaces it, so the values below always land on
	    // the object attached to the table.
	    BaseAudit audit = getCostTabAudit(costTab);
	    audit.setAuditTotal(getProc().readDouble(reader, "SQTOTAL"));
	    audit.setCalced(getProc().readBoolean(reader, "SQCALC"));
	}
	
	/**
	 * 获取汇总计算的审核实体
	 *
	 * @param costTab
	 * @return
	 */
	private BaseAudit getCostTabAudit(FlatCostTab costTab)
	{
	    IAudit audit = costTab.getAudit();
        // Any other audit type, or none, is discarded and a fresh BaseAudit is attached before
        // returning.
        if(!(audit instanceof BaseAudit))
        {
            audit = new BaseAudit();
            costTab.setAudit(audit);
        }
        
        return (BaseAudit)audit;
	}
	
	/**
	 * 设置计算项的审核实体
	 *
	 * @param reader
	 * @param fcci
	 */
	public void setCalcCostItemAudit(HierarchicalStreamReader reader,FlatCalcCostItem fcci)
	{
        NormalCalcCostItemAudit audit = getCalcCostItemAudit(fcci);
        
        double sqTotal = getProc().readDouble(reader, "SQTOTAL");
        audit.setAuditTotal(sqTotal);
        audit.setCalced(getProc().readBoolean(reader, "SQCALC"));
        // The file stores the rate scaled down by 100, e.g. 0.05 becomes an audit rate of 5.
        audit.setAuditRate(getProc().readDouble(reader, "SQRATE") * 100);
        
        // SQBASE holds an XML fragment as text; it is cut by index search rather than parsed,
        // taking the SCRIPT and then the VALUE attribute value.
        String baseStr = getProc().readString(reader, "SQBASE");
        
        if(!StringUtil.isStringEmptyOrNull(baseStr))
        {
            String sqExpr = "";
            String sqValue = "0.0d";
            int indexOf = baseStr.indexOf("<SQBASE SCRIPT=\"");
            // Without the SCRIPT marker nothing about the base is set; the offset 16 skips the
            // marker itself, and the expression runs up to the next quote.
            if(indexOf >= 0)
            {
                baseStr = baseStr.substring(indexOf+16);
                indexOf = baseStr.indexOf("\"");
                sqExpr = baseStr.substring(0, indexOf);
                
                baseStr = baseStr.substring(indexOf+1);
                // VALUE is searched only after the script's closing quote; if it is missing,
                // sqValue keeps its 0.0d default.
                indexOf = baseStr.indexOf("VALUE=\"");
                
                if(indexOf >= 0)
                {
                    baseStr = baseStr.substring(indexOf + 7);
                    indexOf = baseStr.indexOf("\"");
                    sqValue = baseStr.substring(0,indexOf);
                }
                
                // Dropping SQ_ turns [SQ_措施项目.SQ_ALL]+[SQ_措施项目.SQ_ALL] into [措施项目.ALL]+[措施项目.ALL];
                // with VALUE="55.21" the base value becomes 55.21.
                if(!StringUtil.isStringEmptyOrNull(sqExpr))
                    sqExpr = sqExpr.replaceAll("SQ_", ""); 
                
                audit.setAuditBaseExpr(sqExpr);
                // The base value is set only when the captured text passes NumberUtil.isDouble;
                // otherwise the audit keeps its previous base value.
                if(NumberUtil.isDouble(sqValue))
                    audit.setAuditBaseValue(Double.parseDouble(sqValue));
            }
        }
	}
	
	/**
	 * 获取正常计算记录的审核实体
	 *
	 * @param fItem
	 * @return
	 */
	private NormalCalcCostItemAudit getCalcCostItemAudit(FlatCalcCostItem fItem)
	{
	    IAudit audit = fItem.getAudit();
        // Same replace-if-wrong-type rule as for the cost table audit.
        if(!(audit instanceof NormalCalcCostItemAudit))
        {
            audit = new NormalCalcCostItemAudit();
            fItem.setAudit(audit);
        }
        
        return (NormalCalcCostItemAudit)audit;
	}
	
	/**
	 * 读取汇总标志值到值集中
	 *
	 * @param valueSet
	 * @param reader
	 */
	protected void readValueSet(IValueSet valueSet,HierarchicalStreamReader reader)
	{
        // Each child holds a FLAG and a VALUE; flags other than the two below are skipped.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String flagName = getProc().readString(reader, "FLAG");
            double flagValue = getProc().readDouble(reader, "VALUE");
            if("DWGCALLJL".equals(flagName)){
                valueSet.setValue("ZJHZ", flagValue);
            }else if("DWGCALL".equals(flagName)){
                // In quota mode the DWGCALL total goes to ZJHZQY instead; outside it both flags
                // write ZJHZ, so whichever child comes later wins.
                if(this.holder.isXMCostQuota()){
                    valueSet.setValue("ZJHZQY", flagValue);
                }else{
                    valueSet.setValue("ZJHZ", flagValue);
                }
            }
            reader.moveUp();
        }
	}
	
	/**
     * 更新合计部分值(合计)(包含合计、合计劳保)
	 * @param <E>
     *
     * @param cItem
     */
    protected <E extends CostItem & ISurvey>  void updateHJSurveyByXMLFile(E cItem)
    {
        // The cast relies on E implementing ISurvey; the survey rows are looked up by their exact
        // names.
        Survey survey = ((ISurvey)cItem).getSurvey();
        ValueSet resultValueSet = cItem.getResultValueSet();
        SurveyItem siZJHZZB = survey.getItemByName("合计(劳保费按招标)");
        SurveyItem siZJHZ = survey.getItemByName("合计");
        
        // The item total is first rounded to 5 places and then formatted to 3 decimals, and that
        // text is what the rows receive.
        String total = FormatUtil.roundDecimal(FuncMath.roundFloatTo(cItem.getTotal(), 5), 3);
        // With both rows present the tender row takes the item total and the plain total row takes
        // ZJHZQY from the result set; with only the total row it takes the item total; with
        // neither nothing changes.
        if(siZJHZZB != null && siZJHZ != null)
        {
            String qyTotal = FormatUtil.roundDecimal(FuncMath.roundFloatTo(ValueSetUtil.getValue("ZJHZQY", resultValueSet), 5), 3);
            
            //招标的合计 = 计算器中对应的合计
            getProc().setValue(siZJHZZB, "value", total);
            //合计 = 计算器中对应的贡献方合计
            getProc().setValue(siZJHZ, "value", qyTotal);
        }
        else if(siZJHZ != null)
        {
        	getProc().setValue(siZJHZ, "value", total);
        }
    }
	
	public static void main(String[] args)
    {
	    // Group 1 takes the SCRIPT text starting with [SQ_ and group 2 the digits and dots of
	    // VALUE, and both are printed for a sample SQBASE fragment.
	    String SQ_EXPR_PATTERN_STR = "SCRIPT=\"(\\[SQ_.*\\][\\+\\-\\*\\/]|\\[SQ_.*\\])\".*VALUE=\"([\\d.]+)\"";
	    
	    Pattern SQEXPRPATTERN = Pattern.compile(SQ_EXPR_PATTERN_STR);
        Matcher matcher = SQEXPRPATTERN.matcher("<SQBASE SCRIPT=\"[SQ_措施项目.SQ_ALL]+[SQ_措施项目.SQ_ALL]\" OBJCODE=\"\" VALUE=\"55.21\" HASCALC=\"F\"></SQBASE>");
        if(matcher.find())
        {
            System.out.println(matcher.group(1));
            System.out.println(matcher.group(2));
        }
    }
	
}
