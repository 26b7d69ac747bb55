/*
 * Writes one Content and its Material as flat XStream nodes for export; unmarshal returns null.
 * ConvertConfig picks between alternatives such as tag name or plain name, and zero or material
 * DJ. Children of the material go inside a PHB node, with a per-thread flag that suppresses ZYCL
 * while they are written.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 人材机导出
 */
public class BidContentConverter extends BidAbstractConverter implements Converter {
	
	@Override
	protected String[] getProperties() {
		return null;
	}

	
	protected ConvertConfig config;
	
	protected static boolean bcptag = false; 
	
	/** Per-thread PHB loop flag, so concurrent exports do not affect each other. */
	private static final ThreadLocal<Boolean> PHB_LOOP = new ThreadLocal<Boolean>();
	
	public BidContentConverter(ConvertConfig config){
		this.config = config;
	}
	
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Content content = (Content) source;
		Material mate = content.getMaterial();
		// A content with no material writes nothing at all, not even BH.
		if( mate == null ) return;
		
		writerStr(writer,"BH", MateCodeUtil.getXmlStyleCode(content.getMateCode(), content.getSubCode()));
		writerStr(writer,"YBH", BidConverterUtil.getContentYBH(content));
		
		if( config.isExportNameWithTag() ){
			writerStr(writer,"MC",mate.getTagName());
		}else{
			writerStr(writer,"MC",content.getName());
		}
		writerStr(writer,"GG",BidConverterUtil.getMaterialValue(mate, "GG"));
		writerStr(writer,"DW",BidConverterUtil.getMaterialValue(mate, "DW"));
		writerDec(writer,"SL",content.getCalcAllQty(),-6);
		
		// In listing export DJ is always the string 0, whatever the material holds.
		if( config.isExportListing() ){
			writerStr(writer,"DJ","0");
		}else{
			writerStr(writer,"DJ",BidConverterUtil.getMaterialValue(mate, "DJ"));
		}
				
		// The material's LB value is passed to getOptionValue with the P2G_ContentLB key and the
		// config's rule options. GYFS below follows the same pattern.
		String value = BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ContentLB",BidConverterUtil.getMaterialValue(mate, "LB"));
		writerStr(writer,"LB",value);

		value = BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config),"P2G_ContentGYFS",BidConverterUtil.getMaterialValue(mate, "GYFS"));
		writerStr(writer,"GYFS",value);
		
		// ZYCL is omitted while the per-thread PHB flag is set, so it is not written during the PHB loop.
		if( ! Boolean.TRUE.equals(PHB_LOOP.get()) ){
			writerStr(writer,"ZYCL",BidConverterUtil.getMaterialValue(mate, "ZYCL"));
		}
		
		if( mate.hasContent() ){
			List<BaseItem> items = mate.getChildren();
			// If the material reports content but has no children, no PHB node is opened.
			if( items == null || items.isEmpty() ) return;
			writer.startNode("PHB");
			bcptag = true;
			// While this flag is set on the thread, any ZYCL check reached while writing the
			// children skips the field. Removing it afterwards lets later contents write ZYCL
			// again.
			PHB_LOOP.set(Boolean.TRUE);
			for (BaseItem item : items) {
				writeObj(context,writer, "PHBZC",(Content)item);
			}
			bcptag = false;
			PHB_LOOP.remove();
			writer.endNode();
		}
		
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}
	
	/**
	 * Only an exact Content class matches.
	 */
	public boolean canConvert(Class type) {
		return Content.class.equals(type);
	}
}
