/*
 * Reads one quota (定额) element of an EQD file through XStream and builds a Quota from its
 * attributes and child nodes. unmarshal first copies the quota's own attributes and audit values,
 * then walks the children: quantity, conditions, guide items (指引), adjustments, contents, fall
 * links and the cost table. Each child goes to a read method that turns EQD nodes into expression
 * strings such as "[RGF]-1.0" or "[code_sub]|[code_sub]". The converter keeps per-quota state in
 * fields that must be set and cleared in document order. Those fields are the customer name, the
 * adjust number and the labour, material and machine totals. Material codes are resolved through
 * the holder's TransformResult, and a code handler is the fallback when a code is not found there.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaCoefAdjust;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.extend.ProjectParamUtil;
import com.drametia.atom.cost.business.project.policy.FlatCostTabReOderSnoUtil;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.mole.eqd.util.CodeHandler;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.TransformResult;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EQDQuotaConverter extends EQDBaseConverter {
	
	// 1为总价，3为暂定单价
	private final static String TOTAL_PRICE_TAG = "1"; // 总价
	private final static String CONSULTED_PRICE_TAG = "3";// 暂定单价
	private final static String EQD_ADJEXPR_SPLIT_TOKEN = "/"; // eqd中调整公式间的拼接符号 
	
	/**
	 * Matches a whole adjust expression of the form "{...(...)}"; group 1 is everything between
	 * the first "(" and the last ")", e.g. "{X(a|b)}" gives "a|b".
	 */
	private Pattern autoAdjustExprPattern;
	/**
	 * First non-empty CUSTOMNAME seen under an adjust's ORIGINQ node; reset to null at the start
	 * of each unmarshal.
	 */
	private String modifyName;
	/**
	 * ADJUSTNO of the quota's adjust list, reset to 0 per quota; readQuota and fixQuotaModifyName
	 * act differently once it is positive.
	 */
	private int adjustNo;
	/**
	 * Created lazily by getHandler and then reused for every quota this converter reads.
	 */
	private CodeHandler handler;
	/**
	 * Maps a QUOTADEF name read from the file to the name that QuotaDefSingleton is looked up
	 * with.
	 */
	private Map<String, String> defMap;
	{
		defMap = new HashMap<>();
		defMap.put("闽古建2007", "闽古建筑2007");
	}
	
	/**
	 * Totals read from the VSPER node and consumed by the next reBuildCostTab, which copies each
	 * into its cost item and then zeroes it.
	 */
	private double rgfHJ;
	private double clfHJ;
	private double jxfHJ;


	/**
	 * Turns the one-letter ADTYPE of an additive RCJ adjustment into the bracketed cost code, so
	 * "R" becomes "[RGF]".
	 */
	private Map<String, String> adjRCJMap;
	{
		adjRCJMap = new HashMap<String, String>();
		adjRCJMap.put("R", "[RGF]");
		adjRCJMap.put("C", "[CLF]");
		adjRCJMap.put("J", "[JXF]");
	}
	
	public EQDQuotaConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		this.autoAdjustExprPattern = Pattern.compile("\\{[^(]*\\((.*)\\)\\}");
	}


	/**
	 * Attributes are read before the first moveDown because the reader only exposes the current
	 * node's attributes; every child branch is closed by the moveUp at the bottom of the loop.
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {

		Quota quota = new Quota();
		modifyName = null;
		adjustNo = 0;
		// setQuotaField must run first, since setQuotaAudit copies the quota definition and code
		// it has just set.
		this.setQuotaField(reader, quota);
		this.setQuotaAudit(reader, quota);
		while (reader.hasMoreChildren()) {
			reader.moveDown(); // 逐个子节点读取
			String name = reader.getNodeName().toUpperCase();
			if("QTY".equals(name)){
				this.readQTY(reader, context, quota);
			}else if ("VSPER".equals(name)) {
				this.readRCJHJValue(reader);
			} else if ("LSTCONDS".equals(name)) {// 每个定额的专业、波次条件
				this.readLSTCONDS(reader, context, quota);
			} else if ("LSTJXCONDS".equals(name)) {// 每个定额下指引项的接收条件
				String options = this.readfallEffectOptions(reader);
				quota.setFallEffectOptions(options);
				if (!StringUtil.isStringEmptyOrNull(options)) {
					this.getHolder().addFallEffectOptionsQuota(quota);
				}
			} else if ("LSTJXOBJ".equals(name)) {// 每个定额包含的指引
				if (isContainsTREXPR(reader)) {
					this.readLSTJX(reader, context, quota);
				}
			} else if ("LSTADJUSTOBJ".equals(name)) {// 每个定额包含的调整
				if (isContainsTREXPR(reader)) {
					this.readLSTAdjust(reader, context, quota);
				}
			} else if ("ITEMS".equals(name) && !quota.hasChildren()) {
				this.readContents(reader, context, quota);
			} else if ("LOWER".equals(name)) {
				// The quota is registered with the holder together with its REFLIST so that fall
				// links can be resolved after all quotas are read.
				boolean autoSum = this.getProc().readBoolean(reader, "AUTOSUM");
				quota.setAutoSum(autoSum);
				this.getHolder().addFallEffectQuota(quota);
				this.getHolder().addFallLink(quota,
						this.getProc().readString(reader, "REFLIST"));
			} else if ("TCostTab".equalsIgnoreCase(name)) {
				// The table's code is forced to "ZHDJ" before mapping; the labour, material and
				// machine totals applied by reBuildCostTab are only the ones a VSPER node set
				// before this point.
				CostTab costTab = (CostTab) context.convertAnother(quota,
						FlatCostTab.class);
				costTab.setCode("ZHDJ");
				this.getProc().mapCostTabCode(costTab, getHolder());
				this.fillCostTabNullFeeCode(costTab);
				this.reBuildCostTab(costTab, quota);
				quota.setCostTab(costTab);
			}

			reader.moveUp();

		}

		// 处理没有费用表的定额
		if (quota.isTemplateTab()) {
			// A quota without a usable cost table gets a generated one here, after the loop, so
			// any VSPER totals read anywhere among its children still apply.
			fillMissingCostTab(quota);
		}
		return quota;
	}


	/**
	 * Each child carries a FLAG and a VALUE; only the flags RGF, CLF and JXF are kept, and any
	 * other flag is ignored.
	 */
	private void readRCJHJValue(HierarchicalStreamReader reader) {
		// VSPER节点下
		while(reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String rFlag = this.getProc().readString(reader, "FLAG");
			double value = this.getProc().readDouble(reader, "VALUE");
			if("RGF".equals(rFlag)){
				rgfHJ = value;
			} 
			else if("CLF".equals(rFlag)){
				clfHJ = value;
			}else if("JXF".equals(rFlag)){
				jxfHJ = value;
			}
			reader.moveUp();
		}
	}
	
	

	/**
	 * In audit-import mode the audit takes PRICE and TOTAL and the SQ* attributes are not read;
	 * otherwise the SQPRICE, SQQTY, SQTOTAL and SQCALC attributes fill the audit.
	 */
	private void setQuotaAudit(HierarchicalStreamReader reader, Quota quota) {
		QuotaAudit audit = getAudit(quota);
		audit.setOrigSpec(quota.getQuotaDef());
		audit.setOrigCode(quota.getCode());
		if (this.getHolder().isImportDataAsAudit()) {
			this.readAsBeforeAudit(reader, audit);
			return;
		}
	
		audit.setAuditPrice(this.getProc().readDouble(reader, "SQPRICE"));
	    
		audit.setAuditQty(this.getProc().readDouble(reader, "SQQTY"));
	    
		audit.setAuditTotal(this.getProc().readDouble(reader, "SQTOTAL"));
	    
		audit.setCalced(this.getProc().readBoolean(reader, "SQCALC"));
	}

	/**
	 * Replaces any audit that is not a QuotaAudit with a new one attached to the quota, so later
	 * casts to QuotaAudit in readQTY hold.
	 */
	private QuotaAudit getAudit(Quota quota) {
		IAudit audit = quota.getAudit();
		QuotaAudit result = null;
		if (!(audit instanceof QuotaAudit)) {
			result = new QuotaAudit();
			quota.setAudit(result);
		} else {
			result = (QuotaAudit)audit;
		}
		return result;
	}

	// 补充费用表，添加综合单价费用项
	private void fillMissingCostTab(Quota quota) {
		// The generated table is named "不计费" and has no items of its own, so after rebuilding it
		// holds only RGFHJ, CLFHJ, JXFHJ and ZHDJ, with ZHDJ = "RGFHJ+CLFHJ+JXFHJ".
		CostTab costTab = new FlatCostTab();
		costTab.setCode("ZHDJ");
		costTab.setName("不计费");
		this.getProc().mapCostTabCode(costTab, getHolder());
		reBuildCostTab(costTab, quota);

		quota.setCostTab(costTab);
	}

	/*
	 * 费用项编码为空时，自动补充费用项编码
	 */
	private void fillCostTabNullFeeCode(CostTab costTab) {
		if (!(costTab instanceof FlatCostTab)) {
			return;// 目前只处理标准类型费用表
		}
		if (!costTab.hasChildren()) {
			return;
		}
		// Generated codes are needed because getHJExpr later joins item codes into the ZHDJ
		// expression, and an empty code would leave a gap such as "A++B".
		CostItemCodeCtrl codeCtrl = new CostItemCodeCtrl((FlatCostTab) costTab);
		for (BaseItem bi : costTab.getChildren()) {
			FlatCalcCostItem fci = (FlatCalcCostItem) bi;
			if (StringUtil.isStringEmptyOrNull(fci.getCode())) {
				String newCode = codeCtrl.getCodeByInput(fci, "");
				fci.setCode(newCode);
			}
		}
	}
	
	/**
	 * Decides whether the RGFHJ, CLFHJ and JXFHJ bases also add their JG parts, e.g. "RGF+JGRG".
	 */
	private boolean includeJG(){
		return ProjectParamUtil.includeJGRCJ(this.getHolder().getProject().getProjectParam());
	}

	/**
	 * 费用表中加入人材机费用项和一个综合单价的费用项
	 */
	private void reBuildCostTab(CostTab ct, Quota quota) {
		// Only flat tables are rebuilt; others keep their items and get no ZHDJ item or sum code.
		if (!(ct instanceof FlatCostTab)) {
			return; // 目前只处理标准类型费用表
		}
		FlatCostTab tab = (FlatCostTab) ct;
		boolean includeJG = includeJG();
		// 先添加人材机费用项
		// 机械
		CalcCostItem fcciJX = tab.createCalcCostItem(); // jx = j + jgj
		fcciJX.setCode("JXFHJ");
		fcciJX.setName("机械费");
		fcciJX.setUnits("");
		fcciJX.setDefaultRate(100);
		fcciJX.setRate(100);
		fcciJX.setSno("3");
		fcciJX.setTotal(jxfHJ); // 表头要显示合计数
		// Zeroing here stops one quota's VSPER total from being shown on the next cost table built
		// without its own VSPER node.
		jxfHJ=0;
		Expression baseJX = fcciJX.getBase();
		baseJX.setCalced(false);
		if(includeJG){
			baseJX.setExpr("JXF+JGJX");
		}else{
			baseJX.setExpr("JXF");
		}
		tab.insert(0, fcciJX);

		// 材料
		CalcCostItem fcciCL = tab.createCalcCostItem(); // cl = cl + jgcl
		fcciCL.setCode("CLFHJ");
		fcciCL.setName("材料费");
		fcciCL.setUnits("");
		fcciCL.setDefaultRate(100);
		fcciCL.setRate(100);
		fcciCL.setTotal(clfHJ); // 表头要显示合计数
		clfHJ=0;
		fcciCL.setSno("2");
		Expression baseCL = fcciCL.getBase();
		baseCL.setCalced(false);
		if(includeJG){
			baseCL.setExpr("CLF+JGCL");
		}else{
			baseCL.setExpr("CLF");	
		}
		tab.insert(0, fcciCL);

		// 人工
		CalcCostItem fcciRG = tab.createCalcCostItem(); // rg = rg + jgrg
		fcciRG.setCode("RGFHJ");
		fcciRG.setName("人工费");
		fcciRG.setUnits("");
		fcciRG.setDefaultRate(100);
		fcciRG.setRate(100);
		fcciRG.setSno("1");
		fcciRG.setTotal(rgfHJ); // 表头要显示合计数
		rgfHJ=0;
		Expression baseRG = fcciRG.getBase();
		baseRG.setCalced(false);
		if(includeJG){
			baseRG.setExpr("RGF+JGRG");
		}else{
			baseRG.setExpr("RGF");
		}	
		// Each item is inserted at index 0, so the table now starts RGFHJ, CLFHJ, JXFHJ followed
		// by the items read from the file.
		tab.insert(0, fcciRG);

		// 然后再添加综合单价项
		FlatCalcCostItem fcciHJ = new FlatCalcCostItem();
		fcciHJ.setCode("ZHDJ");
		fcciHJ.setName("综合单价");
		fcciHJ.setUnits("");
		fcciHJ.setDefaultRate(100);
		fcciHJ.setRate(100);
		fcciHJ.setSno("4");
		fcciHJ.setTotal(quota.getTotal());
		Expression baseHJ = fcciHJ.getBase();
		baseHJ.setCalced(false);
		// The expression is built before ZHDJ is added, so it sums every other item and never
		// refers to itself.
		baseHJ.setExpr(this.getHJExpr(tab));
		tab.add(fcciHJ);
		// 按level排序
		FlatCostTabReOderSnoUtil.reOrderTabByLevel(tab, 1);

		tab.setSumCode("ZHDJ"); // 计算合计时用到
	}

	// 生成综合单价公式：各费用项编码相加
	private String getHJExpr(CostTab costTab) {
		// Joins the codes of all children with "+", e.g. RGFHJ, CLFHJ, JXFHJ, A gives
		// "RGFHJ+CLFHJ+JXFHJ+A+" and the trailing "+" is cut off; no children gives "".
		List<BaseItem> children = costTab.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return "";
		}
		String expr = "";
		for (BaseItem bi : children) {
			FlatCalcCostItem ci = (FlatCalcCostItem) bi;
			expr += (ci.getCode() + "+");
		}
		return expr.substring(0, expr.length() - 1);// 去最后一个+
	}

	/**
	 * 读取客户修改的定额名称
	 * 
	 * @param reader
	 */
	private void genModifyName(HierarchicalStreamReader reader) {
		// The first non-empty name wins; later ORIGINQ nodes of the same quota do not replace it.
		String modifyName = this.getProc().readString(reader, "CUSTOMNAME");
		if (!StringUtil.isStringEmptyOrNull(modifyName) && StringUtil.isStringEmptyOrNull(this.modifyName)) {
			this.modifyName = modifyName;
		}
	}

	/**
	 * Reads the TREXPR attribute of the current node; guide and adjust lists are only parsed when
	 * it is non-empty.
	 */
	private boolean isContainsTREXPR(HierarchicalStreamReader reader) {
		return !StringUtil.isStringEmptyOrNull(this.getProc().readString(reader, "TREXPR"));
	}

	/**
	 * for专业、波次条件
	 * 
	 * @param reader
	 */
	private void readLSTCONDS(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {
		// Children other than CONDITIONNODE are skipped; the CondSet is set on the quota even when
		// it ends up with no conditions.
		CondSet condSet = new CondSet(null, null);
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();

			String nodeName = reader.getNodeName();
			if ("CONDITIONNODE".equals(nodeName.toUpperCase())) {
				condSet.getCondList().add(
						this.readCONDITIONNODE(reader, context, quota));
			}

			reader.moveUp();
		}
		quota.setCondSet(condSet);
	}

	/**
	 * CONDITIONNODE节点下条件集合 reader.moveDown()
	 * 
	 * @param reader
	 * @param context
	 * @param quota
	 * @return
	 */
	private Cond readCONDITIONNODE(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {

		// A condition node without CONDNAME or VAL leaves that field unset on the Cond.
		Cond cond = new Cond();
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("CONDNAME".equals(nodeName)) {
				cond.setName(reader.getValue());
			} else if ("VAL".equals(nodeName)) {
				cond.setValue(reader.getValue());
			}
			reader.moveUp();
		}
		return cond;

	}

	/**
	 * for得到定额工程量
	 * 
	 * @param reader
	 */
	private void readQTY(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {

		// HASCALC is true only for the exact string "T".
		Expression express = new Expression();
		express.setExpr(this.getProc().readString(reader, "SCRIPT"));
		express.setCalced("T".equals(this.getProc().readString(reader, "HASCALC")));

		IProjectParam projParam = this.getHolder().getProject().getProjectParam();
		// Unit-based precision replaces the general quantity precision when the project uses
		// per-unit precision; VALUE is rounded to that many decimals.
		int qtyDec = projParam.getPrecision(quota, "Qty");
		if (projParam.isQuotaUsedUnitPre()) {
			qtyDec = projParam.getUnitPre(quota, "Qty", quota.getCalcUnit());
		}
		this.getProc().setValue(
				express,
				"value",
				FuncMath.roundFloatTo(this.getProc().readDouble(reader, "VALUE"),
						qtyDec));
		// With no SCRIPT the raw VALUE text becomes the expression, so the quantity still has a
		// formula to show.
		if (StringUtil.isStringEmptyOrNull(express.getExpr())) {
			//如果script为空，则检查value取值
			express.setExpr(this.getProc().readString(reader, "VALUE"));
		}
		this.getProc().setQty(quota, express);
		// Relies on setQuotaAudit having installed a QuotaAudit before the child loop.
		if (this.getHolder().isImportDataAsAudit()) {
			QuotaAudit audit = (QuotaAudit) quota.getAudit();
			audit.setAuditQty(express.getValue());
		}
	}

	/**
	 * for each quota
	 * 
	 * @param reader
	 */
	private void setQuotaField(HierarchicalStreamReader reader, Quota quota) {

		// Only reads the current node's attributes, so it must run before the reader moves into
		// any child.
		quota.setName(this.getProc().readString(reader, "NAME"));

		quota.setCalcUnit(this.getProc().readString(reader, "UNIT"));

		quota.setWorkCode(this.getProc().readString(reader, "SECTION"));

		String quotaDef = this.getProc().readString(reader, "QUOTADEF");
		// The QUOTADEF name is remapped before the lookup, e.g. "闽古建2007" is looked up as
		// "闽古建筑2007".
		if (defMap.containsKey(quotaDef)) {
			quotaDef = defMap.get(quotaDef);
		}
		quota.setQuotaDef(QuotaDefSingleton.getQuotaDBCode(quotaDef));
		// 计价方式
		CalcType type = this.getCalcType(this.getProc().readString(reader, "CalcType"));
		this.getProc().setValue(quota, "calcType", type);
		// 暂定单价处理
		if (CalcType.CONSULTED_PRICE == type) {
			this.getProc().setValue(quota, "price", this.getProc().readDouble(reader, "PRICE"));
		}

		/**
		 * 定额编码以L结尾时去掉结尾的L（用户补充定额除外）
		 */
		String stringCode = this.getProc().readString(reader, "CODE");
		// A trailing L or l is dropped unless the definition name contains "用户补充", e.g. "A1-1L"
		// becomes "A1-1".
		if (!StringUtil.isStringEmptyOrNull(stringCode)) {
			String stringTemp = stringCode
					.substring(stringCode.length() - 1);
			if (stringTemp.equalsIgnoreCase("L")
					&& quotaDef.indexOf("用户补充") < 0) {// 用户补充定额的编码本身以L结尾，不做处理
				stringCode = stringCode.substring(0, stringCode.length() - 1);
			}
		}
		// 定额编号
		quota.setCode(stringCode);

		// 选中状态
		quota.setSelected(this.getProc().readBoolean(reader, "SELECTED"));

		// 价格
		quota.setTotal(this.getProc().readDouble(reader, "TOTAL"));

		
		// The price is written for every calculation type, the consulted-price case included.
		this.getProc().setValue(quota, "price", this.getProc().readDouble(reader, "PRICE"));
	}

	/**
	 * 在LSTJXCONDS节点下获取选项 忽略值=0000节点
	 * 
	 * @param reader
	 * @return
	 */
	private String readfallEffectOptions(HierarchicalStreamReader reader) {

		// Collects non-empty options as "name:val" joined by ";", e.g. conditions (A, 0001), (B,
		// 0000), (C, 0002) give "A:0001;C:0002".
		StringBuilder fallEffectOptions = new StringBuilder("");
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			if ("CONDITIONNODE".equals(reader.getNodeName().toUpperCase())) {
				this.readCondtionNode(reader, fallEffectOptions);
			}
			reader.moveUp();
		}
		return fallEffectOptions.toString();
	}

	private void readCondtionNode(HierarchicalStreamReader reader,
			StringBuilder fallEffectOptions) {

		// Names and values start as "" so that a condition node missing either child is skipped by
		// genFallEffectOptions.
		String condName = "";
		String val = "";
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("CONDNAME".equals(nodeName)) {
				condName = reader.getValue();
			} else if ("VAL".equals(nodeName)) {
				val = reader.getValue();
			}
			reader.moveUp();
		}
		this.genFallEffectOptions(fallEffectOptions, condName, val);

	}

	private void genFallEffectOptions(StringBuilder fallEffectOptions,
			String condName, String val) {

		// A missing name or value drops the pair; the ";" separator is only added once something
		// is already in the builder.
		if (StringUtil.hasEmpty(new String[] { condName, val })) {
			return;
		}
		if (this.isNotEmptyOption(val)) {
			if (fallEffectOptions.length() != 0) {
				fallEffectOptions.append(";");
			}
			fallEffectOptions.append(condName).append(":").append(val);

		}
	}

	/**
	 * XXX 是否为空指引配置 0000未进行配置
	 * 
	 * @param optionCode
	 * @return
	 */
	private boolean isNotEmptyOption(String optionCode) {

		// Only the exact value "0000" counts as not configured.
		boolean notEmptyOption = false;

		if (!("0000".equals(optionCode))) {
			notEmptyOption = true;
		}
		return notEmptyOption;
	}

	/**
	 * for 每个定额包含的指引
	 * 
	 * @param reader
	 */
	private void readLSTJX(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {

		// ORIGINQ gives the original quota snapshot and ITERATOR the fall-effect expressions;
		// other children are ignored.
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ORIGINQ".equals(nodeName)) {
				this.readQuota(reader, context, quota);
			} else if ("ITERATOR".equals(nodeName)) {
				this.readFalleffectInfo(reader, quota);
			}
			reader.moveUp();
		}
	}

	/**
	 * for 每个定额包含的调整
	 * 
	 * @param reader
	 */
	private void readLSTAdjust(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {
		// Non-system quotas keep no adjustments, and their ORIGINQ and ITERATOR children are not
		// read.
		if (!quota.isSysQuota()) {
			return; /* 仅处理系统定额 */
		}
		String expr = this.getProc().readString(reader, "TREXPR");
		// The split TREXPR parts are matched by position with the adjustments that readAdjustInfo
		// builds, so their order matters.
		adjustNo = this.getProc().readInt(reader, "ADJUSTNO");
		List<String> exprs = this.splitExprToList(expr);
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ORIGINQ".equals(nodeName)) {
				genModifyName(reader);
				this.readQuota(reader, context, quota);
			} else if ("ITERATOR".equals(nodeName)) {
				this.readAdjustInfo(reader, quota);
			}
			reader.moveUp();
		}
		// Name conversions must be filled before fixQuotaModifyName, which reads them to rebuild
		// the expected adjusted name.
		fillAutoAdjustsQuotaNameConv(quota, exprs);
		fixQuotaModifyName(quota);
	}

	private void fixQuotaModifyName(Quota quota) {
		// The version checks compare strings lexicographically, so exever "V1.6.1" counts as newer
		// than "V1.6.0F" and skips this step.
		if (!StringUtil.isStringEmptyOrNull(modifyName) && adjustNo > 0) {
			return; // 已有客户修改的名称且有调整编号时无需处理
		}
		
		String exever = this.getHolder().getExever();
		if (!StringUtil.isStringEmptyOrNull(exever)
				&& exever.compareTo("V1.6.0F") > 0) {
			return; // 1.6.0F后的版本不需要此逻辑来判断调整前后是否修改了名称
		}
		
		String filever = this.getHolder().getFilever();
		if (!StringUtil.isStringEmptyOrNull(filever)
				&& filever.compareTo("1.01.0011") > 0) {
			return; // 1.01.0011后的版本不需要此逻辑来判断调整前后是否修改了名称
		}
		
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		if (adjustList == null || CollectionUtil.isEmpty(adjustList.getAdjList())) {
			return; // 如果没有调整就不用考虑修改了
		}
		List<QuotaAdjust> adjList = adjustList.getAdjList();
		List<String> convs = getQuotaNameConvs(adjList);
		if (convs.isEmpty()) {
			return;
		}
		String quotaName = StringUtil.getStringWhetherNull(quota.getName());
		// Applies every name conversion to a throwaway quota named like the original; if the
		// result differs from the imported name, that imported name is kept as the memento's
		// customer name.
		Quota fakeQuota = new Quota();
		fakeQuota.setName(quota.getQuotaMemoto().getName());
		for (String conv : convs) {
			QuotaAdjustDealer.convertQuotaName(fakeQuota, conv);
		}
		if (!quotaName.equals(fakeQuota.getName())) {
			quota.getQuotaMemoto().setModifyName(quotaName);
		}
	}
	
	private List<String> getQuotaNameConvs(List<QuotaAdjust> adjList) {
		// Adjustments with an empty or null name conversion are left out, so an empty result means
		// there is nothing to compare.
		List<String> convs = new ArrayList<>();
		for (QuotaAdjust qa : adjList) {
			String nameConv = qa.getQuotaNameConv();
			if (!StringUtil.isStringEmptyOrNull(nameConv)) {
				convs.add(nameConv);
			}
		}
		return convs;
	}

	private void fillAutoAdjustsQuotaNameConv(Quota quota, List<String> exprs) {
		// Only automatic adjustments get a conversion, and position i in the adjust list is read
		// from position i of the TREXPR parts.
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		if (adjustList == null || CollectionUtil.isEmpty(adjustList.getAdjList())) {
			return;
		}
		List<QuotaAdjust> adjList = adjustList.getAdjList();
		for (int i = 0; i < adjList.size(); i++) {
			QuotaAdjust adjust = adjList.get(i);
			if (!adjust.isAutoAdjust()) {
				continue;
			}
			fillQuotaNameConv(adjust, exprs, i);
		}
	}
	
	private void fillQuotaNameConv(QuotaAdjust adjust, List<String> exprs, int pos) {
		// Positions beyond the TREXPR parts are ignored, so a shorter TREXPR leaves the later
		// automatic adjustments without a conversion.
		if (pos < 0 || pos >= exprs.size()) {
			return;
		}
		String expr = exprs.get(pos).trim();
		Matcher matcher = autoAdjustExprPattern.matcher(expr);
		if (!matcher.matches()) {
			return; // 不是intell的调整
		}
		String origConv = matcher.group(1);
		// "{X(a|b)}" sets "a|b", "{X(|b)}" sets "@b", and "{X(a|)}" splits to one part and sets
		// nothing.
		String[] trans = origConv.split("\\|");
		if (trans.length < 2) {
			return; // 该逻辑只处理前转后的intell调整
		}
		String before = trans[0];
		String after = trans[1];
		if (StringUtil.isStringEmptyOrNull(after)) {
			return; // after为空就无意义处理
		}
		if (StringUtil.isStringEmptyOrNull(before)) {
			adjust.setQuotaNameConv(new StringBuilder("@").append(after).toString());
		} else {
			adjust.setQuotaNameConv(origConv);
		}
	}

	/**
	 * An empty or null TREXPR gives an empty list, so fillQuotaNameConv then sets no conversion.
	 */
	private List<String> splitExprToList(String expr) {
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return new ArrayList<>();
		}
		
		String[] split = expr.trim().split(EQD_ADJEXPR_SPLIT_TOKEN);
		return CollectionUtil.asList(split);
	}

	/**
	 * 
	 * @param reader
	 * @param quota
	 */
	private void readFalleffectInfo(HierarchicalStreamReader reader, Quota quota) {

		// Each recognised child yields one expression; only null results are dropped, and the list
		// replaces any earlier fall-effect list on the quota.
		FallEffectList list = new FallEffectList();
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			String adjExpr = null;

			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("TADJUSTRCJ".equals(nodeName)) {
				adjExpr = this.readTAdjustRCJ(reader);
			} else if ("TADJUSTMATE".equals(nodeName)) {
				adjExpr = this.readTAdjustMateJX(reader);
			} else if ("TSCALEQUATO".equals(nodeName)) {
				adjExpr = this.readTScaleQuato(reader);
			} else if ("TREPLACEMATE".equals(nodeName)) {
				adjExpr = this.readTReplaceMate(reader);
			}
			reader.moveUp();

			if (adjExpr != null) {
				list.addFallEffect(adjExpr);
			}
		}
		quota.setFallEffectList(list);
	}

	/**
	 * 
	 * @param reader
	 * @param quota
	 */
	private void readAdjustInfo(HierarchicalStreamReader reader, Quota quota) {

		// TADDQUATO adds its own QuotaAdjust to the list and returns null, so the shared add below
		// does not add it a second time.
		QuotaAdjustList list = new QuotaAdjustList();
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			String adjExpr = null;
			// BAUTO is read from the ITERATOR node itself before moving down, so every adjustment
			// in this list gets the same "@" or "" name.
			String stdAdjName = this.getStdAdjName(reader);
			String dispAtQuota = "";
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("TADDQUATO".equals(nodeName)) {
				adjExpr = this.readTAddQuato(reader, list, stdAdjName);
			} else if ("TADJUSTRCJ".equals(nodeName)) {
				adjExpr = this.readTAdjustRCJ(reader);
			} else if ("TADJUSTMATE".equals(nodeName)) {
				adjExpr = this.readTAdjustMate(reader);
			} else if ("TSCALEQUATO".equals(nodeName)) {
				adjExpr = this.readTScaleQuato(reader);
			} else if ("TREPLACEMATE".equals(nodeName)) {
				adjExpr = this.readTReplaceMate(reader);
			} else if ("TADJUSTCONCRETE".equals(nodeName)) {
				stdAdjName = "砼换算";
				String[] concrete = this.readTAdjustConcrete(reader);
				adjExpr = concrete[0];
				dispAtQuota = concrete[1];
			}
			reader.moveUp();

			if (!StringUtil.isStringEmptyOrNull(adjExpr)) {
				QuotaAdjust qa = new QuotaAdjust(adjExpr, stdAdjName);
				qa.setQuotaNameConv(dispAtQuota);
				list.getAdjList().add(qa);
			}
		}
		// The adjust number is set on the list and registered with the project even when no
		// adjustment was kept and the list is not attached.
		if (list.hasAdjusts()) {
			quota.setQuotaAdjustList(list);
		}
		list.setAdjustNo(adjustNo);
		if (adjustNo > 0) {
			this.getHolder().getProject().getQuotaAdjustNoCreator()
					.registerDupeQuotaAdjustNo(quota.getQuotaDef(),
							quota.getCode(), adjustNo);
		}
	}

	/**
	 * @param reader
	 * @return
	 */
	private String[] readTAdjustConcrete(HierarchicalStreamReader reader) {
		// Element 0 is the replacement expression and element 1 the text shown in the quota name;
		// both stay null if the child is not REPMATE or a material is unknown.
		String[] result = new String[2];
		reader.moveDown();
		if ("REPMATE".equals(reader.getNodeName().toUpperCase())) {
			TransformResult transformResult = this.getHolder().getTransformResult();

			String mno = this.getProc().readString(reader, "MNO");
			Material V3mno = transformResult.lookupMaterial(mno);
			
			String repmno = this.getProc().readString(reader, "REPMNO");
			Material V3repmno = transformResult.lookupMaterial(repmno);

			// Each early return calls moveUp itself so the moveDown above stays balanced.
			if (V3mno == null || V3repmno == null) {
				reader.moveUp();
				return result; // 当前没有作为调整引用的情况，后续如果需要处理把相应找物把逻辑修改就可以
			}
			String adjExpr = String.format("[%s]|[%s]", getV3ExprCode(V3mno),
					getV3ExprCode(V3repmno));
			result[0] = adjExpr;
			//parese the ctype
			ConcreteAdjustDealer instance = ConcreteAdjustDealer
					.getInstance();
			String mcType = V3mno.getCType();
			// A missing CType is taken from the additional concrete types, but this call still
			// returns below with only the expression, because the local copy stays empty.
			if(StringUtil.isStringEmptyOrNull(mcType)){
				V3mno.setCType(transformResult.getAdditionalConcreteCType(mno));
			}
			String mReCType = V3repmno.getCType();
			if(StringUtil.isStringEmptyOrNull(mReCType)){
				V3repmno.setCType(transformResult.getAdditionalConcreteCType(repmno));
			}
			
			if(StringUtil.isStringEmptyOrNull(mcType)||StringUtil.isStringEmptyOrNull(mReCType)){
				reader.moveUp();
				return result;
			}
			// "PC" in a CType is rewritten to "P12" on both the local copy and the material before
			// parsing.
			if(mcType.contains("PC")){
				mcType = mcType.replaceAll("PC", "P12");
				V3mno.setCType(mcType);
			}
			if(mReCType.contains("PC")){
				mReCType = mReCType.replaceAll("PC", "P12");
				V3repmno.setCType(mReCType);
			}
			Tuple<String, HashMap<String, String>> oldCTypeTuple = instance.pareseMateCtype(mcType);
			Tuple<String, HashMap<String, String>> repCTypeTuple = instance.pareseMateCtype(mReCType);

			if (oldCTypeTuple == null || repCTypeTuple == null) {
				result[1] = "";
			}else {
				HashMap<String, String> mapV3mno = oldCTypeTuple.right();
				HashMap<String, String> mapV3repmno = repCTypeTuple.right();
				// Builds "[碎砾石 砼强度]|[碎砾石 砼强度]" from the two parsed maps, old material first.
				String dispAtQuota = String.format("[%s %s]|[%s %s]", 
						mapV3mno.get("碎砾石"), mapV3mno.get("砼强度"),
						mapV3repmno.get("碎砾石"), mapV3repmno.get("砼强度"));
				result[1] = dispAtQuota;
			}
		}
		reader.moveUp();
		return result;
	}

	/**
	 * @param reader
	 * @return
	 */
	private String readTReplaceMate(HierarchicalStreamReader reader) {
		// Gives "" rather than null when the original or replacement material is unknown or REPMNO
		// is empty.
		String adjExpr = "";
		String mno = this.getProc().readString(reader, "MNO");
		Material V3mno = this.getHolder().getTransformResult().lookupMaterial(mno);
		if (V3mno == null) {
			return adjExpr; // 当前没有作为调整引用的情况，后续如果需要处理把相应找物把逻辑修改就可以
		}
		String repmno = this.getProc().readString(reader, "REPMNO");
		if (StringUtil.isStringEmptyOrNull(repmno)) {
			return adjExpr;
		}
		Material V3repmno = this.getHolder().getTransformResult().lookupMaterial(repmno);
		if (V3repmno == null) {
			return adjExpr;
		}
		String val = this.getProc().readString(reader, "VAL");
		// E.g. old A_1, new B_2 and VAL "3" give "[A_1]|[B_2]3"; VAL "0" gives "[A_1]|[B_2]", and
		// ";%-[B_2]" is appended when B is not counted in percentages.
		adjExpr = String.format("[%s]|[%s]%s", getV3ExprCode(V3mno),
				getV3ExprCode(V3repmno), "0".equals(val) ? "" : val);
		if (!isCalcPercent(repmno, V3repmno.getRCJType())) {
			adjExpr += ";"
					+ String.format("%s[%s_%s]", "%-",
							V3repmno.getCode(), V3repmno.getSubCode());
		}
		return adjExpr;
	}

	/**
	 * @param reader
	 * @return
	 */
	private String readTScaleQuato(HierarchicalStreamReader reader) {
		// E.g. operator 2, VAL "1.2" and ZC true give "*1.2[Z]".
		String operator = this.readOperator(reader);
		String val = this.getProc().readString(reader, "VAL");
		boolean zc = this.getProc().readBoolean(reader, "ZC");
		String adjExpr = String.format("%s%s%s", operator, val, zc ? "[Z]": "");
		return adjExpr;
	}

	/**
	 * @param reader
	 * @return
	 */
	private String readTAdjustMateJX(HierarchicalStreamReader reader) {
		// Uses only the material code without the sub-code; this form is used for fall effects,
		// and null is returned for unknown materials so nothing is added.
		String operator = this.readOperator(reader);
		String val = this.getProc().readString(reader, "VAL");
		String mateno = this.getProc().readString(reader, "MATENO");
		Material V3material = this.getHolder().getTransformResult().lookupMaterial(mateno);
		if (V3material == null) {
			return null; // 当前没有作为调整引用的情况，后续如果需要处理把相应找物把逻辑修改就可以
		}
		String adjExpr = String.format("[%s]%s%s", V3material.getCode(),
				operator, val);
		return adjExpr;
	}

	/**
	 * TADJUSTMATE:开头的转换为[CODE_CODEL]
	 * 
	 * @param reader
	 * @return
	 */
	private String readTAdjustMate(HierarchicalStreamReader reader) {
		// E.g. material A_1, operator 1, VAL "0.5" give "[A_1]-0.5", with ";%-[A_1]" appended for
		// E-materials and Z-type materials.
		String operator = this.readOperator(reader);
		String val = this.getProc().readString(reader, "VAL");
		String mateno = this.getProc().readString(reader, "MATENO");
		Material V3material = this.getHolder().getTransformResult().lookupMaterial(mateno);
		if (V3material == null) {
			return null; // 当前没有作为调整引用的情况，后续如果需要处理把相应找物把逻辑修改就可以
		}
		String adjExpr = String.format("[%s_%s]%s%s", V3material.getCode(),
				V3material.getSubCode(), operator, val);
		if (!isCalcPercent(mateno, V3material.getRCJType())) {
			adjExpr += ";"
					+ String.format("%s[%s_%s]", "%-",
							V3material.getCode(), V3material.getSubCode());
		}
		return adjExpr;
	}

	/**
	 * TADJUSTRCJ:开头的转换为[RGF]-1.0、C*1.0等形式
	 * 
	 * @param reader
	 * @return
	 */
	private String readTAdjustRCJ(HierarchicalStreamReader reader) {
		// Only + and - map ADTYPE through adjRCJMap, so "R" with "-" and "1.0" gives "[RGF]-1.0",
		// while "*" keeps the letter as "R*1.0".
		String adtype = this.getProc().readString(reader, "ADTYPE");
		String operator = this.readOperator(reader);
		String val = this.getProc().readString(reader, "VAL");
		if ("+".equals(operator) || "-".equals(operator)) {
			adtype = adjRCJMap.get(adtype);
		}
		String adjExpr = String.format("%s%s%s", adtype, operator, val);
		return adjExpr;
	}

	/**
	 * @param reader
	 * @return
	 */
	private String readTAddQuato(HierarchicalStreamReader reader,
			QuotaAdjustList list, String stdAdjName) {
		// Builds "op[spec]code*qval", e.g. "+[DB]A1-2*0.5", from the NEWQTY child; unlike
		// setQuotaField, a trailing L is always stripped here.
		String adjExpr = "";
		String operator = this.readOperator(reader);
		String qval = this.getProc().readString(reader, "QVAL");
		reader.moveDown();
		if ("NEWQTY".equals(reader.getNodeName().toUpperCase())) {
			String quotadef = this.getProc().readString(reader, "QUOTADEF");
			String quotaDBCode = QuotaDefSingleton.getQuotaDBCode(quotadef);
			String code = this.getProc().readString(reader, "CODE");
			if (code.toUpperCase().endsWith("L")) {
				code = code.substring(0, code.length() - 1);
			}
			adjExpr = String.format("%s[%s]%s*%s", operator, quotaDBCode, code, qval);
			QuotaAdjust quotaAdjust = new QuotaAdjust(adjExpr, stdAdjName);
			list.getAdjList().add(quotaAdjust);
			// 解析新定额内容
			List<ContentMemento> mementos = new ArrayList<>();
			while (reader.hasMoreChildren()) { // 逐个子节点读取
				reader.moveDown();
				if ("ITEMS".equals(reader.getNodeName().toUpperCase())) {
					this.readTContentItems(reader, mementos);
				}
				reader.moveUp();
			}
			// 解析处理结果
			if (!CollectionUtil.isEmpty(mementos)) {
				// The parsed contents go into a handler on the first tuple of the new adjust's
				// parsed expression; the coefficient is only set when QVAL parses as a double.
				Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
				Tuple<String, IAdjustQuotaHandler> tuple = adjExprTuples.get(0);
				AdjustQuotaAddHandler handler = new AdjustQuotaAddHandler();
				handler.setCode(code);
				handler.setSpec(quotaDBCode);
				handler.setOperator(operator);
				if(NumberUtil.isDouble(qval)){
					handler.setCoef(Double.valueOf(qval));
				}
				handler.setMementos(mementos);
				tuple.setRight(handler);
			}
		}
		reader.moveUp();
		// The adjust has already been added to the list, so null tells readAdjustInfo not to add
		// one.
		return null;
	}

	private void readTContentItems(HierarchicalStreamReader reader,
			List<ContentMemento> mementos) {
		// Non-TContentItem children are skipped; codes come from the transform result, falling
		// back to the code handler with no RCJ type.
		String origCode, code, qty, multiple;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if (!"TContentItem".equalsIgnoreCase(reader.getNodeName())) {
				reader.moveUp();
				continue;
			}
			origCode = this.getProc().readString(reader, "CODE");
			String rcjtType = null;
			Material material = getHolder().getTransformResult().lookupMaterial(origCode);
			code = null;
			if(material != null){
				code = material.getCode();
				rcjtType = material.getRCJType() ;
			}else{
				code = this.lookup(origCode);
			}
			qty = this.getProc().readString(reader, "QTY");
			multiple = this.getProc().readString(reader, "MULTIPLE");
			String qtyExpr = qty;
			// Scientific notation is expanded, e.g. "1.5E-3" becomes "0.0015".
			if(qty.toUpperCase().contains("E")){
				qtyExpr = new BigDecimal(qty).toPlainString();
			}
			// A MULTIPLE other than "1" is kept as a factor, e.g. "0.0015*2".
			if(!"1".equals(multiple)){
				qtyExpr = qtyExpr + "*" + multiple;
			}
			mementos.add(new ContentMemento(code, rcjtType,qtyExpr, isCalcPercent(origCode, rcjtType)));
			reader.moveUp();
		}
	}

	/**
	 * Gives "code_subCode", the bracketed material reference used in the adjustment expressions.
	 */
	private String getV3ExprCode(Material material) {
		return material.getCode() + "_" + material.getSubCode();
	}

	/**
	 * for 原始定额
	 * 
	 * @param reader
	 */
	private void readQuota(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {
		// NAME is read before moving into children; without an ITEMS child the memento gets null
		// contents.
		String quotaMementoName = this.getProc().readString(reader, "NAME");
		List<BaseItem> contents = null;
		
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ITEMS".equals(nodeName)) {
				contents = this.getContents(reader, context, quota);
			}
			reader.moveUp();
		}
		QuotaMemento quotaMemento = new QuotaMemento(quotaMementoName, contents);
		// The customer name is stored only when readLSTAdjust has already set a positive adjust
		// number for this quota.
		if (adjustNo > 0) {
			fillModifyName(quota, quotaMemento);
		}
		this.getProc().setValue(quota, "quotaMemoto", quotaMemento);
	}

	private void fillModifyName(Quota quota, QuotaMemento quotaMemento) {
		// Nothing happens when no CUSTOMNAME was found.
		if (!StringUtil.isStringEmptyOrNull(modifyName)) {
			quotaMemento.setModifyName(modifyName);
			return;
		}
	}

	/**
	 * Like contentitem
	 * 
	 * @param reader
	 * @param context
	 * @param quota
	 * @return
	 */
	private List<BaseItem> getContents(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {
		// Each content is converted by XStream and then tied to a material, resolving the same way
		// relateContentMate does for the quota's own contents.
		String nodeName = null;
		List<BaseItem> items = new ArrayList<>();
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			nodeName = reader.getNodeName().toUpperCase();
			if ("TCONTENTITEM".equals(nodeName.toUpperCase())) {
				Content content = (Content) context.convertAnother(quota,
						Content.class);
				items.add(content);
			}
			reader.moveUp();
		}
		if (!CollectionUtil.isEmpty(items)) {
			for (BaseItem item : items) {
				Content content = (Content) item;
				Material contentMaterial = this.getHolder().getTransformResult().lookupMaterial(content.getCode());
				// An unknown code is translated through the code handler and fetched from the
				// project's material list, and the result is cached in the transform result under
				// the original code for later lookups.
				if (contentMaterial == null) {
					String code = lookup(this.getProc().getMaterialShortCode(
							content.getCode()));
					contentMaterial = this.getHolder().getProject().getMaterialList()
							.getMaterial(code, null, null);
					this.getHolder().getTransformResult().addResult(
							content.getCode(), contentMaterial);
				}
				content.setCalcPercent(isCalcPercent(content.getCode(),contentMaterial.getRCJType()));
				content.setMaterial(contentMaterial);
			}
			return items;
		}
		return items;
	}

	/**
	 * Like contentitem
	 * 
	 * @param reader
	 * @param context
	 * @param quota
	 */
	private void readContents(HierarchicalStreamReader reader,
			UnmarshallingContext context, Quota quota) {
		// Contents whose coefficient is not 1 are remembered so that a coefficient adjustment can
		// be built after all contents are read.
		String nodeName = null;
		Map<Content, Double> map = new HashMap<>();
		while (reader.hasMoreChildren()) { // 逐个子节点读取
			reader.moveDown();
			nodeName = reader.getNodeName().toUpperCase();
			if ("TCONTENTITEM".equals(nodeName.toUpperCase())) {
				Content content = (Content) context.convertAnother(quota,
						Content.class);
				quota.add(content);
				double coef = content.getCoef();
				if(!NumberUtil.sameDouble(coef, 1D)){
					map.put(content, coef);
				}
			}
			reader.moveUp();
		}
		
		// Materials are linked before the coefficient step; when every coefficient is 1 the quota
		// gets no QuotaCoefAdjust.
		relateContentMate(quota.getChildren());
		
		if(map.isEmpty())return; //说明没有系数调整项
		//按含量编码记录系数
		Set<Map.Entry<Content, Double>> entrySet = map.entrySet();
		Map<String,Double> coefMap = new HashMap<>();
		// Keyed by content code, so when two contents share a code only one of their coefficients
		// survives.
		for(Map.Entry<Content, Double> entry : entrySet){
			coefMap.put(entry.getKey().getCode(), entry.getValue()); 
		}
		QuotaCoefAdjust coefAdjust = new QuotaCoefAdjust();
		coefAdjust.setCoefMap(coefMap);
		quota.setQuotaCoefAdjust(coefAdjust);
		
	}

	/**
	 * An empty or null list does nothing; for each content the material comes from the transform
	 * result or from the project material list, which is then cached.
	 */
	private void relateContentMate(List<BaseItem> items) {
		if(CollectionUtil.isEmpty(items))return;
		for (BaseItem item : items) {
			Content content = (Content) item;
			Material contentMaterial = this.getHolder().getTransformResult().lookupMaterial(content.getCode());
			if (contentMaterial == null) {
				String code = lookup(this.getProc().getMaterialShortCode(
						content.getCode()));
				contentMaterial = this.getHolder().getProject().getMaterialList()
						.getMaterial(code, null, null);
				this.getHolder().getTransformResult().addResult(
						content.getCode(), contentMaterial);
			}
			content.setCalcPercent(isCalcPercent(content.getCode(),contentMaterial.getRCJType()));
			content.setMaterial(contentMaterial);
		}
		
	}
	
	/**
	 * A content counts in percentage items unless its short code ends in E (any case) or its RCJ
	 * type is "Z".
	 */
	private boolean isCalcPercent(String code,String rcjType){
		String shortCode = this.getProc().getMaterialShortCode(code);
		return !isEMate(shortCode)&&!"Z".equalsIgnoreCase(rcjType);
	}
	
	private boolean isEMate(String mateCode){
		// Checks only the last character of the short code, in either case.
		if(!mateCode.endsWith("E") && !mateCode.endsWith("e")){
			return false;
		}
		return true;
	}

	private CalcType getCalcType(String readString) {
		// "3" gives consulted price; "1", null and any other value give total price.
		if (TOTAL_PRICE_TAG.equals(readString)) {
			return CalcType.TOTAL_PRICE;
		} else if (CONSULTED_PRICE_TAG.equals(readString)) {
			return CalcType.CONSULTED_PRICE;
		}
		return CalcType.TOTAL_PRICE;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Matches Quota exactly, so subclasses of Quota are not handled by this converter.
		return Quota.class.equals(type);
	}

	private String readOperator(HierarchicalStreamReader reader) {
		// OPERATOR 0, 1 and 2 map to "+", "-" and "*"; any other value, including an unreadable
		// one, falls back to "+".
		int i = this.getProc().readInt(reader, "OPERATOR");
		String operator;
		switch (i) {
		case 0:
			operator = "+";
			break;
		case 1:
			operator = "-";
			break;
		case 2:
			operator = "*";
			break;
		default:
			operator = "+";
			break;
		}
		return operator;
	}

	private String getStdAdjName(HierarchicalStreamReader reader) {
		// Automatic adjustments are named "@" so that later steps can tell them apart.
		boolean bauto = this.getProc().readBoolean(reader, "BAUTO");
		return bauto ? "@" : "";
	}

	private String lookup(String shortCode) {
		// Translates a short code with the handler chosen for the project variant and the holder's
		// code transformer.
		return this.getHandler().transfer(shortCode,
				this.getHolder().getCodeTransformer());
	}

	private CodeHandler getHandler() {
		// Picks XM or FJ from the holder on first use and keeps it for every later quota read by
		// this converter.
		if (handler == null) {
			handler = this.getHolder().isXMVer() ? CodeHandler.XM
					: CodeHandler.FJ;
		}
		return handler;
	}

	private void readAsBeforeAudit(HierarchicalStreamReader reader, QuotaAudit quotaAudit) {
		// Audit-import mode treats the file's PRICE and TOTAL as already audited values and marks
		// the audit as calculated.
		quotaAudit.setAuditPrice(this.getProc().readDouble(reader, "PRICE"));
        quotaAudit.setAuditTotal(this.getProc().readDouble(reader, "TOTAL"));
        quotaAudit.setCalced(true);
    }

}
