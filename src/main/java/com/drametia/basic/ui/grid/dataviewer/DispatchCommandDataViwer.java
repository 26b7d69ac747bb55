/*
 * Reads a value by calling a public no-argument method named like the field, and only then uses
 * EasyDataViewer's property paths; writing is left to EasyDataViewer.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.lang.reflect.Method;

/**
 * Data viewer that first dispatches a field name to a public no-argument method of that name on the row
 * object (a "command" such as getDispCode or calcTotal), then falls back to property paths.
 */
public class DispatchCommandDataViwer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Dotted names skip the method lookup and go straight to the property path.
		if (obj != null && fieldName != null && fieldName.indexOf('.') < 0) {
			try {
				Method method = obj.getClass().getMethod(fieldName);
				if (method.getReturnType() != void.class) {
					return method.invoke(obj);
				}
			} catch (NoSuchMethodException e) {
				// no command of that name: read it as a property
			} catch (Exception e) {
				// A method that exists but fails when called gives null without trying the
				// property path.
				return null;
			}
		}
		return super.getFieldValue(obj, fieldName);
	}
}
