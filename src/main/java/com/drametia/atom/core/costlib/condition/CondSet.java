/*
 * Conditions keep their insertion order, and name lookup is a linear scan with exact matching; the
 * first match wins if a name repeats. add and insert set each condition's back link. clone builds
 * a separate list of cloned conditions owned by the new set.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/** A named, coded list of conditions (e.g. 单位工程类别 = 建筑工程) that rules are matched against. */
public class CondSet implements Cloneable {

	private String code;
	private String name;
	private List<Cond> condList = new ArrayList<Cond>();

	public CondSet() {
	}

	public CondSet(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Cond> getCondList() {
		// Recreated when null, so size and lookups work even if the field was set to null.
		if (condList == null) {
			condList = new ArrayList<Cond>();
		}
		return condList;
	}

	public int size() {
		return getCondList().size();
	}

	public int indexOfName(String name) {
		List<Cond> list = getCondList();
		for (int i = 0; i < list.size(); i++) {
			// Null names never match, so indexOfName(null) is -1.
			if (list.get(i).getName() != null && list.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public Cond getCond(int index) {
		List<Cond> list = getCondList();
		if (index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	public Cond getCond(String name) {
		return getCond(indexOfName(name));
	}

	public String getCondValue(String name) {
		Cond cond = getCond(name);
		return cond == null ? null : cond.getValue();
	}

	public void setCondValue(String name, String value) {
		Cond cond = getCond(name);
		if (cond == null) {
			// An unknown name is added with the value as its default too, so setCondValue("a",
			// "1") on an empty set gives value 1 and default 1.
			addCond(name, value, value);
		} else {
			cond.setValue(value);
		}
	}

	public void add(Cond cond) {
		if (cond == null) {
			return;
		}
		getCondList().add(cond);
		cond.setCondOwner(this);
	}

	public void insert(int index, Cond cond) {
		if (cond == null) {
			return;
		}
		List<Cond> list = getCondList();
		// An out-of-range index appends.
		if (index < 0 || index > list.size()) {
			index = list.size();
		}
		list.add(index, cond);
		cond.setCondOwner(this);
	}

	public Cond addCond(String name, String value, String defValue) {
		// An existing condition is updated in place and keeps its position, so adding by a known
		// name creates no duplicate.
		Cond cond = getCond(name);
		if (cond == null) {
			cond = new Cond(name, value, defValue);
			add(cond);
		} else {
			cond.setValue(value);
			cond.setDefValue(defValue);
		}
		return cond;
	}

	public boolean deleteCond(String name) {
		int index = indexOfName(name);
		if (index < 0) {
			return false;
		}
		// Only the first condition with that name is removed.
		getCondList().remove(index);
		return true;
	}

	public void clear() {
		getCondList().clear();
	}

	@Override
	public CondSet clone() throws CloneNotSupportedException {
		CondSet result = (CondSet) super.clone();
		// A fresh list is needed because super.clone shares the original list. add then points
		// each cloned condition at the copy.
		result.condList = new ArrayList<Cond>();
		for (Cond cond : getCondList()) {
			result.add(cond.clone());
		}
		return result;
	}
}
