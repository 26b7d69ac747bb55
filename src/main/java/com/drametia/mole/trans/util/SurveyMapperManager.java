/*
 * Indexes variable mappings read from XML by environment name, so a value can be looked up by
 * environment and key. The mappers list is filled by the setter or by deserialization. init then
 * builds the transient two-level map, and getMapValue and getVarMap read only that map, so init
 * must run after mappers is set and before any lookup.
 */
package com.drametia.mole.trans.util;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * <b>Title</b>: SurveyMapperManager.java
 * </pre>
 */
public class SurveyMapperManager {

    private List<VarMapper> mappers;

    public List<VarMapper> getMappers() {
        return mappers;
    }

    public void setMappers(List<VarMapper> mappers) {
        this.mappers = mappers;
    }
    
    /**
     * key是环境名称，value是该环境下按key索引的变量
     */
    private transient Map<String, Map<String, Var>> varMaps;
    
    /**
     * Later entries win: a second mapper with the same env replaces the first map, and a repeated
     * key within one mapper keeps the last Var. Mappers with no vars get no env entry at all.
     */
    public void init() {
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
     * Every miss (init not run, blank env, unknown env or unknown key) yields an empty string
     * rather than null.
     */
    public String getMapValue(String key, String env) {
        String result = "";
        if(varMaps == null || CollectionUtil.isEmpty(varMaps.keySet())) {
            return result;
        }
        if(StringUtil.isStringEmptyOrNull(env)) {
            return result;
        }
        Map<String, Var> map = varMaps.get(env);
        if(map == null || CollectionUtil.isEmpty(map.keySet())) {
            return result;
        }
        Var var = map.get(key);
        if(var == null) {
            return result;
        }
        result = var.getValue();
        return StringUtil.getStringWhetherNull(result);
    }
    
    public Map<String, Var> getVarMap(String env) {
        if(CollectionUtil.isMapEmpty(varMaps)) {
            return null;
        }
        return varMaps.get(env);
    }
    
}
