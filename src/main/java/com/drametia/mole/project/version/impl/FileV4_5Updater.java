/*
 * Upgrades a project in three passes. First it sets the BH_YZGCF boolean parameter to true. Then,
 * for projects on the 13FJ cost quota, it reworks the 单位工程子类别 handling of 土建 unit projects. Last,
 * again only for that quota, it maps the old 2014人工单价调整 policy scheme to 闽建价[2016]9号. The 土建 pass
 * renames the 单独桩基础工程 condition value and reworks each StepCost rule list of the unit project and
 * of its listings with their own condition set: it adds a 构筑物工程 branch, builds an ELSE default
 * branch and removes listed per-category branches. The constructor hands "4.6" to the base class.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**工程文件版本号4.5的升级处理
 * */
public class FileV4_5Updater extends AbstractUpdater {

    private static final String VERSION = "4.6";//需要升级的版本号
    /**
     * Old and new values of the 单位工程子类别 condition, also used as the old and new names of the
     * matching rule branch.
     */
    private static final String ZJCGC_OLD = "单独桩基础工程";//桩基础
    private static final String ZJCGC_NEW = "桩基础工程";//桩基础
    /**
     * Name given to the branch copied in addGZWRule(Rule, String).
     */
    private static final String GZWGC_NAME = "构筑物工程";//构筑物
    
    /**
     * 指定获取的工程升级器的版本号
     */
    public FileV4_5Updater(){
        super(VERSION);
    }
    
    /**
     * BH_YZGCF is set for every project; the two later steps each check the 13FJ quota themselves.
     */
    @Override
    public void updateProject(Project project,boolean isTestProcess) {
        //设置BH_YZGCF参数
        updateBHYZGCF(project);
        //桩基础
        updateTJDWGCZLB(project);
        //更新政策方案参数
        updateScheme(project);
    }


    /**
     * 更新指定的项目参数,选择项
     * */
    private void updateScheme(Project project) {
        // Projects not on the 13FJ cost quota keep their POLICY_SCHEME unchanged.
        if(!CostQuotaUtil.is13FJCostQuota(project)){
            return;
        }
        String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
        // Only the exact old scheme value is replaced; any other value is left as it is.
        if(StringUtil.sameStr("2014人工单价调整", projectScheme)){
            project.getProjectParam().setStringParam("POLICY_SCHEME", "闽建价[2016]9号");
        }
    }


    /**桩基础
     * 土建单位工程修改单独桩基础工程为桩基础工程,并处理构筑物工程规则
     * */
    private  void updateTJDWGCZLB(Project project) {
        if(!CostQuotaUtil.is13FJCostQuota(project)){
            return;
        }
        List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
        if(CollectionUtil.isEmpty(unitprojects)){
            return;
        }
        for(UnitProject unitProject:unitprojects){
            String type = unitProject.getUnitProjectType();
            // Only 土建 unit projects are changed; other types keep their conditions and rules.
            if(!StringUtil.sameStr("土建", type)){
                continue;
            }
      
        CondSet condSet = unitProject.getCondSet();
        // The unit project's condition value is renamed before its rules are reworked, and the
        // unit project is handled before its spec listings.
        updateCond(condSet);
        //构筑物工程规则处理
        dealDWGCZLBRule(unitProject);
        dealDWGCZLBSpeclistingRule(unitProject);
    }
    }

