/*
 * Reads and distributes price condition sets during bid import. readCondSet collects MC/NR pairs
 * from child nodes and maps them through the GUID export mapping and the quota's option lists. It
 * then writes the matching values into a CondSet gathered from the spec listing. genCondSet,
 * assignCond and removeAboveUnNeedCs copy or prune those values along cost items and their owner
 * chains. isDifferentUnitCs compares a set with a unit project's set, and applyCondSet pushes a
 * set into a fee holder's settings and rates.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//取价条件集合转换器
public class BidQFTJConvert extends BidAbstractConverter {
	protected ConvertConfig config;

	public BidQFTJConvert(ConvertConfig config) {
		this.config = config;
	}
	@Override
	protected String[] getProperties() {
		return null;
	}
	/**
	 * Works on a clone of the unit's set, so the unit's own set is untouched. Only non-null values
	 * of same-named conditions in cs are copied; other conditions keep the unit's value. If
	 * cloning fails, null is returned.
	 */
	protected CondSet genCondSet(UnitProject unit, CondSet cs) {
		CondSet condSet = unit.getCondSet();
		try {
			CondSet newCs = condSet.clone();
			for (Cond cond : newCs.getCondList()) {
				Cond valueCond = cs.getCond(cond.getName());
				if (valueCond == null)
					continue;
				String value = valueCond.getValue();
				if (value != null) {
					cond.setValue(value);
				} 
			}
			return newCs;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void removeAboveUnNeedCs(CostItem parentItem, CondSet readAllCs) {
		// Starts at the parent's owner, not at the parent itself, and walks up the owner chain.
		// Any condition named in an ancestor's set is removed from readAllCs. The identity check
		// skips ancestors that share the CondSet instance just handled.
		CostItem ci = (CostItem)parentItem.getOwner();
		CondSet cs = null;
		while ( ci != null) {
			if (ci.getCondSet() != cs) {
				cs = ci.getCondSet();
				if (cs == null || CollectionUtil.isEmpty(cs.getCondList())) {
					ci = (CostItem) ci.getOwner();
					continue;
				}
				for ( Cond cd : cs.getCondList()) {
					Cond cond = readAllCs.getCond(cd.getName());
					if (cond == null) continue;
					readAllCs.getCondList().remove(cond);
				}
			} 
			ci = (CostItem) ci.getOwner();
		}
	}

	/**
	 * Returns true at the first condition name present in both sets whose values differ, with null
	 * against non-null counting as different. Names found in only one set are ignored. For
	 * example, unit A=1 against A=2 gives true, and unit A=null against A=null gives false.
	 */
	protected boolean isDifferentUnitCs(UnitProject unit, CondSet allCondSet) {
		CondSet unitCs = unit.getCondSet();
		for (Cond cd : unitCs.getCondList()) {
			Cond cond = allCondSet.getCond(cd.getName());
			if (cond == null) continue;
			String uValue = cd.getValue();
			if (uValue == null) {
				if (cond.getValue() != null) {
					return true;
				} else  {
					continue;
				}
			} else {
				if (!uValue.equals(cond.getValue()))
					return true;
			}
		}
		return false;
	}
	
	protected void assignCond(CostItem costItem, CondSet allCondSet) {
		//遍历时会从集合中移除已分配的条件，所以需要克隆allCondSet
		CondSet cloneAllSet = null;
		try {
			cloneAllSet = allCondSet.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		CostItem ci = costItem;
		CondSet cs = null;
		while ( ci != null) {
			if (ci.getCondSet() != cs) {
				cs = ci.getCondSet();
				if (cs == null || CollectionUtil.isEmpty(cs.getCondList())) {
					ci = (CostItem) ci.getOwner();
					continue;
				}
				for ( Cond cd : cs.getCondList()) {
					Cond cond = cloneAllSet.getCond(cd.getName());
					if (cond == null) continue;
					String value = cond.getValue();
					cloneAllSet.getCondList().remove(cond);
					if (value == null) continue;
					cd.setValue(value); 
				}
			} 
			ci = (CostItem) ci.getOwner();
		}
	}
	
	/*
	 * 同名取价条件出现多次时，以后出现的非空值为准
	 */
	protected CondSet readCondSet(HierarchicalStreamReader reader, SpecListing specListing) {
		// Returns null when the node has no children. Otherwise the set starts as all conditions
		// the spec listing gathers.
		if (!reader.hasMoreChildren()) return null;
		CondSet cs = new CondSet( null, null);
		specListing.getAllCondSet(cs);
		Project prj = (Project)specListing.getRoot();
		CostQuota costQuota = prj.getCostQuota();
		Map<String, String> qftjMap = new HashMap<String, String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String qftjName = getGuidMapping().transToV3(reader.getAttribute("MC"));
			String qftjValue = getGuidMapping().transToV3(reader.getAttribute("NR"));		//取价名称与选项
			qftjValue = getQFTJValue(cs, qftjName, qftjValue, costQuota);
			// The first occurrence of a name is stored even when it is empty; a later one replaces
			// it only when non-empty.
			if (qftjMap.containsKey(qftjName)) {
				if (!StringUtil.isStringEmptyOrNull(qftjValue)) {
					qftjMap.put(qftjName, qftjValue);
				}
			} else {
				qftjMap.put(qftjName, qftjValue);
			}
			reader.moveUp();
		}
		// Only conditions already in the set are updated. Names read that it does not contain are
		// ignored, and null values leave a condition unchanged.
		for (Cond cond : cs.getCondList()) {
			String name = cond.getName();
			String qftjValue = qftjMap.get(name);
			if (qftjValue != null) {
				cond.setValue(qftjValue);
			}
		}
		return cs;
	}
	
	protected ISZGuidExportMapping getGuidMapping() {
		return SZGuidExportManager.getGuidExportMapping(config);
	}
	
	private String getQFTJValue(CondSet tdCs, String qftjName, String qftjValue, CostQuota costQuota) {
		// Empty input is returned as is. Otherwise the value is split on '|' and the first option
		// item, in option-list order, whose name is among the parts wins. For example, "a|b" with
		// options [b, a] gives b. No option list, or no match, gives null.
		if (StringUtil.isStringEmptyOrNull(qftjValue)) return qftjValue;
		String[] splitValues = qftjValue.split("\\|");
		Set<String> qftjValueList = CollectionUtil.createSet(splitValues);
		qftjValue = splitValues[0];
		Option option = costQuota.getCondOption(qftjName, tdCs);
		if (option == null || CollectionUtil.isEmpty(option.getOptionItemList())) return null;
		for (OptionItem opi : option.getOptionItemList()) {
			if (qftjValueList.contains(opi.getName())) {
				qftjValue = opi.getName();
				return qftjValue;
			}
		}
		return null;
	}
	
	protected <E extends CostItem & IFeeHolder>void applyCondSet(E feeHolder, CondSet readAllCs) {
		// Fee settings are changed from the condition set using the holder's own cost table
		// template and scheme name, and rates are then applied to the holder.
		FeeRateService.changeFeeSetting(feeHolder, readAllCs, null, feeHolder.getCostTabTemplate(), false, feeHolder.getCostTabSchemeName());
		FeeRateService.applyRates(feeHolder, false);
	}
}
