package com.drametia.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
	void tuplesKeepOrderSlotsAndFindTheFirstLeft() {
		Tuples<String, Integer> tuples = Tuples.create();
		tuples.add("x", 1);
		Tuple<String, Integer> second = tuples.add("y", 2);
		tuples.add("y", 3);
		assertSame(second, tuples.findFirstByLeft("y"));
		assertNull(tuples.findFirstByLeft("z"));
		second.setLeft(null);
		assertEquals(Arrays.asList("x", null, "y"), tuples.lefts());
		assertEquals(2, tuples.lefts().indexOf("y"));
	}

	@Test
	void listsAreNewAndChangeable() {
		List<String> list = CollectionUtil.asList(new String[] { "-os", "linux" });
		list.remove(0);
		assertEquals(Arrays.asList("linux"), list);
		assertTrue(CollectionUtil.isEmpty((List<String>) null));
		assertTrue(CollectionUtil.isEmpty(new Object[0]));
		assertEquals(Arrays.asList(0d, 0d), CollectionUtil.createList(0d, 0d));
	}

	@Test
	void aVersionPassesOnlyWhenTheCurrentOneIsNewer() {
		assertTrue(CollectionUtil.compareStringArray(new String[] { "1", "10" }, new String[] { "1", "9" }, 2));
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "1", "2", "3" }, 2));
		assertFalse(CollectionUtil.compareStringArray(new String[] { "1", "2" }, new String[] { "2", "0" }, 2));
	}
}
