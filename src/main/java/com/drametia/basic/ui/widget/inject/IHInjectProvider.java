package com.drametia.basic.ui.widget.inject;

import java.lang.reflect.Field;

/** Supplies the value of a control's field from the application (active view, project, services). */
public interface IHInjectProvider {

	/** The value for the field, or null when this provider has none. */
	Object getValue(Field field);
}
