/*
 * Single callback contract through which a chosen element is delivered.
 */
package com.drametia.basic.ui.util;

/** A dialog or composite that takes an element chosen elsewhere (inserted at its cursor). */
public interface IDialog {

	void insertSelection(Object element);
}
