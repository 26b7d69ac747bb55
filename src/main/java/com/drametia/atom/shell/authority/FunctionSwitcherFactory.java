/*
 * Holds one shared switcher whose getService asks ServiceFactory on every call, so the service is
 * looked up for each check instead of being fixed when the class loads.
 */
package com.drametia.atom.shell.authority;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;

/** Gives the function switcher that answers from the registered privilege service. */
public class FunctionSwitcherFactory {

	private static FunctionSwitcher switcher = new FunctionSwitcher(null) {
		@Override
		protected IPrivilegeService getService() {
			return ServiceFactory.createService(IPrivilegeService.class);
		}
	};

	public static FunctionSwitcher getFuncSwitch() {
		return switcher;
	}
}
