/*
 * Matches rule sets against a project XML file in one streaming pass. The rules become chains of
 * ZBAnalyzeHandler steps, and each top-level handler tracks its current step. On a start element,
 * startAction lets each handler whose current step accepts the element analyze it and then moves
 * that handler to its next step. On an end element, endAction moves a handler back to its owner
 * step when the element closes the owner's node. After the pass, readProjectXML gathers each
 * handler's result into a JSON array.
 */
package com.drametia.mole.zbfx.basic.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.basic.analyze.MateAnalyzeHandler;
import com.drametia.mole.zbfx.basic.analyze.SummaryAnalyzeHandler;
import com.drametia.mole.zbfx.basic.analyze.ZBAnalyzeHandler;
import com.drametia.mole.zbfx.basic.analyze.ZBAnalyzeHandlerUtil;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 项目文件帮助类。<br>
 * 描述项目匹配规则的过程。<br>
 * 1、将规则封装成匹配处理节点集合<br>
 * 2、读取项目文件，并根据匹配处理节点集合进行数据的筛选
 */
public class ProjectXMLUtil {
	
	/**
	 * 根据规则在项目文件中获取相应数据
	 * @param filePath 项目文件路径
	 * @param sumList 规则集合
	 * @return
	 */
	public static JSONArray readProjectXML(String filePath, List<Summary> sumList) {
		// Returns null when the rules produce no handlers, and when the file cannot be read or
		// parsed to its end (the error is printed).
		List<ZBAnalyzeHandler> analyzeHandlers = null;
		
		try {
			//构建处理节点
			analyzeHandlers = getAnalyzeHandler(sumList);
			if(CollectionUtil.isEmpty(analyzeHandlers)) return null;
			
			XMLInputFactory factory = XMLInputFactory.newFactory();
			//不解析外部实体
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// try-with-resources closes the file stream, and the inner finally closes the
			// XMLStreamReader, which does not close the underlying stream itself.
			try (FileInputStream in = new FileInputStream(filePath)) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
			
			while(reader.hasNext()){
				
				int event = reader.next();
				
				if(event == XMLStreamReader.START_ELEMENT) {
					//开始节点处理函数
					startAction(analyzeHandlers, reader);
				} else if(event == XMLStreamReader.CHARACTERS) {
					
				} else if(event == XMLStreamReader.END_ELEMENT){
					//结束节点处理函数
					endAction(analyzeHandlers, reader);
				}
			}
			} finally {
				reader.close();
			}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		JSONArray result = new JSONArray();
		for (ZBAnalyzeHandler handler : analyzeHandlers) {
			JSONObject json = handler.getAnaResult();
			
			// contains compares by equals, so two handlers that produce equal JSON objects add
			// only one entry.
			if(json == null || result.contains(json)) continue;
			
			if(handler instanceof SummaryAnalyzeHandler) {
				//字段个数不大于采集的标记个数时不加入结果
				if(json.size() > ((SummaryAnalyzeHandler)handler).getTagNum()) {
					result.add(json);
				}
			} else {
				result.add(json);
			}
		}
		
		return result;
	}
	
