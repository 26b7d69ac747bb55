/*
 * Supplies a JFace structured viewer with its rows, taken from a List or an array input.
 */
package com.drametia.mole.project.provider;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** 计价项内容提供器: the rows of the list viewer are the cost items of its input list. */
public class CalcItemContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// A List is copied into a new array, and an array is handed back as is. null or any other
		// input shows no rows.
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return new Object[0];
	}

	/**
	 * The provider holds no state, so there is nothing to release and nothing to do when the input
	 * changes.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
