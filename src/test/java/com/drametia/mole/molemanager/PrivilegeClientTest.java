package com.drametia.mole.molemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.workbench.standin.LauncherStandIn;
import com.drametia.workbench.standin.PrivilegeHandle;

import org.junit.jupiter.api.Test;

class PrivilegeClientTest {

	@Test
	void theLauncherSignsInButAnswersUnpaidAndRefusesLicences() throws Exception {
		LauncherStandIn launcher = new LauncherStandIn();
		launcher.start(0, 0);
		Integer oldPort = ApplicationInfo.getPort();
		ApplicationInfo.setPort(launcher.getLauncherPort());
		try {
			PrivilegeClient client = new PrivilegeClient();
			assertTrue(client.putPort(1, 40001));
			assertEquals(Integer.valueOf(40001), PrivilegeHandle.getPorts().get(1));
			assertTrue(client.login());
			assertTrue(client.login(1, 40001));
			assertEquals(PrivilegeHandle.USER_NAME, client.getUserName());
			assertFalse(client.isOffLine());

			assertTrue(client.isFreeUser());
			assertFalse(client.hasMember(1));
			assertFalse(client.canUse(PrivilegeHandle.USER_NAME));
			assertFalse(client.canUseStatus("厦门审核版", false));
			assertTrue(client.isProjectTimeOut(System.currentTimeMillis(), 1L));

			PrivilegeHandle.setMember(true);
			assertFalse(client.isFreeUser());
			assertTrue(client.hasMember(1));

			client.showUI("workspace");
			for (int i = 0; i < 50 && !PrivilegeHandle.getCalls().contains("showUI[workspace]"); i++) {
				Thread.sleep(20);
			}
			assertTrue(PrivilegeHandle.getCalls().contains("showUI[workspace]"));
		} finally {
			PrivilegeHandle.setMember(false);
			ApplicationInfo.setPort(oldPort);
			launcher.stop();
		}
	}
}
