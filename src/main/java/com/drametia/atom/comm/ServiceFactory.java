/*
 * The registry maps each service interface to an implementation object and a priority, and the
 * class monitor guards both maps. createService looks in the registry first and only then asks the
 * installed strategy; it logs when neither yields an object. addSMServices copies the
 * shared-memory services into the same registry, keyed by their own classes.
 */
package com.drametia.atom.comm;

import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.ISMCallback;
import com.drametia.support.sharememeory.service.SMServiceFactory;

import java.util.HashMap;
import java.util.Map;

/** Where the program gets its services: implementations registered per interface (a later registration of at least the same priority replaces the earlier), then the service strategy. */
public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

	private static final Map<Class<?>, Integer> PRIORITIES = new HashMap<Class<?>, Integer>();

	private static IServiceStrategy serviceStrategy;

	public static <T> void registerService(Class<T> serviceClass, T service) {
		registerService(serviceClass, service, 0);
	}

	public static synchronized <T> void registerService(Class<T> serviceClass, T service, int priority) {
		Integer current = PRIORITIES.get(serviceClass);
		// Only a strictly higher existing priority blocks the put. An equal one is replaced, so
		// registering at 0 and then again at 0 keeps the second.
		if (current != null && current.intValue() > priority) {
			return;
		}
		SERVICES.put(serviceClass, service);
		PRIORITIES.put(serviceClass, Integer.valueOf(priority));
	}

	public static synchronized void setServiceStrategy(IServiceStrategy strategy) {
		serviceStrategy = strategy;
	}

	@SuppressWarnings("unchecked")
	public static <T> T createService(Class<T> serviceClass) {
		IServiceStrategy strategy;
		// The registry and strategy reads share the lock, but the strategy call below runs outside
		// it. A strategy's result is never stored, so every miss asks the strategy again.
		synchronized (ServiceFactory.class) {
			Object service = SERVICES.get(serviceClass);
			if (service != null) {
				return (T) service;
			}
			strategy = serviceStrategy;
		}
		Object service = strategy == null ? null : strategy.createService(serviceClass);
		// A null result is still returned to the caller after logging, so callers must handle null
		// themselves.
		if (service == null) {
			HyLogUtil.logError("no service for " + serviceClass.getName());
		}
		return (T) service;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static synchronized void addSMServices() {
		for (ISMCallback service : SMServiceFactory.getServices()) {
			Class cls = service.getClass();
			// Entries are keyed by the implementation class, not by an interface, and an entry
			// already held for that class is never replaced.
			if (!SERVICES.containsKey(cls)) {
				registerService(cls, service, 0);
			}
		}
	}
}