	/**
	 * 读取清单编制的项目文件，按分部工程查找规则
	 * @param rulePath 规则文件路径
	 * @param filePath 项目文件路径
	 * @return
	 * @throws Exception 
	 */
	private static List<Summary> fillSumByPrj(String rulePath, String filePath) throws Exception {
		//规则配置文件
		List<Summary> sumList = RuleFileUtil.parse(rulePath);
				
		XMLInputFactory factory = XMLInputFactory.newFactory();
		//不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (FileInputStream in = new FileInputStream(filePath)) {
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		try {
		while(reader.hasNext()){
						
			int event = reader.next();
			
			if(event == XMLStreamReader.START_ELEMENT){
				String nodeName = reader.getLocalName();
				if(nodeName.equalsIgnoreCase("DWGC")) {
					
				} else if (nodeName.equalsIgnoreCase("FBGC")) {
					//按分部工程的指标名称查找规则节点
					addFBGCSum(sumList, reader);
				}
			}
		}
		} finally {
			reader.close();
		}
		}
		return sumList;
	}
	
	/**
	 * 根据分部工程的指标名称在规则集合中查找对应节点
	 * @param sumList 规则文件集合
	 * @param reader XMLStreamReader
	 */
	private static void addFBGCSum(List<Summary> sumList, XMLStreamReader reader) {
		List<String> zbmbmcCache = new ArrayList<String>();
		Map<String,Integer> attrMap = new HashMap<String, Integer>();
		for(int i = 0; i < reader.getAttributeCount(); i ++) {
			String atrrName = reader.getAttributeLocalName(i);
			attrMap.put(atrrName, i);
		}
		// Attribute names are indexed first so that ZBMBMC can be found by name; an FBGC element
		// without that attribute is ignored.
		Integer zbmbmcIndex = attrMap.get("ZBMBMC");
		if(zbmbmcIndex == null) return;
		String zbmbmc = reader.getAttributeValue(zbmbmcIndex);
		//根据指标名称找到对应的节点
		getSumByZBMBMCForFBGC(sumList, zbmbmcCache, zbmbmc);
	}
	
	/**
	 * 根据指标名称在分部工程中找到相应的节点
	 * @param sumList 规则集合
	 * @param zbmbmc 指标名称
	 * @return
	 */
	private static Summary getSumByZBMBMCForFBGC(List<Summary> sumList, List<String> zbmbmcCache, String zbmbmc) {
		// Depth-first: each summary's own ZBMBMC condition is tested before its group, and the
		// first hit in list order is returned, or null if there is none.
		for (Summary summary : sumList) {
			if(summary.containsMatch("ZBMBMC", Relation.EQUALS, zbmbmc)) {
				zbmbmcCache.add(zbmbmc);
				return summary;
			}
			
			List<Summary> group = summary.getGroup();
			if(CollectionUtil.isEmpty(group)) continue;
			Summary child = getSumByZBMBMCForFBGC(group, zbmbmcCache, zbmbmc);
			if(child != null) return child;
		}
		
		return null;
	}
	
	protected static void endAction(List<ZBAnalyzeHandler> analyzeHandlers, XMLStreamReader reader) {
		//QDXM节点结束时不切换处理节点
		if("QDXM".equalsIgnoreCase(reader.getLocalName())) return;
		
		for (ZBAnalyzeHandler handler : analyzeHandlers) {
			// A current step without an owner is at the top of its chain and is left where it is.
			if(handler.getCurHandler().getOwnerHanler() == null) continue;
			
			//与父处理节点的节点名相同，则当前处理节点指向父处理节点
			if(StringUtil.sameStr(reader.getLocalName(), handler.getCurHandler().getOwnerHanler().getProcNodeName())) {
				handler.setCurHandler(handler.getCurHandler().getOwnerHanler());
			}
		}
	}
	
	protected static void startAction(List<ZBAnalyzeHandler> analyzeHandlers, XMLStreamReader reader) {
		//处理开始节点，判断是处理那种类型的节点，并更改当前节点
		for (ZBAnalyzeHandler handler : analyzeHandlers) {
			//非当前节点处理类，则停止处理
			if(!handler.getCurHandler().canProc(reader)) continue;
			
			//进行数据处理
			ZBAnalyzeHandler analyeHandler = handler.getCurHandler();
			analyeHandler.doAnalyze(reader);
			
			//如果是属性点按照汇总点匹配
			if(analyeHandler instanceof MateAnalyzeHandler) {
				// After an attribute-matching step, summary steps that have no node of their own
				// are run against this same element, because there is no later element for them to
				// wait for.
				analyzeNoNodeItem(handler, reader);
			}
			
			//没有下一个处理节点不处理，并且保持当前节点
			if(handler.getCurHandler().getNextHandler() == null) continue;
			
			// The handler advances only after analysis, so its next step sees only later elements;
			// a step with no next step keeps handling every element it accepts.
			handler.setCurHandler(handler.getCurHandler().getNextHandler());
		}
	}
	
	/**
	 * 构建节点处理集合
	 * @param sumList
	 * @return
	 * @throws Exception 
	 */
	protected static List<ZBAnalyzeHandler> getAnalyzeHandler(List<Summary> sumList) throws Exception {
		//获取规则文件的处理节点
		List<ZBAnalyzeHandler> analyzeHandlers = ZBAnalyzeHandlerUtil.transSum2ZBAnalyze(sumList);
		
		return analyzeHandlers;
	}

	/**
	 * 解析无节点的项，须放在有节点汇总的后面，解析该节点汇总下的所有属性项
	 * @param handler
	 */
	private static void analyzeNoNodeItem(ZBAnalyzeHandler handler, XMLStreamReader reader) {
		// Recurses along the next-step chain while each next step is a SummaryAnalyzeHandler whose
		// summary has an empty node, and stops at the first step that has a node or is of another
		// type. The current step is not moved here, so startAction still advances by one step.
		// Example: for a chain Mate, S1 without a node, S2 without a node, then S3 with node QDXM,
		// S1 and S2 both analyze this element and the recursion stops at S3.
		ZBAnalyzeHandler nextHandler = handler.getCurHandler().getNextHandler();
		
		if(nextHandler == null || !(nextHandler instanceof SummaryAnalyzeHandler)) return;
		
		Summary nextSum = ((SummaryAnalyzeHandler)nextHandler).getSummary();
		if(nextSum == null || !StringUtil.isStringEmptyOrNull(nextSum.getNode())) return;
		
		//无节点的汇总只会有匹配条件
		nextHandler.doAnalyze(reader);
		analyzeNoNodeItem(nextHandler, reader);
	}
	
	public static void main(String[] args) throws Exception {
		
	}

}
