/*
 * Keeps pairs in insertion order in a list, allowing duplicate and null lefts. Lookups by left
 * scan the list and return the first match.
 */
package com.drametia.support.tuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** An ordered list of pairs; the same left may occur more than once. */
public class Tuples<K, V> implements Iterable<Tuple<K, V>> {

	private List<Tuple<K, V>> tuples = new ArrayList<Tuple<K, V>>();

	public static <K, V> Tuples<K, V> create() {
		return new Tuples<K, V>();
	}

	/**
	 * Pairs follow the map's iteration order; a null map gives an empty instance.
	 */
	public static <K, V> Tuples<K, V> transform(Map<K, V> map) {
		Tuples<K, V> result = new Tuples<K, V>();
		if (map == null) {
			return result;
		}
		for (Map.Entry<K, V> entry : map.entrySet()) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Returns the stored tuple, so a later setRight on it shows up in this list.
	 */
	public Tuple<K, V> add(K left, V right) {
		Tuple<K, V> tuple = new Tuple<K, V>(left, right);
		tuples.add(tuple);
		return tuple;
	}

	public void addTuple(Tuple<K, V> tuple) {
		tuples.add(tuple);
	}

	public Tuple<K, V> addTuple(K left, V right) {
		return add(left, right);
	}

	public Tuple<K, V> get(int index) {
		return tuples.get(index);
	}

	/**
	 * Matches a null left by identity and other lefts with equals; returns null when nothing
	 * matches.
	 */
	public Tuple<K, V> findFirstByLeft(K left) {
		for (Tuple<K, V> tuple : tuples) {
			K cur = tuple.left();
			if (cur == left || (cur != null && cur.equals(left))) {
				return tuple;
			}
		}
		return null;
	}

	public List<K> lefts() {
		List<K> result = new ArrayList<K>(tuples.size());
		for (Tuple<K, V> tuple : tuples) {
			result.add(tuple.left());
		}
		return result;
	}

	/**
	 * Returns the live internal list, so changes made to it change this instance.
	 */
	public List<Tuple<K, V>> getTuples() {
		return tuples;
	}

	public int size() {
		return tuples.size();
	}

	public boolean isEmpty() {
		return tuples.isEmpty();
	}

	public void clear() {
		tuples.clear();
	}

	@Override
	public Iterator<Tuple<K, V>> iterator() {
		return tuples.iterator();
	}
}
