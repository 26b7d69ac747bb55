/*
 * Builds the rows of a cost summary report from a project tree of sub-projects, unit projects and
 * spec listings. getDSCollection returns a list of DataItem rows, and getParamaters returns a map
 * holding the project name. fillDataItems either walks the whole tree or, when the project prints
 * by level, starts from the item held in PrintCons.costItem. Each child list is passed through
 * filterZero before rows are made, and each row gets a dotted serial number from createSno. For a
 * unit-cost project, spec listing rows are left out on every path.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.mole.reportctrl.model.DataItem;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 费用工程汇总表datasource
 *
 */
public  class CostSummaryDataSource   implements IReportFillData{

	/**
	 * A new map is stored here on every getParamaters call, and that same map is what the call
	 * returns.
	 */
	private Map<String, Object> result;	
		
		public CostSummaryDataSource() {
			super();
		}
		
		@Override
		public Collection<?> getDSCollection(Object data, ReportConfig config) {
			// Any input that is not a Project yields null rather than an empty list.
			if(data instanceof Project){
				List<DataItem> dataItems = new ArrayList<DataItem>();
				Project project = (Project)data;
				fillDataItems(project,dataItems);
				return dataItems;
			}
			return null;
		}
		
		/**
		 * 添加数据
		 * @param data
		 * @return
		 */
		@Override
		public Map<String, Object> getParamaters(Object data) {
			result = new HashMap<String, Object>();
			if(data instanceof Project){
				Project project = (Project)data;
				result.put("工程名称", project.getName());
			}	
			return result;
		 }

		/**
		 * 为工程添加数据项
		 * @param project
		 */
		private void fillDataItems(Project project,List<DataItem> dataItems) {
			// A project without children produces an empty row list.
			if(!project.hasChildren()) return;
			// 根据是否按级别输出进行相应的数据填充
			if(!project.isPrintAsLevel()) {
				getProjectChildrenItems(dataItems, project);
			}
			else
			{
				// The starting level is read from a static field and cast to CostItem, which
				// throws ClassCastException if that field holds another type.
				CostItem costItem = (CostItem) PrintCons.costItem;
				
				getDataItemsByLevel(project, costItem, dataItems);
			}
		}
		
		/**
		 * 按级别组织要打印的数据，根据选择的级别，递归级别下的所有对象
		 * @param project
		 * @param costItem
		 * @param dataItems
		 */
		private void getDataItemsByLevel(Project project, CostItem costItem,
				List<DataItem> dataItems) {
			
			// A spec listing chosen as the level adds no rows.
			if(costItem instanceof SpecListing) return;
			
			// 级别为项目
			if(costItem instanceof UnitProject)
			{
				// Unit-cost projects show no spec listings, so a unit level yields nothing.
				if (project.isUnitCost()) return;
				UnitProject unit = (UnitProject) costItem;
				
				getUnitChildrenItems(dataItems, unit, project);
			}
			
			// 级别为单项工程
			if(costItem instanceof SubProject)
			{
				SubProject subProject = (SubProject) costItem;
				getSubChildrenItems(dataItems, subProject, project);
			}
			
			// 级别为工程
			if(costItem instanceof Project)
			{
				// Here the level object only selects the branch, and rows come from the project
				// argument.
				getProjectChildrenItems(dataItems, project);
			}
		}

		// 添加单项工程包含的数据
		private void getSubChildrenItems(List<DataItem> dataItems, SubProject subProject,Project project2) {
			//子项
			SubProject sub = subProject;
			// Unit numbers are top-level here, such as 1 and 2, and their spec rows become 1.1,
			// 1.2 and so on through getSpecItems.
			int unitSno = 1; //记录项目的序号
			List<BaseItem> unitProjectItems = sub.getChildren();
			List<BaseItem> unitItems = filterZero(unitProjectItems);
			
			for (BaseItem unitItem : unitItems) {
				UnitProject unitProject = (UnitProject)unitItem;
				// A unit with no children is skipped before its number is used, so the printed
				// numbers have no gaps.
				if (!unitProject.hasChildren()) continue;
				DataItem unitDataItem = createNewDataItem(unitProject,Integer.toString(unitSno));
				dataItems.add(unitDataItem);
				if(!project2.isUnitCost()) getSpecItems(dataItems, unitItem, unitSno); 
				unitSno++;
			}
			
		}
		
		// 加入项目包含的所有子目数据
		private void getSpecItems(List<DataItem> dataItems, BaseItem unitItem,
				int unitSno) {
			//项目下的所有子目 若有选中 则显示
			List<BaseItem> specListingItems = unitItem.getChildren();
			List<BaseItem> specItems = filterZero(specListingItems);
			
			int specSno = 1; //记录子目的序号
			for (BaseItem specItem : specItems) {
				SpecListing specList = (SpecListing)specItem;
				// Passing -1 as the third level gives a two-part number. For example, unit 2 with
				// its third spec gives "2.3".
				DataItem specDataItem = createNewDataItem(specList,createSno(unitSno, specSno++, -1));
				dataItems.add(specDataItem);
			}
			
		}
		
