/*
 * Depends on shared state: the row's owner comes from BidProjectHelper.bidprojectCtrl, so the
 * quota must already be the owner there when XStream reaches its content rows. readContent takes
 * the owner as a parameter and does the actual reading.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLBaseConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * Reads a labour, material or machine row (BH, MC, GG, DW, DJ, SL) of a bid file being printed
 * into a content of the quota being read; its material joins the project material list.
 */
public class BidPrintContentConverter extends XMLBaseConverter {

	public BidPrintContentConverter(ConvertConfig config) {
		super(config);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		return Content.class.equals(type);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		BaseItem owner = BidProjectHelper.bidprojectCtrl.getOwnerObj();
		// Rows read while the current owner is not a Quota are skipped and give null.
		if (!(owner instanceof Quota)) {
			return null;
		}
		return readContent(reader, owner);
	}

	/** The content of the row, added to the owner; a row without code gives none. */
	protected Content readContent(HierarchicalStreamReader reader, BaseItem owner) {
		String code = readStrValue(reader, "BH");
		// readStrValue gives "" for a missing BH, so a row without a code is dropped before
		// anything is created.
		if (code.length() == 0) {
			return null;
		}
		// A new Material is built for every row, even when an earlier row had the same code.
		Material material = new Material();
		material.setMateSrc(MateSource.ProjectMate);
		material.setCode(code);
		material.setName(readStrValue(reader, "MC"));
		material.setMspec(readStrValue(reader, "GG"));
		material.setCalcUnit(readStrValue(reader, "DW"));
		// A missing or non-numeric DJ price becomes 0.
		material.setMarketPrice(readDecValue(reader, "DJ"));
		Content content = new Content();
		// The content joins the owner before its material and quantity are set.
		owner.add(content);
		content.setMaterial(material);
		// SL is kept as quantity expression text and is not parsed here.
		content.setQtyExpr(readStrValue(reader, "SL"));
		// The material joins the list only when the owner's root is a Project with a material
		// list; otherwise the content is still returned with its material.
		if (owner.getRoot() instanceof Project) {
			MaterialList materialList = ((Project) owner.getRoot()).getMaterialList();
			if (materialList != null) {
				materialList.addMate(material);
			}
		}
		return content;
	}
}
