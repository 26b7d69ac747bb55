/*
 * Fills interface-typed fields with a service that ServiceFactory creates for that interface;
 * fields of any class type get null.
 */
package com.drametia.mole.molemanager.frame.inject;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.basic.ui.widget.inject.IHInjectProvider;

import java.lang.reflect.Field;

public class ServiceFactoryInjectProvider implements IHInjectProvider {

	@Override
	public Object getValue(Field filed) {
		boolean isInterface = filed.getType().isInterface();
		if (!isInterface) {
			return null;
		}
		return ServiceFactory.createService(filed.getType());
	}
}
