/*
 * Static helpers that turn cost-table data into numbered flat report rows. costTab2Tree rebuilds a
 * tree from a flat list by level. autoFeeCodeByFlat walks that tree to renumber sno values as 1,
 * 1.1, 2 when REPORT_FEE_CODE_AUTO is on. reBuildCostTabSumExpr rewrites a fee-code expression as
 * one over the items' sno values and drops terms whose codes match no item. createFlatCalcCostItem
 * makes FlatCalcCostItems for a SpecListing, either one for the listing or one per level-0 caption
 * of its unit cost, copying totals, extended properties and a cloned audit.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostTabDataSourceHelper {
	
	public static void autoFeeCodeByFlat(List<FlatCalcCostItem> items){
		if(CollectionUtil.isEmpty(items) || !isAutoFeeCode()){
			return;
		}
		// Roots are numbered with an empty prefix, giving 1, 2, 3, and each child uses its
		// parent's sno plus a dot as its prefix.
		autoFeeCode(costTab2Tree(items),"");
	}
	
	private static void autoFeeCode(List<TreeNode> items,String prefixSno){
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for(int i=0;i<items.size();i++){
			// Example: the second child of node "3" gets prefix "3." and index 2, so its sno
			// becomes "3.2", overwriting any earlier value.
			String sno = prefixSno + String.valueOf(i+1);
			TreeNode item = items.get(i);
			FlatCalcCostItem calcCostItem =  (FlatCalcCostItem)item.getData();
			calcCostItem.setSno(sno);
			autoFeeCode(item.getChildren(),sno + ".");
		}
		
	}
	
	public static List<TreeNode> costTab2Tree(List<FlatCalcCostItem> items){
		List<TreeNode> result = new ArrayList<TreeNode>();
		if(CollectionUtil.isEmpty(items)){
			return result;
		}
		// levelMap keeps the latest node seen at each level, so each item attaches to the nearest
		// earlier item one level up; the input must be in depth-first order.
		Map<Integer,TreeNode> levelMap = new HashMap<Integer,TreeNode>();
		for(FlatCalcCostItem item:items){
			TreeNode treeNode = new TreeNode(item);
			if(item.getLevel() == 1){
				result.add(treeNode);
				levelMap.put(item.getLevel(), treeNode);
				continue;
			}
			// Example: levels 1, 2, 2, 1, 2 give two roots, the first with two children and the
			// second with one. An item with no entry one level up joins no parent, yet it is still
			// put into levelMap so that its own children attach to it.
			TreeNode parentNode = levelMap.get(item.getLevel() - 1);
			if(parentNode != null){
				parentNode.addChild(treeNode);
			}
			levelMap.put(item.getLevel(), treeNode);
		}
		return result;
	}
	
	/**
	 * 根据全局参数注册表配置判断是否要自动编码
	 * @return
	 */
	public static boolean isAutoFeeCode(){
		// Both switches default to false when the parameter is absent.
		return GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO",false);
	}
	/**
	 * 根据全局参数注册表配置判断是否要合并不同费率
	 * @return
	 */
	public static boolean isMergeDifRate(){
		return GlobalParams.getParams().getBoolParam("MergeCosttabsum",false);
	}
	
	public static String reBuildCostTabSumExpr(String codeExpr,Collection<?> items){
		String snoExpr = "";
		if(StringUtil.isStringEmptyOrNull(codeExpr) || CollectionUtil.isEmpty(items)){
			return snoExpr;
		}
		//如果工程参数不计取JG，则需要在表达式上去除JG相关的费用代码
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		boolean calcJG = project.getProjectParam().getBoolParam("IS_CALC_JG");
		if(!calcJG){
			// replaceAll takes a regex, but these patterns have no special characters, so each
			// call removes every literal occurrence together with its leading minus sign.
			codeExpr = codeExpr.replaceAll("-OTHJGCL", "");
			codeExpr = codeExpr.replaceAll("-QTJGSBHJ", "");
		}
		//重新构建
		String splitTag = "+-*/×÷^";
		// The first split is on all seven operators so that each code can be swapped for its sno.
		// The joined result is split again only on + and -, so that filterSno can drop whole
		// additive terms.
		List<String> splitCodeExpr = splitCodeExpr(codeExpr, splitTag);
		List<String> code2SnoExpr = code2SnoExpr(items,splitCodeExpr);
		StringBuilder sb = new StringBuilder();
		for(String str : code2SnoExpr){
			sb.append(str);
		}
		splitTag = "+-";
		splitCodeExpr.clear();
		splitCodeExpr = splitCodeExpr(sb.toString(), splitTag);
		//过滤表达式
		List<String> pureSnoTagList = filterSno(splitCodeExpr);
		sb.delete(0, sb.length());
		for(String str : pureSnoTagList){
			sb.append(str);
		}
		return StringUtil.isStringEmptyOrNull(sb.toString())?"":sb.toString();
	}

	private static List<String> filterSno(List<String> splitCodeExpr) {
		List<String> pureSnoTagList = new ArrayList<String>();
		for(String snoOrTag : splitCodeExpr){
			if(StringUtil.isStringEmptyOrNull(snoOrTag)){
				continue;
			}
			// A term holding an unmatched code is skipped, and the operator kept just before it is
			// removed only when two or more pieces are already kept. For example, "null+4" becomes
			// "+4".
			if(snoOrTag.indexOf("null")!=-1){
				if(pureSnoTagList.size()>1){
					pureSnoTagList.remove(pureSnoTagList.size()-1);
				}
				continue;
			}
			else{
				pureSnoTagList.add(snoOrTag);
			}
		}
		return pureSnoTagList;
	}

	private static List<String> code2SnoExpr(Collection<?> items, List<String> splitCodeExpr) {
		List<String> code2SnoExpr = new ArrayList<String>();
		String splitTag = "+-*/×÷^";
		for(String codeOrTag : splitCodeExpr){
			codeOrTag = codeOrTag.trim();
			
			// contains is also true for an empty piece, as produced by adjacent or leading
			// operators, so such pieces pass through unchanged. Numeric literals are kept as they
			// are.
			if(splitTag.contains(codeOrTag)||NumberUtil.isDouble(codeOrTag)){
				code2SnoExpr.add(codeOrTag);
				continue;
			}
			String snoStr = findSno(codeOrTag, items);
			if(snoStr != null){
				code2SnoExpr.add(snoStr);
			}else{
				// The literal "null" marks a code with no matching item so that filterSno can
				// later drop the term holding it.
				code2SnoExpr.add("null");
			}
		}
		return code2SnoExpr;
	}

	private static String findSno(String srcCode,Collection<?> items) {
		String costTabSno = null;
		for(Object object : items){
			// Objects that are not CalcCostItems are ignored. Codes compare case-insensitively and
			// the first match wins.
			if(!(object instanceof CalcCostItem)){
				continue;
			}
			CalcCostItem item = (CalcCostItem) object;
			String code = item.getCode();
			if(srcCode.equalsIgnoreCase(code)){
				costTabSno = item.getSno();
				break;
			}
		}
		return costTabSno;
	}

	/**
	 * 以splitTag中的各符号来分割，符号本身也作为一项保留
	 * @param codeExpr
	 * @param splitTag 
	 * @return
	 */
	private static List<String> splitCodeExpr(String codeExpr,String splitTag){
		List<String> splitStrList = new ArrayList<String>();
		if(StringUtil.isStringEmptyOrNull(codeExpr)){
			return splitStrList;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<codeExpr.length();i++){
			String indexStr = codeExpr.charAt(i) + "";
			if(StringUtil.isStringEmptyOrNull(indexStr)){
				continue;
			}
			// Each operator closes the current piece even if it is empty, so "-A" yields "", "-",
			// "A". Leftover text is added at the end only when it is non-empty.
			if(splitTag.contains(indexStr)){ //碰到符号
				splitStrList.add(sb.toString());
				splitStrList.add(indexStr);
				sb.delete(0, sb.length());
			}
			else{
				sb.append(indexStr);
			}
		}
		if(!StringUtil.isStringEmptyOrNull(sb.toString())){
			splitStrList.add(sb.toString());
		}
		return splitStrList;
	}
	
	/**
	 * 
	 * @param speclisting - 清单实体
	 * @param code - 需要取的code
	 * @param calcCostItem - 父结点，用于获取级别及累加序号
	 * @param isUnitCost - true时按一步法清单单位成本的分项生成费用项
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static List<FlatCalcCostItem> createFlatCalcCostItem(SpecListing speclisting,String code,CalcCostItem calcCostItem,boolean isUnitCost){
		if(isUnitCost){
			return createFlatCostItemByUnitCost(speclisting,code,calcCostItem);
		}
		FlatCalcCostItem item = new FlatCalcCostItem();
		String sno = "";
		int level = 1;
		// With a parent, sno is the parent's sno plus the listing's 1-based position in its owner,
		// and the level is one deeper. For example, parent "2" at level 1 and the third listing
		// give "2.3" at level 2. Without a parent, sno stays empty and the level is 1.
		if(calcCostItem != null){
			CostItem unit = (CostItem) speclisting.getOwner();
			sno = calcCostItem.getSno() + "." + (unit.indexOf(speclisting)+1);
			level += ((FlatCalcCostItem)calcCostItem).getLevel();
		}
		item.setSno(sno); //按级别规则编号
		item.setCode("_"+speclisting.getId()+"_");
		item.setName(speclisting.getName());
		item.setLevel(level);
		
		//设置金额
		Double total = null;
		// Only GrpListing and StepCost scripts supply a total, an audit and props. For any other
		// script the total stays null, the audit is not set and extendProps is set to null.
		IScript script = speclisting.getObjectByName(code);
		JSONObject jsonObject = null;
		if(script instanceof GrpListing){
			total = ((GrpListing)script).getTotal();
			setItemAudit(item, ((GrpListing)script).getAudit());
			JSONObject extendProps = ((GrpListing)script).getExtendProps();
			jsonObject = new JSONObject(extendProps == null ? new JSONObject() : extendProps);
		}else if(script instanceof StepCost){
			total = ((StepCost)script).getStepCostListingTotal();
			setItemAudit(item, ((StepCost)script).getAudit());
			JSONObject extendProps = ((StepCost)script).getExtendProps();
			jsonObject = new JSONObject(extendProps == null ? new JSONObject() : extendProps);
		}
		
		if(total != null){
			item.setTotal(total); //合计
			Expression exp = new Expression();
			exp.setExpr(StringUtil.formatDecimalByDef(total));
			exp.setValue(total);
			// The row carries the script total directly, with a fixed rate of 100 and an empty
			// base expression.
			item.setRate(100d); //全局费率 取作固定费率
			item.setBaseExpression("");
		}
		item.setExtendProps(jsonObject );
		return CollectionUtil.createList(item);
	}
	
	/**
	 * 针对一步法，采用单位成本里的分项为费用项，如："主要设备费"
	 * 
	 */
	private static List<FlatCalcCostItem> createFlatCostItemByUnitCost(SpecListing speclisting,
			String code, CalcCostItem tempItem) {
		IScript sc = speclisting.getObjectByName(code);
		List<Caption> captions = null;
		if(sc instanceof GrpListing){
			captions = ((GrpListing)sc).getCaptions();
		}else if(sc instanceof StepCost){
			captions = ((StepCost)sc).getCaptions();
		}
		if(CollectionUtil.isEmpty(captions)){
			// Returns null, not an empty list, when the script is neither type or has no captions.
			return null;
		}
		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>(); 
		String parentSno = "";
		int level = 1;
		if(tempItem != null){
			parentSno = tempItem.getSno() + "." ;
			level += ((FlatCalcCostItem)tempItem).getLevel();
		}
		int subIndex = 1;
		List<String> befCapNames = new ArrayList<String>();
		// Numbering continues after the level-0 captions of earlier listings in the same owner,
		// and befCapNames collects those captions' names.
		subIndex = getCapIndex(speclisting, sc, subIndex, befCapNames);
		
		for(Caption caption : captions){
			// Only level-0 captions become items; deeper captions are skipped.
			if(caption.getLevel() != 0){
				continue;
			}
			FlatCalcCostItem item = new FlatCalcCostItem();;
			// A new name takes subIndex and advances it, while a name seen in an earlier listing
			// takes subIndex without advancing it. Example: starting at 4, captions new, seen, new
			// get 4, 5, 5.
			if(!befCapNames.contains(caption.getName())){
				item.setSno(parentSno + (subIndex++) ); //按级别规则编号
			}else{
				item.setSno(parentSno + (subIndex) ); //按级别规则编号
			}
			item.setCode("_"+caption.getId()+"_");
			item.setName(caption.getName());
			item.setLevel(level);
			//设置金额
			Double tempTotal = caption.getTotal();
			if(tempTotal != null){
				item.setTotal(tempTotal); //合计
				Expression exp = new Expression();
				exp.setExpr(StringUtil.formatDecimalByDef(tempTotal));
				exp.setValue(tempTotal);
				item.setRate(100d); //全局费率 取作固定费率
				item.setBaseExpression("");
			}
			JSONObject jsonObject = new JSONObject( caption.getExtendProps() == null ? new JSONObject() : caption.getExtendProps());
			item.setExtendProps(jsonObject );
			setItemAudit(item, caption.getAudit());
			result.add(item );
		}
		return result;
	}

	private static void setItemAudit(FlatCalcCostItem item, IAudit audit) {
		if(audit == null){
			item.setAudit(null);
			return;
		}
		try {
			// The clone keeps the item from sharing the source's audit object. If cloning throws,
			// the stack trace is printed and the item's audit is left as it was.
			item.setAudit(audit.clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 收集当前清单之前各清单的第0级分项名称，并返回当前清单分项的起始序号
	 * @param speclisting
	 * @param sc
	 * @param subIndex
	 * @param befCapNames
	 * @return
	 */
	private static int getCapIndex(SpecListing speclisting, IScript sc, int subIndex, List<String> befCapNames) {
		CostItem unit = (CostItem) speclisting.getOwner();
		int curSpecIndex = unit.indexOf(speclisting);
		// For the first listing, index 0, or one not found, index -1, the start stays at the value
		// passed in.
		if(curSpecIndex <= 0)return subIndex;
		List<SpecListing> specListings = unit.getChildrenByClass(SpecListing.class);
		int level0CaptionCount = 0;//上一级只计取第0级名称
		for(int index=0;index<curSpecIndex;index++){
			SpecListing befSpecListing = specListings.get(index);
			List<Caption> befCaptions = null;
			// From each earlier listing, the first child of the same script class as the current
			// one is read.
			if(sc instanceof GrpListing){
				GrpListing grpListing = befSpecListing.getChildrenByClass(GrpListing.class).get(0);
				befCaptions = grpListing.getCaptions();
			}else if(sc instanceof StepCost){
				StepCost stepCost = befSpecListing.getChildrenByClass(StepCost.class).get(0);
				befCaptions = stepCost.getCaptions();
			}
			if(CollectionUtil.isEmpty(befCaptions)){
				continue;
			}
			for(Caption caption : befCaptions){
				if(caption.getLevel() == 0){ 
					if(!befCapNames.contains(caption.getName())){
						befCapNames.add(caption.getName());
					}
					level0CaptionCount++;  
				}
			}
		}
		// Repeated names are counted each time. Example: earlier listings with 2 and 3 level-0
		// captions give a start of 6.
		subIndex = level0CaptionCount +1;
		return subIndex;
	}
}
