/*
 * Subclasses supply unmarshal and their own canConvert. The reading helpers delegate to
 * StrictImportUtil, and the writing helpers go to the XStream writer and context.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.mole.bid.converter.strict.StrictImportUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Base of the converters that read an XML bid file into a project: the export configuration and
 * the attribute reading and writing helpers. These converters only read; by default they write
 * nothing.
 */
public abstract class XMLBaseConverter implements Converter {

	/**
	 * The configuration given at construction, kept for subclasses.
	 */
	protected ConvertConfig config;

	public XMLBaseConverter(ConvertConfig config) {
		this.config = config;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Returns false, so XStream never picks one of these converters for any type unless a
		// subclass overrides this.
		return false;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
	}

	/** The attribute's value, "" when absent. */
	protected String readStrValue(HierarchicalStreamReader reader, String attrName) {
		return StrictImportUtil.readStrValue(reader, attrName);
	}

	/** The attribute's number, 0 when absent or not numeric. */
	protected double readDecValue(HierarchicalStreamReader reader, String attrName) {
		return StrictImportUtil.readDecValue(reader, attrName);
	}

	/** Writes the attribute, "" for a null value. */
	protected void writerStr(HierarchicalStreamWriter writer, String attrName, String attrVal) {
		// Attributes must be added before any child node of the current node is started.
		writer.addAttribute(attrName, attrVal == null ? "" : attrVal);
	}

	/** Writes the object as a child node; a null object writes nothing. */
	protected void writeObj(MarshallingContext context, HierarchicalStreamWriter writer, String objName, Object obj) {
		if (obj != null) {
			writer.startNode(objName);
			// convertAnother writes obj with the converter XStream has for its type, inside the
			// node named objName.
			context.convertAnother(obj);
			writer.endNode();
		}
	}

	/** The listing library of the item's project. */
	protected String getListingDBCode(CostItem ci) {
		// The first getListingDBDef looks up a definition for the item; the String returned by the
		// second call on it is the result.
		return ProjectHelperManager.getListingDBDef(ci).getListingDBDef();
	}
}
