package com.drametia.support.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.tuple.Tuples;

import java.io.File;

import org.junit.jupiter.api.Test;

class CollectionUtilTest {

	@Test
	void invalidIndexIsTrueOnlyForAnIndexInsideTheTuples() {
		Tuples<String, File> items = Tuples.create();
		items.add("a", new File("a"));
		items.add("b", new File("b"));
		assertTrue(CollectionUtil.invalidIndex(items, 0));
		assertTrue(CollectionUtil.invalidIndex(items, 1));
		assertFalse(CollectionUtil.invalidIndex(items, 2));
		assertFalse(CollectionUtil.invalidIndex(items, -1));
	}

	@Test
	void aVersionPassesOnlyWhenTheCurrentOneIsNewer() {
		assertTrue(CollectionUtil.compareStringArray(new String[] { "1", "10" }, new String[] { "1", "9" }, 2));
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "1", "2", "3" }, 2));
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "2", "0" }, 2));
	}
}
