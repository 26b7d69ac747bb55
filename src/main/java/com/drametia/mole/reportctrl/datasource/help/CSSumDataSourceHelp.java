/*
 * Builds summary rows from the CS step-cost tables of every SpecListing child under a root cost
 * item. getItems first scans the listings to fill codes, the distinct fee codes in first-seen
 * order, and codeCostItemsMap, which groups the FlatCalcCostItems by code. buildStepCostTabSums
 * then splits each code's group by rate and sums base values and totals into one StepCostTabSum
 * per code-rate pair. Both fields are rebuilt on every getItems call, so earlier calls leave
 * nothing behind.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSSumDataSourceHelp {
	
	private CostItem root;
	/**
	 * Filled by getAllFlatCalcCostItem and null until then, so buildStepCostTabSums must run after
	 * it.
	 */
	private Map<String, List<FlatCalcCostItem>> codeCostItemsMap ;
	/**
	 * Holds codes in the order they were first met, which fixes the order of output rows; the
	 * HashMap alone keeps no order.
	 */
	private List<String> codes = new ArrayList<String>();
	
	public CSSumDataSourceHelp(CostItem root){
		this.root = root;
	}

	/**
	 * 以“单位工程”为单位，以各清单“步骤成本表”(CS)的费用代码为分类，
	 * 将费用代码相同、费率相同的费用合并统计为一行：
<br>	【编号】 		取合并的第一条费用的编号
<br>   【名称】			取合并的第一条费用的名称
<br>	【基数】			纳入当前所统计这一行的基数累加额
<br>	【费率】			纳入当前所统计这一行的费率
<br>	【金额】			纳入当前所统计这一行所有的合计累加额
	 * @return 
	 */
	public List<StepCostTabSum> getItems(){
		List<BaseItem> specListings = root.getChildItemByClass(SpecListing.class);
		//1.取出所有CS下的费用代码实体
		getAllFlatCalcCostItem(specListings);
		//2.匹配符合条件的费用合并
		return buildStepCostTabSums();
	}
	
	private  List<StepCostTabSum> buildStepCostTabSums(){
		List<StepCostTabSum> result = new ArrayList<StepCostTabSum>();
		StepCostTabSum stepCostTabSum;
		Double baseValue,total;
		for(String code:codes){
			// rates keeps first-seen order for the rows, while source holds the groups. Rates
			// match by Double equality.
			List<Double> rates = new ArrayList<Double>();
			List<FlatCalcCostItem> flatCalcCostItems = codeCostItemsMap.get(code);
			Map<Double, List<FlatCalcCostItem>> source = new HashMap<Double, List<FlatCalcCostItem>>();
			for(FlatCalcCostItem flatCalcCostItem : flatCalcCostItems){
				if(!rates.contains(flatCalcCostItem.getRate())){
					rates.add(flatCalcCostItem.getRate());
					List<FlatCalcCostItem> list = new ArrayList<FlatCalcCostItem>();
					list.add(flatCalcCostItem);
					source.put(flatCalcCostItem.getRate(), list);
				}else{
					source.get(flatCalcCostItem.getRate()).add(flatCalcCostItem);
				}
			}
			
			// Example: items for one code with rate 2 (base 100, total 2), rate 3 (base 50, total
			// 1.5) and rate 2 (base 200, total 4) yield two rows. The first is rate 2 with base
			// 300 and total 6, then rate 3 with base 50 and total 1.5.
			for(Double rate : rates){
				List<FlatCalcCostItem> flatSource = source.get(rate);
				stepCostTabSum = new StepCostTabSum();
				// Name and sno come from the first item in the group, which is the earliest in
				// listing order.
				stepCostTabSum.setName(flatSource.get(0).getName());
				baseValue = 0.0;
				total = 0.0;
				for(FlatCalcCostItem flatCalcCostItem : flatSource){
					baseValue += flatCalcCostItem.getBaseValue();
					total += flatCalcCostItem.getTotal();
				}
				stepCostTabSum.setRate(rate);
				stepCostTabSum.setBaseValue(baseValue);
				stepCostTabSum.setTotal(total);
				stepCostTabSum.setSno(flatSource.get(0).getSno());
				result.add(stepCostTabSum);
			}
			
		}
		return result;
	}
	
	/**
	 * 取出每条清单的费用代码
	 * @param specListings
	 */
	private void getAllFlatCalcCostItem(List<BaseItem> specListings){
		codeCostItemsMap = new HashMap<String, List<FlatCalcCostItem>>();
		codes = new ArrayList<String>();
		for(BaseItem child : specListings){
			SpecListing specListing = (SpecListing)child;
			// Listings whose CS script is not a StepCost are skipped and add no items.
			IScript csScript = specListing.getObjectByName("CS");
			if(csScript instanceof StepCost){
				StepCost stepCost = (StepCost)csScript;
				CostTab costTab = stepCost.getCostTab();
				List<BaseItem> flats = costTab.getChildItemByClass(FlatCalcCostItem.class);
				for(BaseItem baseItem : flats){
					FlatCalcCostItem flatCostItem = ((FlatCalcCostItem)baseItem);
					if(!codes.contains(flatCostItem.getCode())){
						codes.add(flatCostItem.getCode());
						List<FlatCalcCostItem> flatCostItems = new ArrayList<FlatCalcCostItem>();
						flatCostItems.add(flatCostItem);
						codeCostItemsMap.put(flatCostItem.getCode(), flatCostItems);
					}else{
						codeCostItemsMap.get(flatCostItem.getCode()).add(flatCostItem);
					}
				}
			}
		}
	}
}
