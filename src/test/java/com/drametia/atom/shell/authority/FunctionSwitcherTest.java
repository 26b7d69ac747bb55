/*
 * Checks which paid functions the switcher turns off for a user, judged only by the privilege
 * service's answers about free use, licence and bid membership. Disabling happens through the
 * operation's setEnabled, which a subclass records. A null service counts as a free user.
 */
package com.drametia.atom.shell.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.mole.project.ui.util.ActionOperation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FunctionSwitcherTest {

	/**
	 * The proxy answers only these method names from the three flags; any other call throws, so
	 * the test fails if the switcher asks anything else.
	 */
	private static IPrivilegeService service(final boolean freeUser, final boolean licence, final boolean bidMember) {
		return (IPrivilegeService) Proxy.newProxyInstance(IPrivilegeService.class.getClassLoader(),
				new Class<?>[] { IPrivilegeService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("isFreeUser")) {
							return freeUser;
						}
						if (name.equals("canUseStatus") || name.equals("canUse")) {
							return licence;
						}
						if (name.equals("hasG3NBidMember") || name.equals("hasMember")) {
							return bidMember;
						}
						throw new UnsupportedOperationException(name);
					}
				});
	}

	/**
	 * Records each enable state instead of changing any UI.
	 */
	private static class RecordingOperation extends ActionOperation {
		final List<Boolean> states = new ArrayList<Boolean>();

		@Override
		public void setEnabled(boolean enable) {
			states.add(enable);
		}
	}

	@Test
	void unpaidUserHasEveryPaidFunctionSwitchedOff() {
		// A free user is switched off even with licence and membership granted.
		FunctionSwitcher switcher = new FunctionSwitcher(service(true, true, true));
		RecordingOperation operation = new RecordingOperation();
		switcher.toggleFunction(operation, FunctionSwitcher.EXPORT_TB_FILE);
		assertTrue(switcher.isFreeUser());
		// A name with a leading space still counts as a free-user function.
		assertTrue(switcher.isFreeUser(" 导出XML招标清单"));
		assertEquals(1, operation.states.size());
		assertFalse(operation.states.get(0));
		assertFalse(switcher.canUseBidFuc());
		// Both forms refuse bid functions to a free user.
		assertFalse(switcher.canUseBidFuc(false));
	}

	@Test
	void refusedLicenceSwitchesNamedFunctionsOffForAPaidUser() {
		FunctionSwitcher switcher = new FunctionSwitcher(service(false, false, false));
		RecordingOperation operation = new RecordingOperation();
		switcher.toggleFunction(operation, FunctionSwitcher.EXPORT_ZB_FILE);
		assertFalse(switcher.isFreeUser());
		// A paid user whose licence is refused is treated as free for this named function.
		assertTrue(switcher.isFreeUser(FunctionSwitcher.IMPORT_ZB_FILE));
		assertFalse(operation.states.get(0));
		assertFalse(switcher.canUseBidFuc());
	}

	@Test
	void withoutLauncherAnswerTheUserCountsAsFree() {
		// With no service, the user counts as free and bid functions stay off.
		FunctionSwitcher switcher = new FunctionSwitcher(null);
		assertTrue(switcher.isFreeUser());
		assertTrue(switcher.isFreeUser(FunctionSwitcher.EXPORT_RECORD_FEATURE));
		assertFalse(switcher.canUseBidFuc());
	}
}
