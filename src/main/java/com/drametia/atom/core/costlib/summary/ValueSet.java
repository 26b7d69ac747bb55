/*
 * Keeps named doubles in insertion order and combines them: add accumulates into a name, multiple
 * scales every value in place, and addTo adds this set's values, times a factor, into another set.
 * assign and clone copy the entries, and since Double is immutable the copies share no mutable
 * values.
 */
package com.drametia.atom.core.costlib.summary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.script.FuncMath;

/** Named results of a calculation (code to value), summed up the project tree. */
public class ValueSet implements IValueSet, Cloneable {

	private Map<String, Double> values = new LinkedHashMap<String, Double>();

	public Map<String, Double> getValues() {
		if (values == null) {
			values = new LinkedHashMap<String, Double>();
		}
		return values;
	}

	public Double getValue(String name) {
		if (name == null) {
			return null;
		}
		return getValues().get(name);
	}

	public void setValue(String name, double value) {
		getValues().put(name, Double.valueOf(value));
	}

	/**
	 * A null value removes the name rather than storing null.
	 */
	public void setValue(String name, Double value) {
		if (value == null) {
			getValues().remove(name);
		} else {
			getValues().put(name, value);
		}
	}

	/**
	 * An absent name starts at the given value: adding 2 to a missing x stores 2, and adding 3
	 * more stores 5.
	 */
	public void add(String name, double value) {
		Double old = getValues().get(name);
		getValues().put(name, Double.valueOf(old == null ? value : old.doubleValue() + value));
	}

	public void add(String name, Double value) {
		if (value == null) {
			return;
		}
		add(name, value.doubleValue());
	}

	public void delete(String name) {
		getValues().remove(name);
	}

	public void clear() {
		getValues().clear();
	}

	public int count() {
		return getValues().size();
	}

	/**
	 * This is the map's live key view, so removing a name from it removes the entry.
	 */
	public Set<String> getFlags() {
		return getValues().keySet();
	}

	public void multiple(double coef) {
		for (Map.Entry<String, Double> entry : getValues().entrySet()) {
			entry.setValue(Double.valueOf(entry.getValue().doubleValue() * coef));
		}
	}

	public void addTo(ValueSet target) {
		addTo(1, target);
	}

	public void addTo(ValueSet target, int dec) {
		addTo(1, target, dec);
	}

	/**
	 * Iterates a copy of the keys, so target may be this set itself; names found only in target
	 * keep their values.
	 */
	public void addTo(double coef, ValueSet target) {
		if (target == null) {
			return;
		}
		List<String> names = new ArrayList<String>(getValues().keySet());
		for (String name : names) {
			target.add(name, getValues().get(name).doubleValue() * coef);
		}
	}

	/**
	 * Rounding applies to the target's new total, not to the added value: a target a=1.004 plus
	 * a=0.003 at two decimals is 1.007 and is stored as 1.01.
	 */
	public void addTo(double coef, ValueSet target, int dec) {
		if (target == null) {
			return;
		}
		List<String> names = new ArrayList<String>(getValues().keySet());
		for (String name : names) {
			target.add(name, getValues().get(name).doubleValue() * coef);
			target.setValue(name, FuncMath.roundFloatTo(target.getValue(name).doubleValue(), dec));
		}
	}

	public void assign(ValueSet src) {
		getValues().clear();
		if (src != null) {
			getValues().putAll(src.getValues());
		}
	}

	@Override
	public Object clone() {
		ValueSet result = new ValueSet();
		result.getValues().putAll(getValues());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> entry : getValues().entrySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