		// 加入项目包含的所有子目数据
		private void getUnitChildrenItems(List<DataItem> dataItems, UnitProject unit, Project project) {
			if (project.isUnitCost()) return;
			//项目下的所有子目 若有选中 则显示
			int index = 1;
			List<BaseItem> specListingItems = unit.getChildren();
			List<BaseItem> specItems = filterZero(specListingItems);
			for(BaseItem item : specItems) {
				SpecListing specList=(SpecListing) item;
				// The post-increment gives the first row the number "1".
				DataItem dataItem =createNewDataItem(specList, Integer.toString(index++));
				dataItems.add(dataItem);
			}
		}

		/**
		 * 添加工程下所有子项、项目及子目的数据
		 * @param dataItems
		 * @param project
		 */
		private void getProjectChildrenItems(List<DataItem> dataItems,
				Project project) {
			//获得工程下的子项
			List<BaseItem> items = project.getChildrenbyItem();
			List<BaseItem> subItems = filterZero(items);
			
			int subSno = 1; //记录子项的序号
			
			for (BaseItem subItem : subItems) {
				SubProject subProject = (SubProject)subItem;
				// Empty sub-projects are skipped without using up a number.
				if (!subProject.hasChildren()) continue;
				
				//填充子项数据
				DataItem subDataItem = createNewDataItem(subProject,Integer.toString(subSno));
				dataItems.add(subDataItem);
				
				//子项
					List<BaseItem> unitProjectItems = subItem.getChildren();
					List<BaseItem> unitItems = filterZero(unitProjectItems);
					
					int unitSno = 1; //记录项目的序号
					
					for (BaseItem unitItem : unitItems) {
						UnitProject unitProject = (UnitProject)unitItem;
						if (!unitProject.hasChildren()) continue;
						
						// Unit rows are numbered sub.unit, so the second unit under the first sub
						// gives "1.2".
						DataItem unitDataItem = createNewDataItem(unitProject,createSno(subSno, unitSno, -1));
						dataItems.add(unitDataItem);
						// For unit-cost projects the unit row is kept but its spec listings are
						// skipped. The counter still advances, so numbering continues.
						if (project.isUnitCost()) {
							unitSno++;
							continue;
						}
						
						if (project.isUnitCost() && project.isPrintAsLevel()) ;
						else {
							List<BaseItem> specListingItems = unitItem.getChildren();
							List<BaseItem> specItems	    = filterZero(specListingItems);
							
							int specSno = 1; //记录子目的序号
							for (BaseItem specItem : specItems) {
								SpecListing specList = (SpecListing)specItem;
								
								// This gives a three-part number, so sub 1, unit 2, spec 3 gives
								// "1.2.3". specSno restarts at 1 for each unit.
								DataItem specDataItem = createNewDataItem(specList,createSno(subSno, unitSno, specSno));
								dataItems.add(specDataItem);
								specSno++;
							}
						}
						
						unitSno++;
					}
				
				subSno++;
			}
		}

		/**
		 * 填充数据项
		 * @param costItem
		 * @param sno
		 * @return
		 */
		private DataItem createNewDataItem(CostItem costItem,String sno) {
			// This local result hides the field of the same name, and the method only fills a new
			// row.
			DataItem result = new DataItem();
			result.setValue("序号",sno);
			result.setValue("项目名称",costItem.getName());
			result.setValue("金额",costItem.getTotal());
			
			// 安全文明施工费
			double safetyCivilizationFee =  NumberUtil.getDoubleValue(costItem.getValueByName("WMSGFHJ"))
											+ NumberUtil.getDoubleValue(costItem.getValueByName("AQSGFHJ"))
											+ NumberUtil.getDoubleValue(costItem.getValueByName("LSSSFHJ"))
											+ NumberUtil.getDoubleValue(costItem.getValueByName("HJBHFHJ"))
											+ NumberUtil.getDoubleValue(costItem.getValueByName("AQWMSGFHJ"));
			//其中安全文明施工费
			result.setValue("安全文明施工费",safetyCivilizationFee);
			//规费
			result.setValue("规费", costItem.getValueByName("GFHJ"));
			return result;
		}
		
		/**
		 * 过滤子项下的零数量项目
		 * 
		 * @param sourceItems 待过滤的数据源
		 * @return 返回不含零数量的数据源
		 */
		private List<BaseItem> filterZero(List<BaseItem> sourceItems) {
			// Builds a new list in source order that holds only the items
			// ReportFilterUtil.isAddItem accepts. A null source throws NullPointerException in the
			// loop.
			List<BaseItem> list = new ArrayList<BaseItem>();		
			for(BaseItem baseItem : sourceItems) {
				if(ReportFilterUtil.isAddItem(baseItem)) {
					list.add(baseItem);
				}
			}
			return list;
		}
		
		/**
		 * 创建序号
		 * @param firstLevel 一级序号值
		 * @param secondLevel 二级序号值
		 * @param thirdLevel 三级序号值
		 * @return 返回序号字符串
		 */
		private String createSno(int firstLevel, int secondLevel, int thirdLevel) {
			// -1 marks "no third level". For example, (1,2,-1) gives "1.2" and (1,2,3) gives
			// "1.2.3".
			if(thirdLevel != -1) {
				return String.format("%d.%d.%d", firstLevel, secondLevel, thirdLevel);
			}
			return String.format("%d.%d", firstLevel, secondLevel);
		}
}
