package com.drametia.support.tuple;

public class Tuples<K, V> {
}
