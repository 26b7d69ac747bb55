// Stands in for db4o's com.db4o.reflect.jdk.JdkReflector (db4o is served by no registry).
package com.db4o.reflect.jdk;

/** Tells the object store which class loader finds the stored classes. */
public class JdkReflector {

	private final ClassLoader classLoader;

	public JdkReflector(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
