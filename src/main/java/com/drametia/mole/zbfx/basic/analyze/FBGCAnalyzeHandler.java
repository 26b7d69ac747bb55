/*
 * Adds a zbmbmc tag to the base tag writing. When the summary is not one of its owner's items, the
 * names of the rules under every match named ZBMBMC (case ignored) are joined with commas and
 * stored in jsonTag. All jsonTag entries are then copied into the result JSON.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Rule;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

/**
* 分部工程处理器
*/
public class FBGCAnalyzeHandler extends SummaryAnalyzeHandler {
	//招标模版名称
	public static final String ZBMBMC_FIELD = "zbmbmc";

	public FBGCAnalyzeHandler(Summary summary) {
		super(summary);
	}
	
	@Override
	protected void putTags(JSONObject json) {
		//如果为分部工程下的分项不需要组装
		if((summary.getOwner() != null)&&(summary.getOwner().getItems() != null)){
			if(summary.getOwner().getItems().contains(summary)){
				return;
			}
		}
		// Names from every ZBMBMC match land in this one buffer; the capacity is only a starting
		// size and grows as needed.
		StringBuilder sb = new StringBuilder(5);
		
		List<Match> matches = summary.getMatches();
		//分部工程增加招标模版
		if(!CollectionUtil.isEmpty(matches)){
			for(Match match : matches){
				if("ZBMBMC".equalsIgnoreCase(match.getName())){
					if(!CollectionUtil.isEmpty(match.getRules())){
						for(Rule rule : match.getRules()){
							sb.append(rule.getName());
							sb.append(",");
						}
					}				
				}
			}
		}
		if(sb.length() > 0){
			// Drops the trailing comma: rules A and B build "A,B," and store "A,B".
			String zbms = sb.substring(0, sb.length() -1) ;
			jsonTag.put(ZBMBMC_FIELD, zbms);
		}
		else{
			// With no rule names the key is still written, as an empty string, replacing any
			// earlier value kept in jsonTag.
			jsonTag.put(ZBMBMC_FIELD, "");
		}
		
		
		// jsonTag also holds the code, name, node and type set by initTag, so those are copied
		// into the result along with zbmbmc.
		if((jsonTag != null) &&(jsonTag.size()>0)){
			for(Iterator<String> it= jsonTag.keySet().iterator();it.hasNext();){
				String key = it.next();
			
		 		json.put(key, jsonTag.get(key));
		 	}
		}
		
	}
}
