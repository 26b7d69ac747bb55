/*
 * Exercises CommandArgsParse.parseAppInfoArg, which reads launcher arguments into
 * ApplicationInfo's static fields and returns whether the program may run. As the assertions show,
 * true needs both -HP and -AP with values. A missing port, or a port flag whose next token is
 * another flag, gives false and leaves the launcher port null. -AT sets the application type and
 * name, and -hdev turns on dev mode. The results live in static fields, so reset restores them
 * after every test and is also called halfway through the first test.
 */
package com.drametia.mole.molemanager.commandargs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.mainapp.MainAppType;
import com.drametia.atom.constants.application.ApplicationInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandArgsParseTest {

	@AfterEach
	void reset() {
		ApplicationInfo.setPort(null);
		ApplicationInfo.setH2Port(null);
		ApplicationInfo.setDevModel(false);
		ApplicationInfo.ApplicationType = 1;
		ApplicationInfo.isTBVersion = false;
	}

	@Test
	void theProgramRunsOnlyWithBothTheH2AndTheLauncherPort() {
		assertTrue(CommandArgsParse.parseAppInfoArg(new String[] { "-data", "@noDefault", "-consoleLog", "-AT", "2",
				"-HP", "9092", "-AP", "17900", "-OPT", "OPEN", "-FILEPATH", "a.ZJ" }));
		assertEquals(Integer.valueOf(9092), ApplicationInfo.getH2Port());
		assertEquals(Integer.valueOf(17900), ApplicationInfo.getPort());
		assertEquals(2, ApplicationInfo.ApplicationType);
		assertEquals(MainAppType.getNameByType(2), ApplicationInfo.ApplicationName);
		// With -AT 2 and both ports given, isTBVersion becomes true; the reset below must bring it
		// back to false for the failing cases.
		assertTrue(ApplicationInfo.isTBVersion);

		reset();
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-AT", "1", "-HP", "9092" }));
		assertEquals(null, ApplicationInfo.getPort());
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-AT", "1", "-AP", "17900" }));
		assertEquals(null, ApplicationInfo.getPort());
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-AT", "1", "-AP", "17900", "-HP" }));
		// Here "-HP" is followed by "-AP", and the flag is not taken as the H2 port's value, so
		// parsing fails and no launcher port is set.
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-AT", "1", "-HP", "-AP", "17900" }));
		assertEquals(null, ApplicationInfo.getPort());
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-data", "@noDefault", "-consoleLog" }));
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[0]));
		assertFalse(ApplicationInfo.isTBVersion);
		assertFalse(ApplicationInfo.isDevModel());
	}

	@Test
	void hdevKeepsTheProgramRunningWithoutPorts() {
		// Without ports the call still returns false, but -hdev alone is enough to switch dev mode
		// on.
		assertFalse(CommandArgsParse.parseAppInfoArg(new String[] { "-AT", "1", "-hdev" }));
		assertTrue(ApplicationInfo.isDevModel());
	}
}