    /**
     * 更新单位工程类别的条件值为桩基础工程
     * */
    private  void updateCond(CondSet condSet) {
        // A condition set without 单位工程子类别 is left as it is, and so is any value other than the old
        // name.
        Cond cond = condSet.getCond("单位工程子类别");
        if(cond==null){
            return;
        }
        if(StringUtil.sameStr(ZJCGC_OLD, cond.getValue())){
            cond.setValue(ZJCGC_NEW);
        }
    }
    /**
     * 处理单位工程下细目的规则处理
     * */
    private  void dealDWGCZLBSpeclistingRule(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(speclistings)){
            return;
        }
        for(SpecListing specListing:speclistings){
            // Only listings that carry their own condition set get the rename and the rule
            // changes.
            if(!specListing.hasOwnCondSet()){
                continue;
            }
            CondSet condSet = specListing.getCondSet();
            updateCond(condSet);
            //构筑物工程规则处理
            dealDWGCZLBRule(specListing);
        }
    }
    /**
     * 处理阶梯增减费规则中的构筑物及桩基础规则
     * */
    private  void dealDWGCZLBRule(IFeeHolder holder) {
        // Only the StepCost rule list is touched; a missing or empty list leaves the holder
        // unchanged.
        RuleList list = holder.getRuleList("StepCost");
        if(list==null||list.size()<1){
            return;
        }
        //构筑物工程规则
        dealGZWRule(list);
        //桩基础修改
        dealZJCRule(list);
    }

    /** 处理构筑物规则 */
    private   void dealGZWRule(RuleList list){
        // Only AQWMSGF passes an addName: its 仿古建筑工程 branch is copied as 构筑物工程, and 单独土石方工程, as
        // the first delete name, is the ELSE source. The other six codes pass null and so get only
        // the ELSE default and the deletions.
        addGZWRule(list,"AQWMSGF",
                "仿古建筑工程",
                "单独土石方工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "室外总体工程"
                );
        addGZWRule(list,"YJSGF",null,
                "整体发包工程",
                "单独土石方工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "室外总体工程"
                );
        addGZWRule(list,"SBBHF",null,
                "整体发包工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "室外总体工程"
                );
        addGZWRule(list,"SDGCF",null,
                "整体发包工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "仿古建筑工程",//仿古建筑工程也删除
                "室外总体工程"
                );
        addGZWRule(list,"FYJSGF",null,
                "整体发包工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "室外总体工程"
                );
        addGZWRule(list,"YJSYF",null,
                "整体发包工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "室外总体工程"
                );
        addGZWRule(list,"CDQLF",null,
                "单独装饰工程",
                "单独桩基础工程",
                "单独室外道路工程",
                "单独挡土墙工程",
                "单独附属工程",
                "仿古建筑工程",
                "室外总体工程"
                );
    } 
    /**
     * 处理构筑物规则
     * @param deleteCaralogs 要删除的名称,第一个同时作为ELSE项的来源
     * @param targetCode 规则项编码
     * @param addName 新增构筑物规则所复制的分支名称
     * */
    private  void addGZWRule(RuleList list,String targetCode,String addName,String...deleteCaralogs){
        // An absent code ends the call before any ELSE or deletion work.
        int index = list.indexOf(targetCode);
        if(index<0){
            return;
        }
        Rule item = list.getItem(index);
        // The copy needs existing branches and a non-empty addName; the ELSE and delete steps
        // below run even when the copy is skipped.
        if(item.branchSize()>0&& !StringUtil.isStringEmptyOrNull(addName)){// 有分支
            // 添加构筑物工程规则
            addGZWRule(item,addName);
        }
        // With no delete names there is no ELSE source, so nothing more is done.
        if(deleteCaralogs.length==0){
            return;
        }
        //默认项处理
        addElseRule(item,deleteCaralogs[0]);
        //删除相应的项
        delRules(item,deleteCaralogs);
        
        
    }
    /** 删除项 */
    private void delRules(Rule item, String[] deleteCaralogs) {
        // Each name removes at most one branch, the one indexOfBranch finds; names with no branch
        // are skipped.
        for(String projectName:deleteCaralogs){
            int index = item.indexOfBranch("单位工程子类别", projectName);
            if(index>=0){
                item.delBranch(index);
            }
        }
    }


    /**
     * 增加ELSE项
     * @param item 
     * @param baseName 
     * */
    private void addElseRule(Rule item, String baseName) {
        // An existing ELSE branch is kept, and no second one is made.
        int elseIndex = item.indexOfBranch("单位工程子类别", "ELSE");
        if(elseIndex>=0){
            return;
        }
        // If the source branch is missing no ELSE is added, though the caller still goes on to
        // delete the listed branches.
        Rule baseRule = item.getBranch("单位工程子类别", baseName);
        if(baseRule==null){
            return;
        }
        Rule rule= new Rule("", "");
        rule.assign(baseRule);
        rule.setName("ELSE");
        // The ELSE copy is appended at the end of the branch list.
        item.getItems().add(rule);
    }


    /**
     * 增加构筑物工程规则
     * @param item 
     * @param baseName 
     * */
    private  void addGZWRule(Rule item,String baseName){
        // No 构筑物工程 branch is added when the source branch is missing.
        Rule baseRule = item.getBranch("单位工程子类别", baseName);
        if(baseRule==null){
            return;
        }
        
        Rule rule= new Rule("", "");
        rule.assign(baseRule);
        rule.setName(GZWGC_NAME);
        // Inserting at elseIndex puts 构筑物工程 just before ELSE, so ELSE stays last; with no ELSE
        // yet, the branch is appended, and any ELSE later made by addElseRule lands after it.
        int elseIndex = item.indexOfBranch("单位工程子类别", "ELSE");
        //不存在默认规则
        if(elseIndex<0){
            item.getItems().add(rule);
        }else{
            //插在默认规则之前
            item.getItems().add(elseIndex, rule);
        }
    }
    /** 处理桩基础的规则 */
    private  void dealZJCRule(RuleList list){
        // The same seven codes as in dealGZWRule, each renamed on its own.
        changeZJCRuleName(list,"AQWMSGF");
        changeZJCRuleName(list,"YJSGF");
        changeZJCRuleName(list,"SBBHF");
        changeZJCRuleName(list,"SDGCF");
        changeZJCRuleName(list,"FYJSGF");
        changeZJCRuleName(list,"YJSYF");
        changeZJCRuleName(list,"CDQLF");
    }
    /**
     * 将桩基础改为新的名称
     * */
    private  void changeZJCRuleName(RuleList list,String targetCode){
        int index = list.indexOf(targetCode);
        if(index<0){
            return;
        }
        Rule item = list.getItem(index);
        if(item.branchSize()>0){// 有分支
            // 更新规则中的桩基础名称
            Rule subRule = item.getBranch("单位工程子类别", ZJCGC_OLD);
            if( subRule!=null){
                subRule.setName(ZJCGC_NEW);
            }
            
        }
    }

    /** 将BH_YZGCF参数设为true */
    private  void updateBHYZGCF(Project project){
       // A project without parameters is skipped; otherwise the flag is set to true whatever its
       // earlier value.
       IProjectParam projectParam = project.getProjectParam();
       if(projectParam==null){
           return;
       }
       projectParam.setBoolParam("BH_YZGCF", true);
    }
    
    
}
