/*
 * Checks AccessControlHandler's open and save decisions on projects built in memory, with the
 * privilege service replaced by a dynamic proxy so the local serial number is always MY_SN. The
 * proxy is registered once before all cases and unregistered after them, so every case shares that
 * one answer. The cases expect a project whose setting person's id equals MY_SN to count as the
 * caller's own. They expect an AUTHORIZED project to admit the caller only when MY_SN is among the
 * authorized values.
 */
package com.drametia.mole.project.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Who may open and save a project somebody else protected (no case here opens a dialog). */
class AccessControlHandlerTest {

	private static final String MY_SN = "SN-ME";

	@BeforeAll
	static void registerLauncherAnswers() {
		// The handler answers getSerialNumber with MY_SN, every boolean method with false and all
		// other methods with null; a proxy returning null for any other primitive return type
		// would throw, so the handler only covers calls with object or boolean results.
		IPrivilegeService service = (IPrivilegeService) Proxy.newProxyInstance(IPrivilegeService.class.getClassLoader(),
				new Class<?>[] { IPrivilegeService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getSerialNumber".equals(method.getName())) {
							return MY_SN;
						}
						if (method.getReturnType() == boolean.class) {
							return Boolean.FALSE;
						}
						return null;
					}
				});
		ServiceFactory.registerService(IPrivilegeService.class, service);
	}

	@AfterAll
	static void dropLauncherAnswers() {
		// Putting null back under the interface stops later test classes from receiving the
		// proxy's fixed serial number.
		ServiceFactory.registerService(IPrivilegeService.class, null);
	}

	/**
	 * The owner serial number goes into the setting person's id, and each authorized serial number
	 * becomes a tuple value under the same label; with no authorized arguments the access control
	 * gets an empty tuple list.
	 */
	private static Project protectedProject(String ownerSn, AccessControl.AccessControlType type, String... authorized) {
		Project project = new Project();
		SettingPerson person = new SettingPerson();
		person.setId(ownerSn);
		person.setName("设置人");
		project.setPerson(person);
		AccessControl control = new AccessControl();
		control.setType(type);
		Tuples<String, String> persons = Tuples.create();
		for (String sn : authorized) {
			persons.add("授权人", sn);
		}
		control.setAuthorizedPersons(persons);
		project.setAccessControl(control);
		return project;
	}

	@Test
	void unprotectedOrOwnProjectsAreOpenAndSavable() {
		// A bare Project has no access control at all, and saving it must still be allowed.
		assertTrue(AccessControlHandler.handlerSave(new Project()));
		Project own = protectedProject(MY_SN, AccessControl.AccessControlType.AUTHORIZED);
		assertTrue(AccessControlHandler.handlerOpen(own));
		assertTrue(AccessControlHandler.handlerSave(own));
	}

	@Test
	void authorizedSecrecyLetsInOnlyTheListedSerialNumbers() {
		// Both projects share the same foreign owner and differ only in whether MY_SN is listed,
		// so the false results show the list alone decides.
		Project listed = protectedProject("SN-OTHER", AccessControl.AccessControlType.AUTHORIZED, "SN-X", MY_SN);
		Project notListed = protectedProject("SN-OTHER", AccessControl.AccessControlType.AUTHORIZED, "SN-X");
		assertTrue(AccessControlHandler.handlerOpen(listed));
		assertTrue(AccessControlHandler.handlerSave(listed));
		assertFalse(AccessControlHandler.handlerOpen(notListed));
		assertFalse(AccessControlHandler.handlerSave(notListed));
	}

	@Test
	void timedSecrecyKeepsTheProjectOpenUntilItsDeadline() {
		// No deadline value is set on this control, and the case still expects both opening and
		// saving to be allowed.
		Project timed = protectedProject("SN-OTHER", AccessControl.AccessControlType.DEADLINE);
		assertTrue(AccessControlHandler.handlerOpen(timed));
		assertTrue(AccessControlHandler.handlerSave(timed));
	}
}
