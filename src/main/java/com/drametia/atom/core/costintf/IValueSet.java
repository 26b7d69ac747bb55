/*
 * Named numbers that can be read, set, accumulated per name and added into another ValueSet.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.core.costlib.summary.ValueSet;

/** A set of named numeric results. */
public interface IValueSet {

	public Double getValue(String name);

	public void setValue(String name, double value);

	public void add(String name, Double value);

	public void addTo(ValueSet target);
}
