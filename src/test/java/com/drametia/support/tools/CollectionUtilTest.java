/*
 * Checks isValidIndex on a two-entry Tuples and compareStringArray as a version check, where the
 * first array must be newer in its leading parts.
 */
package com.drametia.support.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.tuple.Tuples;

import java.io.File;

import org.junit.jupiter.api.Test;

class CollectionUtilTest {

	@Test
	void anIndexIsValidOnlyInsideTheTuples() {
		Tuples<String, File> items = Tuples.create();
		items.add("a", new File("a"));
		items.add("b", new File("b"));
		assertTrue(CollectionUtil.isValidIndex(items, 0));
		assertTrue(CollectionUtil.isValidIndex(items, 1));
		assertFalse(CollectionUtil.isValidIndex(items, 2));
		assertFalse(CollectionUtil.isValidIndex(items, -1));
	}

	@Test
	void aVersionPassesOnlyWhenTheCurrentOneIsNewer() {
		// Parts compare as numbers: 10 beats 9, though "10" sorts before "9" as text.
		assertTrue(CollectionUtil.compareStringArray(new String[] { "1", "10" }, new String[] { "1", "9" }, 2));
		// The two counted parts are equal, and equal is not newer; the third part lies past the
		// count of 2.
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "1", "2", "3" }, 2));
		// The first part already decides the result, since 1 is below 2.
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "2", "0" }, 2));
	}
}
