package com.drametia.support.tuple;

public class Tuple<K, V> {
}
