/*
 * Base handler bound to one Summary rule. The constructor fills jsonTag from the summary's code,
 * name, node and type, and takes the summary node as the element name to handle. canProc accepts
 * an XML element whose local name equals that node and whose attributes pass
 * SummaryUtil.checkMatch. doAnalyze writes the tags into the shared result, gated by compareLevel
 * and putTags, then copies each attribute listed in the summary's fields through putJSONField,
 * which sums numeric values. Subclasses change putTags or doAnalyze.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
* 汇总表分析器
*/
public abstract class SummaryAnalyzeHandler extends ZBAnalyzeHandler {
	//基本字段
	public static final String NODE_FIELD = "node";
	public static final String NAME_FIELD = "name";
	public static final String CODE_FIELD = "code";
	public static final String TYPE_FIELD = "type";
	
	protected Summary summary;
	//关键标签  由子类扩展
	protected Map<String,String> jsonTag;


	/**
	 * Fixed depth per node name; FBGC and CSFBGC share level 3, so they compare as equal.
	 */
	enum NODE_LEVEL{
		
		GCZJWJ("GCZJWJ",0),
		GCZJZC("GCZJZC",1), 
		DWGC("DWGC",2), 
		FBGC("FBGC",3),
		CSFBGC("CSFBGC",3),
		QDXM("QDXM", 4);

		private String node;
		private int level;
		
		private NODE_LEVEL(String node, int level){
			this.node = node;
			this.level = level;
		}

		public String getNode() {
			return node;
		}

		public void setNode(String node) {
			this.node = node;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
		
		public static NODE_LEVEL getInstance(String node) {
			for(NODE_LEVEL nodelv: NODE_LEVEL.values()){
				if(nodelv.getNode().equalsIgnoreCase(node)){
					return nodelv;
				}
			}
			return null;
		}
		//当前级别减去指定节点的级别
		public int compare(String node){
			// node must match one constant's name, case ignored; e.g. QDXM.compare("dwgc") gives 4
			// - 2 = 2.
			NODE_LEVEL nodeLv = NODE_LEVEL.getInstance(node);
			return this.level - nodeLv.getLevel();
		}
	}
	
	public SummaryAnalyzeHandler(Summary summary) {
		this.summary = summary;
		initTag();
		// summary must be non-null here: initTag tolerates null, but calling getNode on null
		// throws.
		setProcNodeName(summary.getNode());
	}
	protected void initTag() {
		jsonTag = new HashMap<String,String>();
		if(summary == null){
			return;
		}
		// Null properties become empty strings, so all four tag keys are present whenever a
		// summary is set.
		jsonTag.put(CODE_FIELD, summary.getCode() == null? "" : summary.getCode());
		jsonTag.put(NAME_FIELD, summary.getName() == null? "" : summary.getName());
		jsonTag.put(NODE_FIELD, summary.getNode() == null? "" : summary.getNode());
		jsonTag.put(TYPE_FIELD, summary.getType() == null? "" : summary.getType());
	}
	
	public int getTagNum(){
		if(jsonTag == null){
			return 0;
		}
		return jsonTag.size();
	}
	@Override
	public boolean canProc(XMLStreamReader reader) {
		if(StringUtil.sameStr(reader.getLocalName(), getProcNodeName())){
			return SummaryUtil.checkMatch(reader, summary.getMatches());
		}
		return false;
	}
	@Override
	public void doAnalyze(XMLStreamReader reader) {
		JSONObject json = this.getAnaResult();
		if(json == null || summary == null){
			return;
		}
		
		// Tags are written before fields, and also when the summary has no fields.
		if(compareLevel(json)){
			putTags(json);
		}	

		if(CollectionUtil.isEmpty(summary.getFields())){
			return;
		}
		
		// Attribute name to index, so each listed field is found with one lookup; a repeated
		// attribute name keeps its last index.
		Map<String,Integer> attrNames  = new HashMap<String,Integer>();
		for(int i=0;i<reader.getAttributeCount();i++){
			attrNames.put(reader.getAttributeLocalName(i), i);
		}
		for(String field : summary.getFields()){
			Integer index = attrNames.get(field);
			if(index == null){
				continue;
			}			
			// The raw string is passed, so a numeric or blank string is summed onto a numeric
			// value already stored; otherwise it replaces it.
			putJSONField(json, field, reader.getAttributeValue(index));
		}
	}
	
	//结果中已有节点时，只有该节点是当前汇总或其上级时才写入标签
	private boolean compareLevel(JSONObject json) {
		// No node in the result yet means the first handler to run writes its tags.
		String node = json.getString(NODE_FIELD);
		if(StringUtil.isStringEmptyOrNull(node)){
			return true;
		}
		// The walk starts at this summary and climbs owners, each of which needs a non-null node;
		// e.g. once QDXM has been written, a DWGC handler whose chain lacks QDXM leaves the deeper
		// tags in place.
		Summary owner = summary;
		while(owner != null){
			if(owner.getNode().equalsIgnoreCase(node)){
				return true;
			}
			owner = owner.getOwner();
		}
		return false;
	}
	
	//组装树结构节点标识  分部工程有规则时直接用
	protected void putTags(JSONObject json){
		//如果为分部工程或分项工程有规则时则不往子节点改写
		if((summary.getOwner() != null)&&(summary.getOwner().getItems() != null)){
			if(summary.getOwner().getItems().contains(summary)){
				return;
			}
		}
		
		if((jsonTag != null) &&(jsonTag.size()>0)){
			for(Iterator<String> it= jsonTag.keySet().iterator();it.hasNext();){
				String key = it.next();
			
		 		json.put(key, jsonTag.get(key));
		 	}
		}
		
	}
	
	public Summary getSummary() {
		return summary;
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
	}
	
	/**
	 * Merges one value into json: a Double or numeric string is added to an existing numeric
	 * value, otherwise the new value replaces the old. e.g. existing "1.5" plus "2.25" stores
	 * 3.750.
	 */
	protected void putJSONField(JSONObject json,String addName,Object addValue){
		if(json == null || addValue == null){
			return;
		}
		String initValue = json.getString(addName);
		//如果原始值和增加值都为double类型时处理 特殊的字符串进行处理
		if(NumberUtil.isDouble(initValue)&&(addValue instanceof Double)){
			// Only the added Double is rounded to 3 places; the sum keeps the larger scale of the
			// two operands.
			json.put(addName, new BigDecimal(initValue).add(new BigDecimal((double)addValue).setScale(3, BigDecimal.ROUND_HALF_UP)));
			return;
		}else if(NumberUtil.isDouble(initValue)&&(isDoubleStr(addValue))){
			// A null or empty string counts as 0, so existing 1.5 plus "" stores 1.500.
			String addValueDb = StringUtil.isStringEmptyOrNull((String)addValue) ? "0":(String)addValue;
			json.put(addName, new BigDecimal(initValue).add(new BigDecimal(addValueDb)).setScale(3, BigDecimal.ROUND_HALF_UP));
			return;
		}
		json.put(addName, addValue);
	}
	/**
	 * True for a null or empty string as well as a numeric one, so blank attributes still take the
	 * summing path.
	 */
	private boolean isDoubleStr(Object addValue) {
		if((addValue instanceof String)){
			if(StringUtil. isStringEmptyOrNull((String)addValue)){
				return true;
			}
			if(NumberUtil.isDouble((String)addValue)){
				return true;
			}
		}
		return false;
	}

}
