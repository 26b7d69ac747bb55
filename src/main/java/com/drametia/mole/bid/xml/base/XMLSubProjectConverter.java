/*
 * Builds a SubProject from an XML element whose name comes from the DXGCMC attribute. It registers
 * the sub-project through the bid project controller and copies three amounts into it. Each DWGC
 * child element is then handed to whichever converter handles UnitProject, with the sub-project
 * passed as the parent argument.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class XMLSubProjectConverter extends XMLBaseConverter {

	public XMLSubProjectConverter(ConvertConfig config) {
		super(config);
	}

	@Override
	public boolean canConvert(Class type) {
		return SubProject.class.equals(type);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String name = reader.getAttribute("DXGCMC");
		// A missing or empty name returns null before addSubProject runs, so no sub-project is
		// registered for that element.
		if (name == null || "".equals(name)) {
			return null;
		}
		SubProject subproject = BidProjectHelper.bidprojectCtrl
				.addSubProject(name);

		subproject.setTotal(readDecValue(reader, "JE"));
		ValueSet vs = subproject.getResultValueSet();
		// The AQWMF amount is stored under the key AQSGFHJ, not under its own attribute name.
		vs.setValue("AQSGFHJ", readDecValue(reader, "AQWMF"));
		vs.setValue("GF", readDecValue(reader, "GF"));
		String nodeName = "";

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("DWGC".equals(nodeName)) {
				context.convertAnother(subproject, UnitProject.class);
			}
			// Every moveDown is paired with a moveUp, including children that are not DWGC, so the
			// reader ends on the sub-project element.
			reader.moveUp();
		}

		return subproject;
	}

}
