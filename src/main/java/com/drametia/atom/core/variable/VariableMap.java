/*
 * Maps variable names to values in the order they were added.
 */
package com.drametia.atom.core.variable;

import java.util.LinkedHashMap;

/** Names and values of the variables an expression environment offers. */
public class VariableMap extends LinkedHashMap<String, Double> {

	private static final long serialVersionUID = 1L;
}
