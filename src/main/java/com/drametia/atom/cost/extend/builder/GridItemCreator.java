/*
 * Holds the class of item a grid placeholder row creates when edited, fixed at construction.
 */
package com.drametia.atom.cost.extend.builder;

/** Placeholder row of a grid that creates a new item of a given type when the user edits it. */
public class GridItemCreator {

	private Class<?> createType;

	public GridItemCreator(Class<?> createType) {
		this.createType = createType;
	}

	public Class<?> getCreateType() {
		return createType;
	}
}
