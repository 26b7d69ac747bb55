/*
 * Forms the calculation tree of cost items. calc runs beforeCalc, the children's calc, summary and
 * afterCalc in that order, then marks the item calculated. summary rebuilds the result values from
 * the children and sets the total to the sum of their totals. Conditions and project parameters
 * are looked up through the owner chain. calcNotify recalculates one item and, on an upward
 * message, refreshes each ancestor without recalculating the ancestors' other children.
 */
package com.drametia.atom.core.costlib.costitem;

import java.util.List;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.variable.VariableMap;

/** A tree node that carries a total, result values, conditions and audit data, and is calculated from its children. */
public class CostItem extends BaseItem {

	private double total;
	private ValueSet resultValueSet = new ValueSet();
	private CondSet condSet;
	private IAudit audit;
	private boolean calced;
	private boolean selected;
	private boolean ZD;

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public void setTotal(Double total) {
		this.total = total == null ? 0 : total.doubleValue();
	}

	public ValueSet getResultValueSet() {
		if (resultValueSet == null) {
			resultValueSet = new ValueSet();
		}
		return resultValueSet;
	}

	/**
	 * An item without its own condition set uses the nearest ancestor's, and gets null when no
	 * ancestor has one.
	 */
	public CondSet getCondSet() {
		if (condSet != null) {
			return condSet;
		}
		IBaseItem owner = getOwner();
		return owner instanceof CostItem ? ((CostItem) owner).getCondSet() : null;
	}

	/**
	 * Own conditions are added before the owner's, and names already in result are skipped, so the
	 * nearest item wins. Example: a child with Grade=A under a parent with Grade=B and Type=X
	 * gives Grade=A and Type=X.
	 */
	public void getAllCondSet(CondSet result) {
		if (condSet != null) {
			for (Cond cond : condSet.getCondList()) {
				if (result.indexOfName(cond.getName()) < 0) {
					result.addCond(cond.getName(), cond.getValue(), cond.getDefValue());
				}
			}
		}
		IBaseItem owner = getOwner();
		if (owner instanceof CostItem) {
			((CostItem) owner).getAllCondSet(result);
		}
	}

	public void setCondSet(CondSet condSet) {
		this.condSet = condSet;
	}

	public IAudit getAudit() {
		return audit;
	}

	public void setAudit(IAudit audit) {
		this.audit = audit;
	}

	public boolean hasAudit() {
		return audit != null;
	}

	public boolean isCalced() {
		return calced;
	}

	public void setCalced(boolean calced) {
		this.calced = calced;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isZDItem() {
		return ZD;
	}

	public void setZD(boolean zD) {
		ZD = zD;
	}

	public String getDispCode() {
		return getCode();
	}

	public String getDispName() {
		return getName();
	}

	/**
	 * Joins ids from the root down with dots; for example, ids 3, 7 and 12 give 3.7.12.
	 */
	public String getIDPath() {
		IBaseItem owner = getOwner();
		if (owner instanceof CostItem) {
			return ((CostItem) owner).getIDPath() + "." + getId();
		}
		return String.valueOf(getId());
	}

	/**
	 * Result values are checked first, so a result named total hides the field. The name total
	 * itself is matched ignoring case.
	 */
	@Override
	public Double getValueByName(String name) {
		Double value = getResultValueSet().getValue(name);
		if (value != null) {
			return value;
		}
		if ("total".equalsIgnoreCase(name)) {
			return Double.valueOf(total);
		}
		return super.getValueByName(name);
	}

	@Override
	public void getVariables(VariableMap varMap) {
		super.getVariables(varMap);
		varMap.putAll(getResultValueSet().getValues());
	}

	/**
	 * Asks the root item. In this class, the root's own answer is null.
	 */
	public IProjectParam getProjectParam() {
		IBaseItem root = getRoot();
		if (root != this && root instanceof CostItem) {
			return ((CostItem) root).getProjectParam();
		}
		return null;
	}

	public void calc(IProjectParam projParam) {
		beforeCalc(projParam);
		calcChildren(projParam);
		summary(projParam);
		afterCalc(projParam);
		calced = true;
	}

	/**
	 * Skips calcChildren, so the summary reuses the children's current totals and result values.
	 */
	public void reCalcSelf(IProjectParam projParam) {
		beforeCalc(projParam);
		summary(projParam);
		afterCalc(projParam);
		calced = true;
	}

	protected int beforeCalc(IProjectParam projParam) {
		return 0;
	}

	protected void calcChildren(IProjectParam projParam) {
		if (items == null) {
			return;
		}
		for (BaseItem item : items) {
			if (item instanceof CostItem) {
				((CostItem) item).calc(projParam);
			}
		}
	}

	/**
	 * With no children this returns before clearing, so a leaf keeps whatever total and result
	 * values were set on it.
	 */
	protected void summary(IProjectParam projParam) {
		if (items == null || items.isEmpty()) {
			return;
		}
		ValueSet vs = getResultValueSet();
		vs.clear();
		double sum = 0;
		for (BaseItem item : items) {
			if (item instanceof CostItem) {
				CostItem child = (CostItem) item;
				child.addToSummary(vs, projParam);
				sum += child.getTotal();
			}
		}
		total = sum;
	}

	protected int afterCalc(IProjectParam projParam) {
		return 0;
	}

	public void addToSummary(ValueSet valueSet, IProjectParam projParam) {
		getResultValueSet().addTo(valueSet);
	}

	/**
	 * calc runs in full for this item only. For UPMSG_TYPE, each ancestor then re-sums in order
	 * from the nearest upward, so each level sees its updated child.
	 */
	public void calcNotify(CostItem sender, IMessage.MsgType type) {
		IProjectParam projParam = getProjectParam();
		calc(projParam);
		if (type != IMessage.MsgType.UPMSG_TYPE) {
			return;
		}
		IBaseItem owner = getOwner();
		while (owner instanceof CostItem) {
			((CostItem) owner).reCalcSelf(projParam);
			owner = owner.getOwner();
		}
	}

	/**
	 * Collects the items not yet calculated in pre-order: each item comes before its descendants.
	 */
	public void addUnCalcItem(List<CostItem> result) {
		if (!calced) {
			result.add(this);
		}
		if (items == null) {
			return;
		}
		for (BaseItem item : items) {
			if (item instanceof CostItem) {
				((CostItem) item).addUnCalcItem(result);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		CostItem result = (CostItem) super.clone();
		// The result values are cloned so that the copy's summaries don't change this item's
		// values.
		result.resultValueSet = (ValueSet) getResultValueSet().clone();
		return result;
	}
}
