package com.db4o.reflect.jdk;

public class JdkReflector {
}
