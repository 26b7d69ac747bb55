/*
 * Base for the reflective invocation handlers, giving them a fallback return value when no call
 * can be made and unwrapping business exceptions thrown by the target.
 */
package com.drametia.mole.query.h2.proxy;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class AbstractServiceProxy {
	/**
	 * Zero or false for each primitive type, needed because a proxy returning null for a primitive
	 * return type throws NullPointerException.
	 */
	private Map<Class<?>, Object> defValues=CollectionUtil.createMap();

	
	{
		defValues.put(Integer.TYPE, 0);
		defValues.put(Short.TYPE, (short)0);
		defValues.put(Byte.TYPE, (byte)0);
		defValues.put(Float.TYPE, (float)0.0);
		defValues.put(Double.TYPE, 0.0);
		defValues.put(Long.TYPE, (long)0);
		defValues.put(Boolean.TYPE, false);
		defValues.put(Character.TYPE, '\0');
	}

	/**
	 * Only RemoteBusinessException is rethrown unwrapped, and anything else leaves as the original
	 * InvocationTargetException.
	 */
	protected void rethrowException(InvocationTargetException e) throws Throwable, InvocationTargetException {
		Throwable remote=e.getTargetException();
		
		if(remote instanceof RemoteBusinessException){
			throw remote;
		}else{
			throw e;	
		}
	}

	protected Object getDefaultValue(Method method) {
		
		Class<?> returnClass=method.getReturnType();
		
		// Reference types get null, and void, which counts as primitive but has no entry, also
		// gets null.
		if(!returnClass.isPrimitive())return null;

		return defValues.get(returnClass);		
	}

}
