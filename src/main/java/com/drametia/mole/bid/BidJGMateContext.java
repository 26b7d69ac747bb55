/*
 * Scans a bid XML file with StAX and collects the BH codes of XHL and PHBZC elements whose GYFS
 * attribute equals the single value held in JG, storing them in a new context's code set.
 * readMateProp turns the attributes of the element the reader is currently on into a Material,
 * returned in a single-entry map under a key built from its text fields and a price.
 * curReadMateMap is only held through its getter and setter.
 */
package com.drametia.mole.bid;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.XMLUtil;

import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BidJGMateContext {
	/**
	 * Filled by preReadBidDataContenxt; the set is attached to the result before parsing starts,
	 * so codes added during the scan show up in the returned context.
	 */
	private Set<String> jgMatesCodeSet;
	private Map<String,List<Material>> curReadMateMap;
	public Map<String, List<Material>> getCurReadMateMap() {
		return curReadMateMap;
	}
	public void setCurReadMateMap(Map<String, List<Material>> curReadMateMap) {
		this.curReadMateMap = curReadMateMap;
	}
	public Set<String> getJgMatesCodeSet() {
		return jgMatesCodeSet;
	}
	public void setJgMatesCodeSet(Set<String> jgMatesCodeSet) {
		this.jgMatesCodeSet = jgMatesCodeSet;
	}
	private static Set<String> JG = CollectionUtil.createSet(new String[]{"甲供"});
	private static Set<String> XHLNODES = CollectionUtil.createSet(new String[]{"XHL","PHBZC"});
	private static Set<String> ZYNODES = CollectionUtil.createSet(new String[]{"CLXX","JXXX","SBXX"});
	public static BidJGMateContext preReadBidDataContenxt(String filePath, Project project){
		BidJGMateContext result = new BidJGMateContext();
		Set<String> jgMatesCodeSet = new HashSet<String>();
		result.setJgMatesCodeSet(jgMatesCodeSet);
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing makes the reader deliver adjacent text as one event instead of several
		// fragments.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		// 不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try{
			// When the detector gives no encoding, the file is read as GB18030.
			String encoding=FileCharsetDetector.isUTF8Encoding(filePath);
			if(encoding==null) encoding="GB18030";
			// The reader skips any byte order mark, so the XML parser does not see it as stray
			// leading content.
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			while(reader.hasNext()){
				int event = reader.next();
				if (event == XMLStreamReader.START_ELEMENT){
					String nodeName = reader.getLocalName();
					// Only start elements are examined, and only those named XHL or PHBZC.
					if(XHLNODES.contains(nodeName)){
						Map<String, String> attributes = XMLUtil.getNodeAttributes(reader);
						if(JG.contains(attributes.get("GYFS"))){
							jgMatesCodeSet.add(attributes.get("BH"));
						}
					}
				}
			}
		}catch(XMLStreamException e){
			e.printStackTrace();
		}finally{
			// The input reader is closed both after a full scan and after an error.
			IOUtil.close(inputReader);
		}
		return result;
	}
	 /**
	  * Expects the reader to be positioned on a start element. Prices and rates are set only when
	  * their attribute text parses as a number, and otherwise the Material keeps its own starting
	  * values.
	  */
	 protected static Map<String, Material> readMateProp(XMLStreamReader reader, Project project) {
		 	Material mate = new Material();
		 	Map<String, String> attributes = XMLUtil.getNodeAttributes(reader);
	        Map<String, Material> item = new HashMap<String, Material>();
	        String code = attributes.get("BH");//编号
	        String name = attributes.get("MC");//名称
	        String spec = attributes.get("GG");//规格
	        String calcUnit  = attributes.get("DW");//单位
	        boolean isJY = project.is17JYJSCostQuota();//17计算规则
	        // The price chosen here is read from the newly created Material before SQDJ or SHDJ
	        // are applied further down, so it holds the Material's starting after-tax or
	        // before-tax price.
	        double dj= isJY ? mate.getaTMarketPrice():mate.getbTMarketPrice();
	        mate.setCode(code);
	        mate.setName(name);
	        mate.setMspec(spec);
	        mate.setCalcUnit(calcUnit);
	        String jzdj = attributes.get("JZDJ");
	        String fxcbfd = attributes.get("FXCBFD");
	        if (NumberUtil.isDouble(jzdj)) {
	        	mate.setStandardPrice(Double.valueOf(jzdj));
	        }
	        // The plus-minus sign is removed first, so a value such as "±5" parses as 5.
	        if(fxcbfd != null) fxcbfd=fxcbfd.replace("±", "");//风险处理
	        if(NumberUtil.isDouble(fxcbfd)){
	        	mate.setFxCoef(Double.valueOf(fxcbfd));
	        }
	        String sqdj = attributes.get("SQDJ");
	        String shdj = attributes.get("SHDJ");
	        String zzs = attributes.get("ZZSL");
	        if (NumberUtil.isDouble(sqdj)) {
	        	mate.setbTMarketPrice(Double.valueOf(sqdj));
	        }
	        if (NumberUtil.isDouble(shdj)) {
	        	mate.setaTMarketPrice(Double.valueOf(shdj));
	        }
	        if (NumberUtil.isDouble(zzs)) {
	        	mate.setZzsRate(Double.valueOf(zzs));
	        }
	        // The key is plain string concatenation; for example code "01", name "steel", spec
	        // "10", unit "t" and dj 0.0 give "01steel10t0.0", and a missing attribute contributes
	        // "null".
	        item.put(code + name + spec + calcUnit + dj, mate);
	        return item;
	    }
}
