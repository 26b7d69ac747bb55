/*
 * Builds a tree of audit values for cost items, where each node holds a cost item, a display name
 * and a keyed set of numbers. Children are attached with add or addAll. summary clears this node's
 * values and then adds in each child's current values, so nested totals come out right only when
 * children are summarised before their parents. Every sum is rounded to MAX_DEC decimals.
 */
package com.drametia.mole.auditmodel;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class AuditAnalysisModel extends BaseItem
{
	/**
	 * Decimal places kept when values are summed, here and in summary.
	 */
	private static int MAX_DEC=7;

	private CostItem analysisItem;
	//审查项目名称
	private String name;

	private ValueSet valueSet;

	public AuditAnalysisModel(CostItem analyiseItem,String name) {
		analysisItem = analyiseItem;
		this.name = name;
		valueSet = new ValueSet();
	}

	public CostItem getAnalysisItem() {
		return analysisItem;
	}

	public void setValue(String valueKey, double value) {
		this.valueSet.setValue(valueKey, value);
	}

	/**
	 * A key that has no value yet is stored as given. Otherwise the old and new values are summed
	 * and rounded, so 0.1 plus 0.2 is stored as 0.3 rounded to seven places.
	 */
	public void addValue(String valueKey, double value) {
		Double oldValue = this.valueSet.getValue(valueKey);
		if( oldValue==null ) {
			setValue(valueKey, value);
		} else {
			setValue(valueKey, FuncMath.roundFloatTo(oldValue+value,MAX_DEC));
		}
	}

	public Double getValueByName(String name) {
		return this.valueSet.getValue(name);
	}

	public ValueSet getValueSet() {
		return valueSet;
	}

	public String getName() {
		return name;
	}

	public void add(BaseItem subItem) {
		if(subItem==null ) {
			return;
		}
		if(items==null ) {
			items=new ArrayList<BaseItem>();
		}
		items.add(subItem);
	}
	public void addAll(List<AuditAnalysisModel> subItems) {
		if(CollectionUtil.isEmpty(subItems)) {
			return;
		}
		if(items==null ) {
			items=new ArrayList<BaseItem>();
		}
		items.addAll(subItems);
	}

	/**
	 * The direction is outward: this node's values are added into decModel's set, and this node is
	 * left unchanged.
	 */
	public void addValueSetTo(AuditAnalysisModel decModel) {
		valueSet.addTo(decModel.valueSet, MAX_DEC);
	}

	//分部分项汇总
	public void summary() {
		valueSet.clear();
		List<BaseItem> children = getChildren();
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		for (BaseItem baseItem : children) {
			// Every child must be an AuditAnalysisModel, or this cast throws ClassCastException.
			AuditAnalysisModel child = (AuditAnalysisModel)baseItem;
			child.valueSet.addTo(valueSet, MAX_DEC);
		}
	}

}
