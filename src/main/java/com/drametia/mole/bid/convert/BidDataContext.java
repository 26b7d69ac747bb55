/*
 * Holds materials read ahead of conversion from a bid XML file. preReadBidDataContenxt streams the
 * file once with StAX and starts a new inner list in each of the three outer lists at every DWGC
 * element, so inner lists with the same index belong to the same DWGC. Materials go to the GLJ
 * lists only inside GLJHZ and to the ZY lists only inside ZYCLSB, while JGCLXX is taken anywhere.
 * The per-code map is filled by other code through its setter and read by BidContentConvertEx17
 * when content elements are resolved.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tools.XMLUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BidDataContext {
	/**
	 * Each outer list has one inner list per DWGC element, in document order.
	 */
	private List<List<Material>> zyMates;
	private List<List<Material>> jgMates;
	private List<List<Material>> gljMates;
	
	//当前读取的物料按编号归类, key= BH编号
	private Map<String,List<Material>> curReadMateMap;
	
	public Map<String, List<Material>> getCurReadMateMap() {
		return curReadMateMap;
	}

	public void setCurReadMateMap(Map<String, List<Material>> curReadMateMap) {
		this.curReadMateMap = curReadMateMap;
	}

	public List<List<Material>> getZyMates() {
		return zyMates;
	}

	public void setZyMates(List<List<Material>> zyMates) {
		this.zyMates = zyMates;
	}

	public List<List<Material>> getJgMates() {
		return jgMates;
	}

	public void setJgMates(List<List<Material>> jgMates) {
		this.jgMates = jgMates;
	}

	public List<List<Material>> getGljMates() {
		return gljMates;
	}

	public void setGljMates(List<List<Material>> gljMates) {
		this.gljMates = gljMates;
	}

	/**
	 * CLXX, JXXX and SBXX appear in both GLJNODES and ZYNODES; which list gets them depends on
	 * whether the reader is inside GLJHZ or ZYCLSB.
	 */
	private static Set<String> GLJNODES = CollectionUtil.createSet(new String[]{"RGXX","CLXX","JXXX","SBXX","YZGJGLJXX"});
	private static Set<String> JGNODES = CollectionUtil.createSet(new String[]{"JGCLXX"});
	private static Set<String> ZYNODES = CollectionUtil.createSet(new String[]{"CLXX","JXXX","SBXX"});

	public static BidDataContext preReadBidDataContenxt(String filePath) {
		BidDataContext result = new BidDataContext();
		List<List<Material>> gljmates = new ArrayList<List<Material>>();
		List<List<Material>> jgmates = new ArrayList<List<Material>>();
		List<List<Material>> zymates = new ArrayList<List<Material>>();
		
		result.setGljMates(gljmates);	
		result.setJgMates(jgmates);
		result.setZyMates(zymates);
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing delivers adjacent text as one event, and external entities are not resolved.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			// When the file is not detected as UTF-8, it is read as GB18030.
			if (encoding==null)
				encoding = "GB18030";
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			List<Material> curGljmates = null;
			List<Material> curJgmates = null;
			List<Material> curZymates = null;
			boolean enterGLJ = false;
			boolean enterZYCL = false;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					String nodeName = reader.getLocalName();
					// Only DWGC is matched without regard to case; every other element name must
					// match exactly.
					if ("DWGC".equalsIgnoreCase(nodeName)) {
						curGljmates = new ArrayList<Material>();
						curJgmates = new ArrayList<Material>();
						curZymates = new ArrayList<Material>();
						gljmates.add(curGljmates);
						jgmates.add(curJgmates);
						zymates.add(curZymates);
						continue;
					}
					
					// The current lists are null until the first DWGC start, so material elements
					// are expected to appear inside a DWGC.
					if (JGNODES.contains(nodeName)) {
						curJgmates.add(readMateProp(reader));
						continue;
					}
					
					//进入 自购构件列表
					if (StringUtil.sameStr("ZYCLSB", nodeName)){
						enterZYCL = true;
						continue;
					}
					
					if (StringUtil.sameStr("GLJHZ", nodeName)){
						enterGLJ = true;
						continue;
					}
					
					// GLJ is checked before ZY and ends with continue, so a matching element
					// inside both sections is added only to the GLJ list.
					if (enterGLJ && GLJNODES.contains(nodeName)){
						curGljmates.add(readMateProp(reader));
						continue;
					}
							
					// Material elements do not advance the reader, so their nested elements are
					// still seen by this loop.
					if (enterZYCL && ZYNODES.contains(nodeName)) {
						curZymates.add(readMateProp(reader));
					}
					
				} else if (event == XMLStreamReader.END_ELEMENT) {
					QName node = reader.getName();
					String nodeName = node.toString();
					if (StringUtil.sameStr("ZYCLSB", nodeName)){
						enterZYCL = false;
						continue;
					}
					if (StringUtil.sameStr("GLJHZ", nodeName)){
						enterGLJ = false;
					}
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(inputReader);
		}
		return result;
	}
	
	/**
	 * BH, MC, GG and DW are copied as they are. SQDJ goes to bTMarketPrice, SHDJ to aTMarketPrice
	 * and ZZSL to zzsRate, each only when it parses as a number. Otherwise that field keeps the
	 * Material default.
	 */
	protected static Material readMateProp(XMLStreamReader reader) {
		Material mate = new Material();
		Map<String, String> attributes = XMLUtil.getNodeAttributes(reader);
		mate.setCode(attributes.get("BH"));
		mate.setName(attributes.get("MC"));
		mate.setMspec(attributes.get("GG"));
		mate.setCalcUnit(attributes.get("DW"));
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
		return mate;
	}
}
