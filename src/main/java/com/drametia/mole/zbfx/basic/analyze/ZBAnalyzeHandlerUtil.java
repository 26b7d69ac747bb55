/*
 * Turns a tree of Summary rules into handler chains. transSum2ZBAnalyze recurses over each
 * summary's group and items and builds a handler per summary through transSumZBAnalyze. Each
 * parent handler is linked to a child chain by nextHandler and ownerHanler, and handlers on one
 * chain share a single result JSON. Only chain heads are returned. main loads a rule file from a
 * fixed path and prints how many heads it gets.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.RuleFileUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
* 将汇总规则转换为分析处理器链的工具
*/
public class ZBAnalyzeHandlerUtil {
	
	public static void main(String args[]) throws Exception{
		List<Summary> parse = RuleFileUtil.parse("c:\\ZBRULE5.xml");
		List<ZBAnalyzeHandler> transSum2ZBAnalyze = transSum2ZBAnalyze(parse);
		if(!CollectionUtil.isEmpty(transSum2ZBAnalyze))
		System.out.println(transSum2ZBAnalyze.size());
		
	}
	
	/**
	 * Empty or null input gives an empty list. e.g. P with group [A, B] yields two heads, P→A and
	 * P→B, each with its own result; P with items [C, D] also yields two heads, but C, D and both
	 * P handlers share one result.
	 */
	public static List<ZBAnalyzeHandler> transSum2ZBAnalyze(List<Summary> summs){
		List<ZBAnalyzeHandler> handlers = new ArrayList<ZBAnalyzeHandler>();
		if(CollectionUtil.isEmpty(summs)){
			return handlers;
		}
		ZBAnalyzeHandler zbHandler = null;
		for(Summary summ : summs){
			List<Summary> grpSumms = summ.getGroup();
			List<Summary> subSumms = summ.getItems();
			//既没有分组也没有子项的
			if(CollectionUtil.isEmpty(grpSumms)&&CollectionUtil.isEmpty(subSumms)){
				// A summary with neither group nor items gets a fresh result JSON; an unknown type
				// is dropped.
				zbHandler = transSumZBAnalyze(summ);
				if(zbHandler == null){
					continue;
				}
				zbHandler.setAnaResult(new JSONObject());
				handlers.add(zbHandler);
			}
			// Group members stay apart: each member chain gets its own parent handler sharing that
			// member's result.
			if(!CollectionUtil.isEmpty(grpSumms)){
				List<ZBAnalyzeHandler> subHandlers = transSum2ZBAnalyze(grpSumms);
				if(CollectionUtil.isEmpty(subHandlers)){
					// continue moves to the next summary, so when no group handler is built, this
					// summary's items are skipped too.
					continue;
				}
				for(ZBAnalyzeHandler subHandler : subHandlers){
					zbHandler = transSumZBAnalyze(summ);
					if(zbHandler == null){
						continue;
					}
					zbHandler.setAnaResult(subHandler.getAnaResult());
					subHandler.setOwnerHanler(zbHandler);
					zbHandler.setNextHandler(subHandler);
					handlers.add(zbHandler);
				}
			}
			if(!CollectionUtil.isEmpty(subSumms)){
				List<ZBAnalyzeHandler> subSums = transSum2ZBAnalyze(subSumms);
				if(CollectionUtil.isEmpty(subSums)){
					continue;
				}
				// The result of the deepest handler on the first item chain becomes the one result
				// for every item chain, so values from all items are summed together by
				// putJSONField.
				ZBAnalyzeHandler deepSum =subSums.get(0);
				while(deepSum.getNextHandler() != null){
					deepSum = deepSum.getNextHandler();
				}
				JSONObject anaResult = deepSum.getAnaResult();
				for(ZBAnalyzeHandler subHandler : subSums){
					// Every handler of each item chain is repointed to the shared result object.
					for(ZBAnalyzeHandler chainHandler = subHandler; chainHandler != null; chainHandler = chainHandler.getNextHandler()){
						chainHandler.setAnaResult(anaResult);
					}
					// One parent handler is made per item chain; with an unknown parent type the
					// chain is still repointed but not returned.
					zbHandler = transSumZBAnalyze(summ);
					if(zbHandler == null){
						continue;
					}
					zbHandler.setAnaResult(anaResult);
					subHandler.setOwnerHanler(zbHandler);
					zbHandler.setNextHandler(subHandler);
					handlers.add(zbHandler);
				}
			}
		}
		return handlers;
	}
	

	 //根据汇总类型创建对应的处理器，未知类型返回null
	 public static ZBAnalyzeHandler transSumZBAnalyze(Summary summ){
		// Type picks the class, e.g. QDXM gives QDXMAnalyzeHandler; CommAnalyzeHandler has no
		// branch here.
		String type = summ.getType();
		ZBAnalyzeHandler curHandler = null;
		if(StringUtil.sameStr("DWGC", type)){
			curHandler = new UnitAnalyzeHandler(summ);
		}
		else if(StringUtil.sameStr("FBGC", type)){
			curHandler = new FBGCAnalyzeHandler(summ);
		}
		else if(StringUtil.sameStr("QDXM", type)){
			curHandler = new QDXMAnalyzeHandler(summ);
		}else if (StringUtil.sameStr("MATERIAL", type)){
			curHandler = new MateAnalyzeHandler(summ);
		}else if((StringUtil.sameStr("PROJECT", type))){
			curHandler =new ProjectAnalyzeHandler(summ);
		}else if((StringUtil.sameStr("CSFBGC", type))){
			curHandler =new CSFBGCAnalyzeHandler(summ);
		}else if((StringUtil.sameStr("GLJHZ", type))){
			curHandler =new GLJAnalyzeHandler(summ);
		}
		
		return curHandler;
	}
}
