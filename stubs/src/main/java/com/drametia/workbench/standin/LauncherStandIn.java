// Stands in for the launcher ("workbench") that starts this program: a small program that answers PrivilegeClient and serves the H2 databases.
package com.drametia.workbench.standin;

import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.SMServer;
import com.drametia.support.sharememeory.service.SMServiceFactory;

import java.sql.SQLException;

import org.h2.tools.Server;

/**
 * Stands in for the launcher ("workbench"): answers PrivilegeClient on the -AP port and serves the
 * H2 databases on loopback on the -HP port, until the process is ended.
 * Arguments: -AP port -HP port.
 */
public class LauncherStandIn {

	private SMServer privilegeServer;

	private Server h2Server;

	public void start(int launcherPort, int h2Port) {
		SMServiceFactory.init(LauncherStandIn.class.getClassLoader(), "com.drametia.workbench.standin");
		privilegeServer = new SMServer("Launcher stand-in", launcherPort);
		privilegeServer.start();
		if (privilegeServer.getListenedPort() < 0) {
			throw new IllegalStateException("port " + launcherPort + " is not free");
		}
		if (h2Port > 0) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
			try {
				h2Server = Server.createTcpServer(new String[] { "-tcpPort", String.valueOf(h2Port) }).start();
			} catch (SQLException e) {
				HyLogUtil.logError("H2 not started, the server already on port " + h2Port + " is used: " + e.getMessage());
			}
		}
	}

	public int getLauncherPort() {
		return privilegeServer.getListenedPort();
	}

	public void stop() {
		privilegeServer.stop();
		if (h2Server != null) {
			h2Server.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		int launcherPort = 0;
		int h2Port = 0;
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-AP".equals(args[i])) {
				launcherPort = Integer.parseInt(args[i + 1]);
			} else if ("-HP".equals(args[i])) {
				h2Port = Integer.parseInt(args[i + 1]);
			}
		}
		LauncherStandIn standIn = new LauncherStandIn();
		standIn.start(launcherPort, h2Port);
		System.out.println("launcher stand-in: -AP " + standIn.getLauncherPort() + " -HP " + h2Port);
		Thread.currentThread().join();
	}
}
