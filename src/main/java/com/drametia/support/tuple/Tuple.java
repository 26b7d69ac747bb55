/*
 * Mutable pair without its own equals or hashCode, so two tuples are equal only when they are the
 * same object; toString prints "(left, right)".
 */
package com.drametia.support.tuple;

/** A pair of values, left and right, both changeable. */
public class Tuple<K, V> {

	private K left;

	private V right;

	public Tuple() {
	}

	public Tuple(K left, V right) {
		this.left = left;
		this.right = right;
	}

	public static <K, V> Tuple<K, V> of(K left, V right) {
		return new Tuple<K, V>(left, right);
	}

	public K left() {
		return left;
	}

	public V right() {
		return right;
	}

	public void setLeft(K left) {
		this.left = left;
	}

	public void setRight(V right) {
		this.right = right;
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
