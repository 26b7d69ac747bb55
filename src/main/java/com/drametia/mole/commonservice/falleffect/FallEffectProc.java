/*
 * Turns the fall-effect option codes stored on a project's quotas into operation lists and
 * readable names, using lookups built from the group sorts that FallEffectService supplies.
 * initialzie fills three instance maps, and the public methods call it lazily while the condition
 * or option map is still empty. genRedoFallEffects pairs each quota with the operations its codes
 * select. genFallEffectOptions first rewrites a quota's adjustment expressions from those
 * operations, then replaces its codes with names.
 */
package com.drametia.mole.commonservice.falleffect;

import com.drametia.atom.cost.business.listing.FallEffectAdjust;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXConGroup;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.JXOption;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FallEffectProc {
    /**
     * Maps a key of spec, "|" and condition number to the condition name, for example "S1|C2" to
     * the name of condition C2 under spec S1.
     */
    private Map<String,String>             conditionMap    = new HashMap<String,String>();
    /**
     * Same key shape as conditionMap but keyed by option number, so condition and option numbers
     * under one spec live in separate maps.
     */
    private Map<String,String>             optionMap       = new HashMap<String,String>();
    public  static final String            FALLEFFECT_NONE_OPTION   = "0000";   
    /**
     * Per spec, operations keyed by "conditionNo:optionNo", the same form a quota's option string
     * uses between ";" separators.
     */
    private Map<String,OperationMap>       operationMaps   = new HashMap<String,OperationMap>();
	public  static final String            FALLEFFECT_SPLIT_TOKEN = ";" ;
    private static  final String           SPEC_SPLIT      = "|";
    
    /**
     * Rebuilds nothing: entries are added with put, so a repeated call overwrites equal keys
     * rather than clearing first.
     */
    public void initialzie(){
        
        List<JXConGroupSort> groupSort =  FallEffectService.getAllGroupSorts();
        if(CollectionUtil.isEmpty(groupSort) ) return ;
        
        for(JXConGroupSort sort:groupSort){
            String spec = sort.getSpec();
            List<JXCondition>     condition    = sort.getConGroup().getConditions();
            if(CollectionUtil.isEmpty(condition)) continue ;
            for(JXCondition c:condition){
                conditionMap.put(spec + SPEC_SPLIT + c.getConNo(), c.getConName());
                List<OptionOperate>  operates    = c.getOptionOperates();
                if(CollectionUtil.isEmpty(operates))continue;
                for(OptionOperate op:operates){
                    JXOption option = op.getOption();
                    optionMap.put(spec + SPEC_SPLIT + option.getOptionNo(), option.getOptionName());
                }
            }
        }
        // Operations are loaded in a second pass over the group sorts, after the name maps are
        // filled.
        initOperationMaps();
    }  
    
    /**
     * 初始化所有的operationMap;
     */
    private void initOperationMaps(){
        List<JXConGroupSort> groupSort =  FallEffectService.getAllGroupSorts();
        if(CollectionUtil.isEmpty(groupSort) ) return ;
        for(JXConGroupSort s:groupSort){
            String specCode = s.getSpec();
            List<JXCondition>  cons = getConditionsBySort(s);
            if(CollectionUtil.isEmpty(cons)) continue;
            initOperationMap(specCode,cons);
        }
    }
    
   /**
     * 通过条件集合构建该专业对应的操作集
     * @param specCode
     * @param cons
     */
    private void initOperationMap(String specCode ,List<JXCondition> cons){
        for(JXCondition jxCondition : cons){
            List<OptionOperate> opoList= jxCondition.getOptionOperates();
            if(CollectionUtil.isEmpty(opoList)) continue;
            for(OptionOperate opo:opoList){
                List<IOperate> operates = opo.getOperates();
                JXOption option = opo.getOption();
                if(CollectionUtil.isEmpty(operates)) continue;
                // Option "0000" gets a name in optionMap but never an operation entry, so its
                // codes select no operations.
                if(!FALLEFFECT_NONE_OPTION.equals(option.getOptionNo())){
                    OperationMap operMap = operationMaps.get(specCode);
                    // The per-spec map is created only when a spec has at least one option with
                    // operations.
                    if(operMap==null){ 
                        operMap = new OperationMap();
                        operationMaps.put(specCode, operMap);
                    }
                    operMap.addOperate(jxCondition.getConNo()+":"+option.getOptionNo(), operates);
                }
            }
        }
    }  
    
    /**
     * 通过条件组排序对象获取条件集合
     * @param s
     * @return
     */
    private List<JXCondition> getConditionsBySort(JXConGroupSort s){
        JXConGroup group = s.getConGroup();
        if( group == null) return null;
		return group.getConditions();
    }
    
    /**
     * Splits "C1:O2; C3:O4" on ";" and trims each part, giving keys "C1:O2" and "C3:O4"; keys with
     * no entry, or a spec with no map, add nothing, so the result may be empty but is not null.
     */
    private List<IOperate> getOperates(String specCode,String option) {
		List<IOperate> operates = new ArrayList<IOperate>() ;
		String[] conditions = option.split(FALLEFFECT_SPLIT_TOKEN);
		for(String condition : conditions){
			OperationMap  operationMap =  operationMaps.get(specCode);
			if(operationMap != null) {
				List<IOperate> items = operationMap.get(condition.trim());
				if(items != null){
					operates.addAll(items);
				}			
			}
        }
        return operates;    
    }
    
    /**
     * The code is the full "spec|conditionNo" key built by the caller.
     */
    public String  getConditionName(String condCode){
        if(conditionMap.size() == 0) initialzie();
        return conditionMap.get(condCode);
    }
    
    public String  getOptionName(String optionCode){
        if(optionMap.size() == 0) initialzie();
        return optionMap.get(optionCode);
    }
    
    public Tuples<Quota, List<IOperate>> genRedoFallEffects(Project project){
	    Tuples<Quota,List<IOperate>> tuples =Tuples.create();
		List<Quota> items = getQuotasByProject(project);
		// Quotas without option codes get no tuple at all, rather than an empty operation list.
		if(CollectionUtil.isEmpty(items)) return  tuples;
        if(conditionMap.isEmpty()) initialzie();
        
		for(Quota quota:items){
			String fallEffectOptions = quota.getFallEffectOptions();
			if(StringUtil.isStringEmptyOrNull(fallEffectOptions)) continue ;
			tuples.addTuple(quota,getOperates(quota.getQuotaDef(),fallEffectOptions));
		}
		return tuples;
	}	
	
	/**
	 * Changes the quotas in place: after this call their option strings hold names, not codes.
	 */
	public void genFallEffectOptions(Project project){
		List<Quota> items = getQuotasByProject(project);
		if(CollectionUtil.isEmpty(items)) return ;
        if(conditionMap.isEmpty()) initialzie();
        
		for(Quota quota:items){
			String fallEffectOptions = quota.getFallEffectOptions();
			if(StringUtil.isStringEmptyOrNull(fallEffectOptions)) continue ;
			// Must run before setFallEffectOptions below, because it reads the option codes that
			// the next line overwrites with names.
			dealQuotaFallEffectExpr(quota);
			quota.setFallEffectOptions(getFallEctOptions(quota.getQuotaDef(),fallEffectOptions));
		}	
	}
	
    private void dealQuotaFallEffectExpr(Quota quota){
	    String specCode  = quota.getQuotaDef();
	    String options   = quota.getFallEffectOptions();
	    List<IOperate> operates = getOperates(specCode,options);
	    if(CollectionUtil.isEmpty(operates))  return; 
	    
	    FallEffectList effectList = quota.getFallEffectList();
	    if(effectList == null) return ;
	    List<FallEffectAdjust> effects = effectList.getFallEffects();
	    if(CollectionUtil.isEmpty(effects)) return ;
	    
	    for(FallEffectAdjust adjust : effects){
	        modifyOriginExpr(adjust,operates);
	    }
	}
	
	/**
	 * Example: expression "[A1]+5" has prefix "[A1]"; an AdjustEffect coefficient "[A1]+8" has the
	 * same prefix, so the expression becomes "[A1]+8". Only the first matching operation is
	 * applied, and expressions without "[" or "+" are left as they are.
	 */
	private void modifyOriginExpr(FallEffectAdjust adjust,List<IOperate> operates) {
		String expr = adjust.getExpr();
		if(expr != null && expr.contains("[") && expr.indexOf("+") >= 0){
			int pos = expr.indexOf("+");
			String mateCodeExp = expr.substring(0,pos);
			for(IOperate operate : operates){
			    if( operate instanceof AdjustEffect){
			        String coeffcient = ((AdjustEffect)operate).getCoeffcient();
			        // Unlike the expression check, this requires "+" after position zero, so a
			        // coefficient starting with "+" never matches.
			        if(coeffcient != null && coeffcient.contains("[") && coeffcient.indexOf("+") > 0){
			            int i = coeffcient.indexOf("+");
			            String oMateCodeExpr = coeffcient.substring(0,i);
                        if(StringUtil.sameStr(mateCodeExp,oMateCodeExpr)){
	                        adjust.setExpr(coeffcient) ;
			                break ;
			            }
			        }
			    }
			}
		}
	}
	
	private List<Quota> getQuotasByProject(Project project){
		if(project == null) return null;
		// A null project yields null, which the callers then pass to CollectionUtil.isEmpty before
		// looping.
		return project.getChildrenByClass(Quota.class);
	}
	
	/**
	 * For "C1:O2;C3:O4" builds "nameC1:nameO2;nameC3:nameO4;" with a trailing ";". Parts are not
	 * trimmed here, and a name that is not found is appended as "null" by StringBuilder.
	 */
	private String getFallEctOptions (String spec,String option) {
		StringBuilder sb = new StringBuilder("");
        String[] conditions = option.split(FALLEFFECT_SPLIT_TOKEN);
		for(String condition : conditions){
			// Each part needs a ":" since split[1] is read unconditionally.
			String[] split = condition.split(":");
			sb.append(getConditionName(spec + SPEC_SPLIT + split[0]));
			sb.append(":");
			sb.append(getOptionName(spec+SPEC_SPLIT+split[1]));
			sb.append(FALLEFFECT_SPLIT_TOKEN);
        }
		return sb.toString();		
	}
}
