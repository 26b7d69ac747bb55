/*
 * Upgrades a loaded cost project in place. For each unit project it adds a 标准化管理 condition to the
 * unit project and to those spec listings that carry their own condition set. It also copies the
 * 单独室外道路工程 branch of selected Quota and StepCost rules into a new 室外总体工程 branch. Finally it
 * appends a ZYGCZGCost extension cost to every spec listing in the project. The constructor hands
 * "4.4" to the base class.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 进行4.4版本的工程文件升级
 * 升级项:标准化管理(市政和园林),室外总体工程
 * 
 */
public class FileV4_4Updater extends AbstractUpdater {
    private static final String VERSION = "4.4";
    /**
     * Name of the existing condition that the new 标准化管理 condition is inserted in front of.
     */
    private static final String SDGQBL = "缩短工期比例";//缩短工期比例
    private static final String BZHGL = "标准化管理";//标准化管理
    /**
     * Branch name given to the copied rule in addSWZTGCRule.
     */
    private static final String SWZTGC_NAME = "室外总体工程";//室外总体工程
    
    /**
     * 指定获取的工程升级器的版本号
     */
    public FileV4_4Updater(){
        super(VERSION);
    }
    
    @Override
    public void updateProject(Project project,boolean isTestProcess) {
        List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
        // With no unit projects this early return also skips updateSpecQTCostTab, so spec listings
        // get no ZYGCZGCost in that case.
        if(CollectionUtil.isEmpty(unitprojects)){
            return;
        }
        
        // Per unit project: conditions first, then the unit project's own Quota and StepCost
        // rules, then the same rules on its spec listings.
        for(UnitProject unitProject:unitprojects){
            //在缩短工期比例前添加 标准化管理 条件
            dealBZHGLCond(unitProject);
            //单位工程添加室外总体工程规则
            dealSWZTGCRule(unitProject);
            //单位工程下的细目添加室外总体工程规则
            dealSWZTGCSpeclistingRule(unitProject);
        }
        
        //细目的扩展费用添加ZYGCZGCost
        updateSpecQTCostTab(project);
    }
    /**
     * 为每个细目的扩展费用添加一条ZYGCZGCost
     */
    protected void updateSpecQTCostTab(Project project) {
		// Collects spec listings from the whole project, not per unit project.
		List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return;
		}
		// No check for an existing ZYGCZGCost is made, so each call adds one more entry to every
		// listing.
		for (SpecListing specListing : specListings) {
			List<CostItem> extendCosts = specListing.getExtendCosts();
			ZYGCZGCost zygczj = new ZYGCZGCost();
			zygczj.setOwner(specListing);
			extendCosts.add(zygczj);
		}
	}
    
    private void dealSWZTGCSpeclistingRule(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(speclistings)){
            return;
        }
        for(SpecListing specListing:speclistings){
            // Only listings with their own condition set get their rules updated, the same filter
            // dealBZHGLCond uses for conditions.
            if(!specListing.hasOwnCondSet()){
                continue;
            }
      
        dealSWZTGCRule(specListing);
    }
    
    }
    /**
     * The Quota list is handled for LR only, and the StepCost list for nine fee codes.
     */
    private void dealSWZTGCRule(IFeeHolder holder) {
        dealQuotaRule(holder);
        dealStepcostRule(holder);
    }
    
    /** 处理阶梯增减费规则 */
    private   void dealStepcostRule(IFeeHolder holder){
        RuleList list = holder.getRuleList("StepCost");
        // A missing or empty rule list leaves the holder untouched.
        if(list==null||list.size()<1){
            return;
        }
        // Each code is looked up on its own; dealRule skips a code that is not in the list.
        dealRule(list, "WMSGF");
        dealRule(list, "AQSGF");
        dealRule(list, "LSSSF");
        dealRule(list, "YJSGF");
        dealRule(list, "SBBHF");
        dealRule(list, "SDGCF");
        dealRule(list, "FYJSGF");
        dealRule(list, "YJSYF");
        dealRule(list, "CDQLF");
    }
    /** 处理定额规则 */
    private  void dealQuotaRule(IFeeHolder holder){
        RuleList list = holder.getRuleList("Quota");
        if(list==null||list.size()<1){
            return;
        }
        dealRule(list, "LR");
    }


    /**
     * 处理指定的规则
     * @param targetCode 规则项编码
     * */
    private  void dealRule(RuleList list,String targetCode){
        // The item is found by its code; branchSize guards against items with no branches to copy
        // from.
        int index = list.indexOf(targetCode);
        if(index<0){
            return;
        }
        Rule item = list.getItem(index);
        if(item.branchSize()>0){// 有分支
            // 添加室外总体规则
            addSWZTGCRule(item);
        }
    }
    private  void addSWZTGCRule(Rule item) {

        // The new branch copies the 单独室外道路工程 branch; if that branch is absent, no 室外总体工程 branch is
        // added.
        Rule ddswdlgc = item.getBranch("单位工程子类别", "单独室外道路工程");
        if(ddswdlgc ==null){
            return;
        }
        // assign fills a fresh Rule from the source branch, and setName renames only the new Rule.
        Rule rule= new Rule("", "");
        rule.assign(ddswdlgc);
        rule.setName(SWZTGC_NAME);
        // Example: branches [单独室外道路工程, ELSE] give elseIndex 1, so the copy lands at 1, giving
        // [单独室外道路工程, 室外总体工程, ELSE]; with no ELSE it is appended at the end.
        int elseIndex = item.indexOfBranch("单位工程子类别", "ELSE");
        //不存在默认规则
        if(elseIndex<0){
            item.getItems().add(rule);
        }else{
            //插在默认规则之前
            item.getItems().add(elseIndex, rule);
        }
       
    }

    /**
    * 单位工程及其自有条件的细目添加标准化管理条件
    * */
    private  void dealBZHGLCond(UnitProject  unitProject) {
        //处理单位工程上的标准化管理条件添加
        String unitProjectType = unitProject.getUnitProjectType();
        // The unit project's type decides the value both for the unit project and for each of its
        // listings.
        addBZHGLCond(unitProject,unitProjectType);
        //处理单位工程下的细目上的标准化管理条件添加
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(speclistings)){
            return;
        }
        for(SpecListing specListing:speclistings){
            if(!specListing.hasOwnCondSet()){
                continue;
            }
      
        addBZHGLCond(specListing,unitProjectType);
    }
    }
    /** 添加标准化管理 条件  */
    private void addBZHGLCond(CostItem costItem, String unitProjectType) {
        CondSet condSet = costItem.getCondSet();
        // The index is taken before insertion. Example: with 缩短工期比例 at position 3 the new
        // condition goes in at 3, ahead of it; when absent, the new condition is appended.
        int index = condSet.indexOfName(SDGQBL);
        Cond newCond = createCond();
        // Only the 市政 and 园林 unit types get 实行; every other type gets 未实行.
        if(StringUtil.sameStr(unitProjectType, "市政")
            ||StringUtil.sameStr(unitProjectType, "园林")){
            newCond.setValue("实行");
        }else{
            newCond.setValue("未实行");
        }
       if(index<0){
           condSet.add(newCond);
       }else{
       condSet.insert(index,newCond);
       }
       
       
    }
    
    private Cond createCond(){
        Cond cond=new Cond();
        cond.setName(BZHGL);
        return cond;
    }
}
