/*
 * Converter for StepCost that looks up the G2P_UnitProjectCSCostTab rule option when built;
 * unmarshal and readStepCost return null and readCostTabCtrlPrice does nothing, so reading yields
 * no step cost.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class XMLStepCostConverter extends XMLBaseConverter {

	/**
	 * Same option name as XMLCaptionConverter's impOpt, read once per instance.
	 */
	protected Option impOpt;

	public XMLStepCostConverter(ConvertConfig config) {
		super(config);
		impOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName(
				"G2P_UnitProjectCSCostTab");
	}

	public boolean canConvert(Class type) {
		return StepCost.class.equals(type);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}

	protected StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing speclisting) {
		return null;
	}

	protected void readCostTabCtrlPrice(CostTab csCostTab, HierarchicalStreamReader reader) {

	}
}
