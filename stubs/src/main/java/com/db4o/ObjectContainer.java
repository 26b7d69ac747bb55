package com.db4o;

public class ObjectContainer {
}
