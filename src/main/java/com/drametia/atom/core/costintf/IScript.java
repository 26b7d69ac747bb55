/*
 * Name-based lookup of values and child objects; getVariables fills the given map with every named
 * value.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.core.variable.VariableMap;

/** Environment an expression is evaluated in: named values and named sub-objects. */
public interface IScript {

	public Double getValueByName(String name);

	public IScript getObjectByName(String name);

	public void getVariables(VariableMap varMap);
}
