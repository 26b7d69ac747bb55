/*
 * ServiceFactory asks this only when nothing is registered for the interface; returning null means
 * there is none.
 */
package com.drametia.atom.comm;

/** Supplies implementations of service interfaces that were not registered one by one. */
public interface IServiceStrategy {

	Object createService(Class<?> serviceClass);
}
