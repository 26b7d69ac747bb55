/*
 * A static registry guarded by the class lock. init scans a package and registers each qualifying
 * class, register can also be called directly, and SMServer looks services up by name with the
 * default as fallback.
 */
package com.drametia.support.sharememeory.service;

import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.ISMCallback;
import com.drametia.support.sharememeory.annotation.SMService;
import com.drametia.support.tools.ClassUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The services of the channel: the @SMService callbacks found in a package, by name. */
public class SMServiceFactory {

	private static final Map<String, ISMCallback> SERVICES = new LinkedHashMap<String, ISMCallback>();

	private static ISMCallback defaultService;

	public static synchronized void init(ClassLoader loader, String packageName) {
		List<Class<?>> classes = ClassUtil.getClasses(loader, packageName, true);
		for (Class<?> cls : classes) {
			SMService annotation = cls.getAnnotation(SMService.class);
			// Interfaces count as abstract and are skipped too. A class also needs a no-argument
			// constructor it can reach, or creation fails and is logged.
			if (annotation == null || !ISMCallback.class.isAssignableFrom(cls)
					|| Modifier.isAbstract(cls.getModifiers())) {
				continue;
			}
			try {
				register(annotation.name(), (ISMCallback) cls.getDeclaredConstructor().newInstance(),
						annotation.isDefault());
			} catch (ReflectiveOperationException e) {
				HyLogUtil.logError("service " + cls.getName() + " not created: " + e);
			}
		}
	}

	public static synchronized void register(String name, ISMCallback service, boolean isDefault) {
		SERVICES.put(name, service);
		// The first service registered becomes default until one marked isDefault arrives, and the
		// last marked one wins. A duplicate name replaces the map entry but keeps its original
		// position.
		if (isDefault || defaultService == null) {
			defaultService = service;
		}
	}

	public static synchronized ISMCallback getService(String name) {
		return SERVICES.get(name);
	}

	public static synchronized ISMCallback getDefaultService() {
		return defaultService;
	}

	public static synchronized List<ISMCallback> getServices() {
		return new ArrayList<ISMCallback>(SERVICES.values());
	}
}
