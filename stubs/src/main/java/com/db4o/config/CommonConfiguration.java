// Stands in for db4o's com.db4o.config.CommonConfiguration (db4o is served by no registry).
package com.db4o.config;

import java.util.ArrayList;
import java.util.List;

import com.db4o.reflect.jdk.JdkReflector;

/** Settings shared by all stores: the reflectors whose class loaders find the stored classes. */
public class CommonConfiguration {

	private final List<JdkReflector> reflectors = new ArrayList<JdkReflector>();

	public void reflectWith(JdkReflector reflector) {
		if (reflector != null) {
			reflectors.add(reflector);
		}
	}

	public List<JdkReflector> getReflectors() {
		return reflectors;
	}
}
