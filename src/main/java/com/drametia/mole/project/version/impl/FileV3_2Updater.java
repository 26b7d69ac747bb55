/*
 * Upgrades a loaded Project to file version 3.2 by running a fixed series of in-place edits from
 * updateProject. Precision rules get per-class branches and level printing is turned off. A survey
 * library name and the adjust-rate file name are remapped, content coefficients are reset to 1 and
 * material quantities are recounted. City and county conditions are copied from the survey, area
 * fee-rate rules gain city and county branches, and renamed value-set keys are moved. A listing
 * total is pushed up the owner chain, equipment flags are copied to materials, and quota adjust
 * expressions get calc-percent rules.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.FeeRateBackup;
import com.drametia.atom.cost.business.project.policy.FeeRateTypeHandler;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileV3_2Updater extends AbstractUpdater {

    /**
     * Version label handed to AbstractUpdater through the constructor.
     */
    private static final String VERSION = "3.2";

    /**
     * Key for the area fee-rate rule, and the new key that fixTValue moves value-set entries to.
     */
    private static final String JGTJJJ = "JGTJJJ";

    /**
     * Second area fee-rate rule key, and the new key for the second renamed value-set entry.
     */
    private static final String JGTJJJQY = "JGTJJJQY";
    
    /**
     * Maps an old adjust-rate file name to the name it is replaced with. It is filled by initMap
     * on each updateMinFeeRate call; repeated puts only overwrite the same pairs.
     */
    private Map<String, String> map = new HashMap<>();

    public FileV3_2Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {

        if (project == null) {
            return;
        }
        //更新精度规则、取消按层级打印、更新人材机库名称
        updatePrecisionRule(project);
        project.setPrintAsLevel(false);
        updateMateDBName(project);

        //系数更新为1
        updateCoef(project);
        
        //按映射表更新调整费率文件名
        updateMinFeeRate(project);

        //重算
        MaterialList materialList = project.getMaterialList();
        // Recounts material quantities after updateCoef has set every content coefficient to 1.0.
        materialList.reStatisticMateQty();

        updateCondSet(project);

        // Adds the city and county branches to fee-rate rules in the executor backups, in unit
        // projects and spec listings, and in the cost quota.
        updateJGTJJJByArea(project, project.getExecutor());

        fixJGTJJJInVS(project);
        
        // 在“大型机械设备进出场费”中显示机械分部进出场费
        updateDXJXSBJCF(project);
        //同步设备是否计入合计的标志到材料
        updateMaterialEquipFlag(project);

        //将百分比规则对应的材料的计入%改为true
        updateCalcPercent(project);
    }
    
    /**
     * Walks every Quota in the project and, for each one with adjusts, builds a map from content
     * code to its calc-percent flag. The same map is then used for all of that quota's
     * non-standard adjusts, so flags recorded by an earlier adjust affect later ones. Adjusts
     * whose expression holds "%" only record flags. All other adjusts have their expression tuples
     * rebuilt by doExprTuples.
     */
    private void updateCalcPercent(Project project){
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(project.getChildrenByClass(Quota.class), Quota.class);
        if(CollectionUtil.isEmpty(quotas)){
            return;
        }
        for(Quota quota : quotas){
            //得到定额的计价项及状态
            if(quota.hasAdjusts()){
                // Starts from the quota's content mementos; the map is empty when the quota has
                // none.
                Map<String,Boolean> map = iniCalcPercentState(quota);
                //计价项列表
                QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
                List<QuotaAdjust> adjList = quotaAdjustList.getAdjList();
                if(CollectionUtil.isEmpty(adjList)){
                    continue;
                }
                for(QuotaAdjust quotaAdjust : adjList){
                    //标准计价项不处理
                    if(quotaAdjust.isStdAdjust()){
                        continue;
                    }
                    //包含%号
                    if(quotaAdjust.getAdjExpr().contains("%")){
                        changeCalcPercentState(map,quotaAdjust);
                        continue;
                    }
                    doExprTuples(map,quota,quotaAdjust);
                }
            }
         }
    }
    
    /**
     * Reads each "%" tuple of a percent adjust and records its flag under the content code. The
     * content code is the text between the first '[' and the first ']', cut at '_'. The second
     * character of the expression decides the flag: '+' gives true and anything else gives false.
     * A later tuple for the same code overwrites the flag.
     */
    private void changeCalcPercentState(Map<String,Boolean> map,QuotaAdjust quotaAdjust){
        Tuples<String,IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
        if(adjExprTuples == null || adjExprTuples.isEmpty()){
            return;
        }
        for(Iterator<Tuple<String, IAdjustQuotaHandler>> iterator = adjExprTuples.iterator(); iterator.hasNext();){
            Tuple<String,IAdjustQuotaHandler> tuple = iterator.next();
            String expr = tuple.left();
            if(expr.contains("%")){
                String mateCode = expr.substring(expr.indexOf("[") + 1,expr.indexOf("]"));
                String contentCode = getContentCode(mateCode);
                // 表达式第二个字符为+表示计入%
                boolean calcPercent = expr.substring(1, 2).equals("+");
                map.put(contentCode, calcPercent);
            }
        }
    }
    
    /**
     * Drops everything from the first '_' onward, so "M3_4" gives "M3". A code with no '_' is
     * returned unchanged.
     */
    private String getContentCode(String materialCode){
        int subCodeIndex = materialCode.indexOf("_");
        if (subCodeIndex >= 0) {
            materialCode = materialCode.substring(0, subCodeIndex);
        } 
        return materialCode;
    }
        
    /**
     * Builds a new map of memento code to isCalcPercent. It returns an empty map when the quota
     * has no memento or an empty memento list.
     */
    private Map<String,Boolean> iniCalcPercentState(Quota quota){
        Map<String,Boolean> map = new HashMap<String,Boolean>();
        if(quota.hasMemento()){
            List<ContentMemento> contentMementos = quota.getContentMementoList();
            if(CollectionUtil.isEmpty(contentMementos)){
                return map;
            }
            for (ContentMemento contentMemento : contentMementos) {
                map.put(contentMemento.getCode(), contentMemento.isCalcPercent());
            }
            return map;
        }
        return map;
    }
    
    /**
     * Rebuilds the adjust's tuples in their original order. Add handlers are kept with their
     * handler, and their mementos fill in flags for codes not yet in the map. Every other tuple is
     * kept as its expression with a null handler. A replacement expression may then be followed by
     * one extra calc-percent tuple, and the result replaces the adjust's tuples and expression
     * text.
     */
    private void doExprTuples(Map<String,Boolean> map,Quota quota,QuotaAdjust quotaAdjust){
        Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
        if(adjExprTuples == null || adjExprTuples.isEmpty()){
            return;
        }
        Tuples<String, IAdjustQuotaHandler> newTuples = new Tuples<String, IAdjustQuotaHandler>();
        for(Iterator<Tuple<String, IAdjustQuotaHandler>> iterator = adjExprTuples.iterator(); iterator.hasNext();){
                Tuple<String, IAdjustQuotaHandler> tuple = iterator.next();
                IAdjustQuotaHandler adjHandler = tuple.right();
                String expr = tuple.left();
                if(adjHandler instanceof AdjustQuotaAddHandler){
                    AdjustQuotaAddHandler addHandler = (AdjustQuotaAddHandler)adjHandler;
                    addItemToMap(addHandler,map);
                    newTuples.add(expr, addHandler);
                }else{
                    newTuples.add(expr, null);
                    doReplaceMateAdjust(map,quota,expr, newTuples);
                }
            }
        resetQuotaAdjExpr(quotaAdjust,newTuples);
    }
    
    private void addItemToMap(AdjustQuotaAddHandler addHandler,Map<String,Boolean> map){
        List<ContentMemento> mementos = addHandler.getMementos();
        if(CollectionUtil.isEmpty(mementos)){
            return;
        }
        for (ContentMemento memento : mementos) {
            if(map.get(memento.getCode()) == null){
                map.put(memento.getCode(), memento.isCalcPercent());
            }
        }
    }
    
    /**
     * Acts only on replacement expressions whose original content has a recorded flag of false.
     * First any text after the last ']' is cut off. The original content code is the text between
     * the first character and the first ']'. The replacement code runs from two characters after
     * '|' up to, but not including, the last character. It is split at its first '_', so "M3_4"
     * yields code "M3" and sub-code "4".
     */
    private void doReplaceMateAdjust(Map<String,Boolean> map,Quota quota,String expr, Tuples<String, IAdjustQuotaHandler> newExprTuples){
        //替换计价项
        if(isReplaceAdj(expr)){
            int index = expr.lastIndexOf(']');
            //去掉参数部分
            if(index < expr.length() - 1){
                expr = expr.substring(0,index + 1);
            }
            String contentCode = getContentCode(expr.substring(1, expr.indexOf("]")));
            // Content with no known flag is left as it is; only a recorded false adds a rule.
            if(map.get(contentCode) == null){
                //未记录计入状态的不处理
                
                return ;
            }
            if(map.get(contentCode).booleanValue()){
                //计入不处理
                return;
            }
            //原材料不计入%时，为替换后的材料增加计入%规则
             String code = expr.substring(expr.indexOf("|") + 2, expr.length() - 1);
             String newSubCode = null;
             int subCodeIndex = code.indexOf("_");
             if (subCodeIndex >= 0) {
                 newSubCode = code.substring(subCodeIndex + 1, code.length());
                 code = code.substring(0, subCodeIndex);
             } 
             addCalcPercentExpr(newExprTuples, code, newSubCode);
          }
    }
    
    /**
     * Appends, after the replacement tuple, a generated expression that marks the replacement
     * material (code plus optional sub-code) as counted in percent, with a null handler.
     */
    private void addCalcPercentExpr(Tuples<String, IAdjustQuotaHandler> newExprTuples,String code,String subCode){
        AdjExprGenUtil genUtil = new AdjExprGenUtil();
        String calcPercentExpr = genUtil.genCalcPercentExpr(QuotaAdjustDealer.getAdjustMateriaNo(code, subCode), true);
        newExprTuples.add(calcPercentExpr, null);
    }
    
    /**
     * An expression counts as a replacement when it starts with '[' and contains '|'. It is read
     * with charAt(0), so an empty string would throw.
     */
    private boolean isReplaceAdj(String expr){
        char firstChar = expr.charAt(0);
        if(firstChar == '[' && expr.contains("|")){
            return true;
        }
        return false;
    }
    
    /**
     * Sets the new tuples and then rewrites the adjust's text as their expressions joined with
     * ";". This keeps the text and the tuple list in step.
     */
    private void resetQuotaAdjExpr(QuotaAdjust quotaAdjust,Tuples<String, IAdjustQuotaHandler> newExprTuples){
        quotaAdjust.setAdjExprTuples(newExprTuples);
        List<String> exprs = new ArrayList<String>();
        for(Iterator<Tuple<String, IAdjustQuotaHandler>> iterator = newExprTuples.iterator(); iterator.hasNext();){
            Tuple<String, IAdjustQuotaHandler> tuple = iterator.next();
            exprs.add(tuple.left());
        }
        String expr = StringUtil.join(exprs, ";");
        quotaAdjust.setAdjExpr(expr);
    }
    
    /**
     * Copies each equipment entry's add-to-total flag onto its linked material. Entries without a
     * material are skipped.
     */
    private void updateMaterialEquipFlag(Project project) {
        EquipmentList list = project.getEquipmentList();
        if(list == null){
            return;
        }
        List<MateEquipment> mateEquipments = list.getMateEquipments();
        if(CollectionUtil.isEmpty(mateEquipments)){
            return;
        }
        for(MateEquipment equipment : mateEquipments){
            Material material = equipment.getMaterial();
            if (material == null) {
                continue;
            }
            material.setEquipAddTotal(equipment.isNeedsAddToTotal());
        }
    }

    /**
     * Moves the renamed totals in the result value sets of the project itself and of its
     * descendants.
     */
    private void fixJGTJJJInVS(Project project) {
        fixValueSet(project);
        if (!project.hasChildren()) {
            return;
        }
        List<BaseItem> children = project.getChildren();
        fixValueSet(children);
    }

    /**
     * Recurses through the tree depth-first. A SpecListing is fixed itself, but its children are
     * not visited.
     */
    private void fixValueSet(List<BaseItem> children) {
        for (BaseItem child : children) {
            fixValueSet(child);
            if (!child.hasChildren()) {
                continue;
            }
            //SpecListing 的子项不处理
            if (child instanceof SpecListing) {
                continue;
            }
            fixValueSet(child.getChildren());
        }
    }

    /**
     * Only CostItem nodes have a result value set to fix; all other nodes are skipped.
     */
    private void fixValueSet(BaseItem item) {
        if (!(item instanceof CostItem)) {
            return;
        }
        CostItem costItem = (CostItem) item;
        ValueSet valueSet = costItem.getResultValueSet();

        fixTValue(valueSet, "JGTZJJ", JGTJJJ);

        fixTValue(valueSet, "JGTZJJQY", JGTJJJQY);
    }

    /**
     * Moves a value from the old key to the new one. If the old key is absent, nothing changes. An
     * existing value under the new key is overwritten by setValue.
     */
    private void fixTValue(ValueSet valueSet, String before, String after) {
        Double value = valueSet.getValue(before);
        if (value == null) {
            return;
        }
        valueSet.delete(before);
        valueSet.setValue(after, value);
    }

    /**
     * 更新精度设置规则
     */
    private void updatePrecisionRule(Project project) {
        RuleList precisionRules = project.getPrecisionRules();
        if (precisionRules == null) {
            return;
        }

        String ver = precisionRules.getVer();

        String precisionSettingFilePath = SystemPathInfo.getPrecisionSettingFilePath(project.getCostQuotaName());
        RuleList ruleList = getDefaultRuleList(precisionSettingFilePath);
        // A missing or unreadable settings file leaves the stored rules unchanged.
        if (ruleList == null) {
            return;
        }

        String curVer = ruleList.getVer();

        // An empty version counts as "0" on either side.
        if (StringUtil.isStringEmptyOrNull(ver)) {
            ver = "0";
        }
        if (StringUtil.isStringEmptyOrNull(curVer)) {
            curVer = "0";
        }


        String[] verArray = ver.split("\\.");
        String[] curArray = curVer.split("\\.");

        // Only the shared leading segments are compared. For example, stored "0" against loaded
        // "1.2" compares just "1" with "0".
        int len = Math.min(verArray.length, curArray.length);

        // 版本比较不通过时不升级
        if (!CollectionUtil.compareStringArray(curArray, verArray, len)) {
            return;
        }

        precisionRules.setVer(ruleList.getVer());


        // Only the first ZHDJ rule is changed. The loop ends after it, or returns if that rule has
        // no items.
        for (Rule rule : precisionRules.getItems()) {
            if (!"ZHDJ".equals(rule.getCode())) {
                continue;
            }
            if (CollectionUtil.isEmpty(rule.getItems())) {
                return;
            }
            // The new branches copy the value and default of the rule's first item, falling back
            // to "2" when either is empty.
            String precisionValue = rule.getItems().get(0).getValue();
            String precisionValueDef = rule.getItems().get(0).getDefValue();
            if (StringUtil.isStringEmptyOrNull(precisionValue)) {
                precisionValue = "2";
            }
            if (StringUtil.isStringEmptyOrNull(precisionValueDef)) {
                precisionValueDef = "2";
            }

            Rule rgfRule = rule.createRuleBranch("className", "RGFHJ");
            rgfRule.setValue(precisionValue);
            rgfRule.setDefValue(precisionValueDef);
            Rule clfRule = rule.createRuleBranch("className", "CLFHJ");
            clfRule.setValue(precisionValue);
            clfRule.setDefValue(precisionValueDef);
            Rule jxfRule = rule.createRuleBranch("className", "JXFHJ");
            jxfRule.setValue(precisionValue);
            jxfRule.setDefValue(precisionValueDef);

            // Inserting at 0 in reverse order leaves the new branches first, as RGFHJ, CLFHJ,
            // JXFHJ, ahead of the existing items.
            rule.getItems().add(0, jxfRule);
            rule.getItems().add(0, clfRule);
            rule.getItems().add(0, rgfRule);

            project.setPrecisionRules(project.getPrecisionRules());
            break;
        }
    }

    /**
     * Returns null when the file cannot be opened or read. The stream is closed in every case,
     * including after a failed open when it is still null.
     */
    private RuleList getDefaultRuleList(String filePath) {
        InputStream inputStream = null;
        RuleList ruleList = null;
        try {
            inputStream = new FileInputStream(filePath);
            ruleList = (RuleList) PersistentUtil.loadFromXML(inputStream);

        } catch (IOException e) {
            return ruleList;
        } finally {
            IOUtil.close(inputStream);
        }
        return ruleList;
    }

    // 在“大型机械设备进出场费”中显示机械分部进出场费
    private void updateDXJXSBJCF(Project project) {

        List<Listing> listings = project.getChildrenByClass(Listing.class);

        if (CollectionUtil.isEmpty(listings)) {
            return;
        }

        Set<CostItem> parentSet = new HashSet<>();

        for (Listing listing : listings) {
            if (!"大型机械设备进出场费".equals(listing.getName())) {
                continue;
            }

            ValueSet valueSet = listing.getResultValueSet();
            valueSet.add("DXJXJCF", listing.getTotal());

            IBaseItem owner = listing.getOwner();
            if (owner instanceof CostItem) {
                CostItem parent = (CostItem) owner;

                parent.getResultValueSet().add("DXJXJCF", listing.getTotal());
                parentSet.add(parent);
            }
        }


        // 一直往上延申
        addDXJXSBJCF2Owner(parentSet);
    }


    /**
     * Moves up one owner level per call. Each item's DXJXJCF value is added to its CostItem owner,
     * and that owner goes into the next level's set. Items with no value are skipped. The
     * recursion stops when a level yields no CostItem owners. Two items that share an owner both
     * add to it.
     */
    private void addDXJXSBJCF2Owner(Set<CostItem> parentSet) {
        if (CollectionUtil.isEmpty(parentSet)) {
            return;
        }

        Set<CostItem> set = new HashSet<>();

        for (CostItem costItem : parentSet) {
            String name = "DXJXJCF";

            IBaseItem owner = costItem.getOwner();

            if (owner instanceof CostItem) {

                Double total = costItem.getValueByName(name);

                if (total == null) {
                    continue;
                }
                CostItem parent = (CostItem) owner;

                parent.getResultValueSet().add(name, total);

                set.add(parent);
            }
        }

        addDXJXSBJCF2Owner(set);
    }


    /**
     * 系数更新为1
     */
    private void updateCoef(Project project) {

        List<Content> contents = project.getChildrenByClass(Content.class);

        if (CollectionUtil.isEmpty(contents)) {
            return;
        }

        for (Content content : contents) {
            content.setCoefNoCalc(1.0);
        }
    }


    /**
     * Applies addBranch to every JGTJJJ and JGTJJJQY rule reachable from the policy executor, the
     * unit projects and the cost quota.
     */
    private void updateJGTJJJByArea(Project project, PolicyExecutor executor) {
        dealFeeRateBackup(executor);
        dealUnitNSpecRule(project);
        dealAreaCostQuota(project);


    }

    /**
     * Goes through every rate rule list of the cost quota; the cost quota is assumed to be
     * non-null here.
     */
    private void dealAreaCostQuota(Project project) {
        CostQuota costQuota = project.getCostQuota();

        List<RuleList> rateRules = costQuota.getAllRateRules();

        if (CollectionUtil.isEmpty(rateRules)) {
            return;
        }

        for (RuleList ruleList : rateRules) {
            dealAreaRule(ruleList.getItems());
        }

    }

    /**
     * A unit project with no rate rules is skipped entirely, including its spec listings.
     */
    private void dealUnitNSpecRule(Project project) {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);

        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }

        for (UnitProject unitProject : unitProjects) {
            List<RuleList> rateRules = unitProject.getRateRules();
            if (CollectionUtil.isEmpty(rateRules)) {
                continue;
            }


            for (RuleList ruleList : rateRules) {
                dealAreaRule(ruleList.getItems());
            }

            dealSpeclistingRule(unitProject);
        }
    }

    /**
     * Only spec listings that have their own condition set are given branches.
     */
    private void dealSpeclistingRule(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);

        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }

        for (SpecListing specListing : speclistings) {
            if (specListing.hasOwnCondSet()) {
                List<RuleList> rateRules = specListing.getRateRules();
                if (CollectionUtil.isEmpty(rateRules)) {
                    continue;
                }

                for (RuleList ruleList : rateRules) {
                    dealAreaRule(ruleList.getItems());
                }
            }
        }

    }

    /**
     * Searches rule trees depth-first and adds branches to each JGTJJJ or JGTJJJQY rule at any
     * depth. Children are visited after addBranch, so newly added branches are visited too.
     */
    private void dealAreaRule(List<Rule> rules) {
        if (CollectionUtil.isEmpty(rules)) {
            return;
        }


        for (Rule rule : rules) {

            if (JGTJJJ.equals(rule.getCode())) {
                addBranch(rule);
            } else if (JGTJJJQY.equals(rule.getCode())) {
                addBranch(rule);
            }

            dealAreaRule(rule.getItems());
        }

    }

    /**
     * Adds branches to the two area rules held in each fee-rate backup's new-rule map. A key that
     * is absent gives null, which addBranch ignores.
     */
    private void dealFeeRateBackup(PolicyExecutor executor) {
        FeeRateTypeHandler feeRateHandle = executor.getFeeRateTypeHandle();

        if (feeRateHandle == null) {
            return;
        }

        List<FeeRateBackup> backups = feeRateHandle.getBackups();

        if (CollectionUtil.isEmpty(backups)) {
            return;
        }

        for (FeeRateBackup feeRateBackup : backups) {
            Map<String, Rule> newRuleMap = feeRateBackup.getNewRuleMap();

            addBranch(newRuleMap.get(JGTJJJ));
            addBranch(newRuleMap.get(JGTJJJQY));
        }
    }

    /**
     * If a city branch named "漳州" already exists, its own value and default are cleared and two
     * county branches are added: "长泰县" at 0.3 and ELSE at 0.2. Otherwise four city branches are
     * inserted in front of the "地市" ELSE branch. If there is no ELSE branch, the rule is left
     * unchanged.
     */
    private void addBranch(Rule rule) {
        if (rule == null) {
            return;
        }

        List<Rule> items = rule.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        boolean flag = true;

        for (Rule cityRule : items) {

            if (!"漳州".equals(cityRule.getName())) {
                continue;
            }
            cityRule.setDefValue("");
            cityRule.setValue("");
            addCountryBranch(cityRule, "长泰县", "0.3");
            addCountryBranch(cityRule, "ELSE", "0.2");

            flag = false;

            break;
        }


        if (flag) {
            int index = rule.indexOfBranch("地市", "ELSE");

            if (index == -1) {
                return;
            }
            addCityBranch(index, rule);
        }

    }


    /**
     * Inserts the new branches at consecutive positions starting at the ELSE branch's index. For
     * example, with ELSE at index 2, the three cities go in at 2, 3 and 4 and "漳州" at 5, ahead of
     * ELSE.
     */
    private void addCityBranch(int index, Rule rule) {
        addCityBranch(index, rule, "福州", "0.2");
        addCityBranch(index + 1, rule, "厦门", "0.2");
        addCityBranch(index + 2, rule, "泉州", "0.2");

        addZZCityBranch(index + 3, rule);
    }

    /**
     * The "漳州" city branch carries no value of its own; its rate comes from the two county
     * branches added beneath it.
     */
    private void addZZCityBranch(int index, Rule rule) {
        Rule addBranch = rule.insertBranch(index, "地市", "漳州");
        addBranch.setValue("");
        addBranch.setDefValue("");
        addCountryBranch(addBranch, "长泰县", "0.3");
        addCountryBranch(addBranch, "ELSE", "0.2");
    }

    private void addCityBranch(int index, Rule rule, String city, String value) {
        Rule addBranch = rule.insertBranch(index, "地市", city);
        addBranch.setValue(value);
        addBranch.setDefValue(value);
    }

    /**
     * Appends a county branch whose value and default are both the given rate.
     */
    private void addCountryBranch(Rule rule, String country, String value) {
        Rule addBranch = rule.addBranch("区县", country);
        addBranch.setValue(value);
        addBranch.setDefValue(value);
    }

    /**
     * Copies the survey's city and county into the project's condition set, and records whether
     * the city is empty or null as a boolean project parameter. If the survey, condition set or
     * cost quota is missing, nothing is done.
     */
    private void updateCondSet(Project project) {
        Survey survey = project.getSurvey();
        CondSet condSet = project.getCondSet();

        CostQuota costQuota = project.getCostQuota();

        if (survey == null || condSet == null || costQuota == null) {
            return;
        }


        String cityValue = getSurveyItemValue(survey, "地市");

        if(StringUtil.isStringEmptyOrNull(cityValue)){
            project.getProjectParam().setBoolParam("isCityEmptyOrNull", true);
        } else {
            project.getProjectParam().setBoolParam("isCityEmptyOrNull", false);
        }

        setCond(condSet, "地市", cityValue);

        // 更新
        String countryValue = getSurveyItemValue(survey, "区县");
        setCond(condSet, "区县", countryValue);
    }

    /**
     * A null value is stored as "". A condition that does not exist yet is created with an empty
     * third argument; an existing one only has its value updated.
     */
    private void setCond(CondSet condSet, String name, String value) {
        if (value == null) {
            value = "";
        }

        Cond cond = condSet.getCond(name);
        if (cond == null) {
            condSet.addCond(name, value, "");
        } else {
            cond.setValue(value);
        }
    }

    /**
     * Returns "" when the survey has no such item, but may pass on a null item value, which
     * setCond then turns into "".
     */
    private String getSurveyItemValue(Survey survey, String name) {

        SurveyItem surveyItem = survey.getItemByName(name);

        if (surveyItem == null) {
            return "";
        }

        return surveyItem.getValue();
    }
    
    /**
     * An empty or null file name is left alone. A name with no mapping falls back to the first
     * mapped target, and a known name takes its mapped value. The result is written to the
     * price-fix file, not back to the project.
     */
    private void updateMinFeeRate(Project project) {
        initMap();
        String rateFileName = project.getAdjustRateFileName();
        
        if (StringUtil.isStringEmptyOrNull(rateFileName)) {
            return;
        }
        
        String value = map.get(rateFileName);
        if (StringUtil.isStringEmptyOrNull(value)) {
            rateFileName = "厦建价[2010]45号文";
        } else {
            rateFileName = value;
        }
        
        PriceFixFile priceFixFile = project.getPriceFixFile();
        
        priceFixFile.setAdjustRateFileName(rateFileName);
    }
    
    private void initMap() {
        map.put("厦建筑[2013]8号文", "厦建价[2010]45号文");
        map.put("厦建价[2012]5号文", "厦建价[2010]45号文");
        map.put("厦建价[2010]45号文", "厦建价[2010]45号文");
        map.put("厦建价[2010]11号文", "厦建价[2007]25号文");
        map.put("厦建价[2007]25号文", "厦建价[2007]25号文");
        map.put("厦建价[2006]4号文", "厦建价[2006]4号文");
    }
    
    /**
     * Renames one survey library value to another, but only on an exact match. A missing survey or
     * item is left as it is.
     */
    private void updateMateDBName(Project project) {
        Survey survey = project.getSurvey();
        if (survey != null) {
            SurveyItem sItem = survey.getItemByName("材料库");
            if (sItem != null) {
                if ("海迈人材机库".equals(sItem.getValue())) {
                    try {
                        sItem.setValue("厦门人材机库");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }

}
