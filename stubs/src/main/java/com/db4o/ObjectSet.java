package com.db4o;

public class ObjectSet<T> {
}
