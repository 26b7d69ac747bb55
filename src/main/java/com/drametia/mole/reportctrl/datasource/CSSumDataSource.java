/*
 * Supplies a report with the step-cost summary rows built by CSSumDataSourceHelp for a project.
 * Its parameters hold the project name and the summed cost-tab total, and the parameter map is
 * rebuilt on every getParamaters call.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.mole.reportctrl.datasource.help.CSSumDataSourceHelp;
import com.drametia.support.tools.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSSumDataSource 
implements IReportFillData
{
	
	private Map<String, Object> result;

	@Override
	public Collection<?> getDSCollection(Object data, ReportConfig reportConfig) {
		if (data instanceof Project) {
			Project proj = (Project) data;
			//构建助手对象
			CSSumDataSourceHelp csSumDS = new CSSumDataSourceHelp(proj);
			
			List<StepCostTabSum> csList = csSumDS.getItems();
			// The rows, cast up to BaseItem, are handed to ReportFilterUtil.sortItems before the
			// list is returned.
			ReportFilterUtil.sortItems(CollectionUtil.castUp(csList,BaseItem.class));
			return csList;
		}
		return null;
	}

	@Override
	public Map<String, Object> getParamaters(Object data) {
		//返回导出界面的参数信息
		result = new HashMap<String, Object>() ;
		
		if(data instanceof Project){
			Project project = (Project)data;
			result.put("工程名称", project.getName());
			setCSTotal(project,result);
		}
		
		return result;
	}
	
	private void setCSTotal(Project prj,Map<String, Object> result){
		Class[] types = {SpecListing.class};
		List<BaseItem> childrenByClass =prj.getChildItemByClass(types);
		double cstotal=0;
		if( !CollectionUtil.isEmpty(childrenByClass)){
			for (BaseItem baseItem : childrenByClass) {
				SpecListing child =(SpecListing)baseItem;
				// Each SpecListing's object named CS counts only when it is a StepCost with a
				// non-null cost tab.
				IScript object = child.getObjectByName("CS");
				if(object instanceof StepCost){
 					 StepCost cs = (StepCost) object;
					  CostTab costTab = cs.getCostTab();
					  if(costTab!=null)
					 cstotal +=costTab.getTotal();
				}
			}
		}
		// Example: two such tabs totalling 100 and 250.5 store 350.5. With no SpecListing, the key
		// still holds 0.0.
		result.put("措施项目总费用", cstotal);
	}


}
