/*
 * Resolves variable values from XML-loaded mappings in two layers: folders, each naming a list of
 * cost tables, and mappers, each holding the variables of one environment or cost table. init
 * indexes folders by name and mappers by env into two transient maps, and every lookup reads only
 * those maps, so init must run after both lists are set. getMapValue walks a folder's cost tables
 * in order and returns the first non-empty value, while the mapCode overloads and getVarMap look
 * variables up directly.
 */
package com.drametia.mole.trans.util;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * <b>Title</b>: VarMapperManager.java
 * </pre>
 */
public class VarMapperManager {

    private List<CostTabType> folders;
    
    private List<VarMapper> mappers;

    public List<VarMapper> getMappers() {
        return mappers;
    }

    public void setMappers(List<VarMapper> mappers) {
        this.mappers = mappers;
    }
    
    public List<CostTabType> getFolders() {
        return folders;
    }

    public void setFolders(List<CostTabType> folders) {
        this.folders = folders;
    }

    private transient Map<String, CostTabType> folderMaps;

    public void init() {
        // An empty folders list ends init here and leaves varMaps null as well, so every lookup
        // then returns its fallback even when mappers are present.
        if(CollectionUtil.isEmpty(folders)) {
            return;
        }
        folderMaps = new HashMap<String, CostTabType>();
        for(CostTabType costTabType : folders) {
            folderMaps.put(costTabType.getName(), costTabType);
        }
        
        if(CollectionUtil.isEmpty(mappers)) {
            return;
        }
        varMaps = new HashMap<String, Map<String, Var>>();
        for(VarMapper mapper : mappers) {
            if(CollectionUtil.isEmpty(mapper.getVars())) {
                continue;
            }
            Map<String, Var> map = new HashMap<String, Var>();
            varMaps.put(mapper.getEnv(), map);
            for(Var var : mapper.getVars()) {
                map.put(var.getKey(), var);
            }
        }
    }
    
    /**
     * key是环境名称，value是该环境下按key索引的变量
     */
    private transient Map<String, Map<String, Var>> varMaps;


    /**
     * The tuple starts as (env, key) and is returned unchanged on any miss; on a hit it becomes
     * (cost table, value). For a folder whose items are T1 and T2, where only T2 has the key with
     * value X, the result is (T2, X).
     */
    public Tuple<String, String> getMapValue(String key, String env) {
        Tuple<String, String> result = new Tuple<String, String>(env, key);
        if(StringUtil.isStringEmptyOrNull(env) || folderMaps == null || folderMaps.isEmpty()) {
            return result;
        }
        CostTabType tabType = folderMaps.get(env);
        if(tabType == null) {
            return result;
        }
        List<String> costTabNames = tabType.getItems();
        if(CollectionUtil.isEmpty(costTabNames)) {
            return result;
        }
        if(varMaps == null || varMaps.isEmpty()) {
            return result;
        }
        for(String costTable : costTabNames) {
            Map<String, Var> varMap = varMaps.get(costTable);
            if(varMap == null || varMap.isEmpty()) {
                continue;
            }
            Var val = varMap.get(key);
            if(val == null) {
                continue;
            }
            String mapStr = null;
            // A Var with sub-items takes the value of the item whose key equals env, falling back
            // to its own value; an empty result moves on to the next cost table.
            if(!CollectionUtil.isEmpty(val.getItems())) {
                mapStr = getMapStrFromVar(val, env);
            } else {
                mapStr = val.getValue();
            }
            if(!StringUtil.isStringEmptyOrNull(mapStr)) {
                result.setLeft(costTable);
                result.setRight(mapStr);
                return result;
            }
            
        }
        return result;
    }
    
    private String getMapStrFromVar(Var curVar, String env) {
        List<Var> vars = curVar.getItems();
        if(CollectionUtil.isEmpty(vars)) {
            return null;
        }
        for(Var var : vars) {
            if(var.getKey().equals(env)) {
                return var.getValue();
            }
        }
        return curVar.getValue();
    }
    
    /**
     * Returns the code itself when the environment has no Var for it or that Var's value is empty.
     */
    public String mapCode(String code, String env) {
        String newCode = code;
        if(StringUtil.isStringEmptyOrNull(env) || varMaps == null || varMaps.isEmpty()) {
            return newCode;
        }
        Map<String, Var> vars = varMaps.get(env);
        if(vars == null || vars.isEmpty()) {
            return newCode;
        }
        Var var = vars.get(code);
        if(var != null && !StringUtil.isStringEmptyOrNull(var.getValue())) {
            return var.getValue();
        }
        return newCode;
    }
    
    /**
     * Returns the internal map itself, so changes made by the caller alter later lookups; the
     * result is null when nothing was indexed or env is unknown.
     */
    public Map<String, Var> getVarMap(String env) {
        if(CollectionUtil.isMapEmpty(varMaps)) {
            return null;
        }
        return varMaps.get(env);
    }

    public String getCostTabsumCode(String costTabCode) {
        if(CollectionUtil.isMapEmpty(folderMaps)) {
            return null;
        } 
        CostTabType tabType = folderMaps.get(costTabCode);
        if(tabType != null) {
            return tabType.getSumCode();
        }
        return null;
    }

    
    /**
     * token is tested as an environment or cost table name, not as a variable key.
     */
    public boolean contains(String token) {
        return varMaps != null && varMaps.containsKey(token);
    }

    /**
     * Searches every environment in HashMap iteration order, which is unspecified, so when several
     * environments define the code, which value wins is not fixed.
     */
    public String mapCode(String code) {     
        if(CollectionUtil.isMapEmpty(varMaps)) {
            return code;
        } 
        Set<Map.Entry<String, Map<String, Var>>> entrySet = varMaps.entrySet();
        for(Map.Entry<String, Map<String, Var>> entry : entrySet) {
            Map<String, Var> vars = entry.getValue();
            if(CollectionUtil.isMapEmpty(vars)) {
                continue;
            }
            Var var = vars.get(code);
            if(var != null && !StringUtil.isStringEmptyOrNull(var.getValue())) {
                return var.getValue();
            }
        }
        return code;
    }
    
}
