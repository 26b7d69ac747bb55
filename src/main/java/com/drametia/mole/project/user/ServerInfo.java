/*
 * Reads the server host and port from a Server.properties file under the workbench's 系统参数 folder.
 * Both getters reload the file on every call, and both fall back to an empty string when the file
 * is absent or lacks the key.
 */
package com.drametia.mole.project.user;

import com.drametia.atom.comm.util.PathDealer;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.Properties;

/**
 * 服务器信息 服务器host,port等 <br>
 */
public class ServerInfo {

    /**
     * Fixed once when the class loads, so a later change to the workbench path is not picked up.
     */
    private static String SERVER_CONFIG_PATH = SystemPathInfo.getWorkBenchPath() + "系统参数" + "/"
            + "Server.properties";

    /**
     * Returns null when the path is missing or is not a regular file, and the callers check for
     * that null.
     */
    private static Properties getServerProperties() {
        Properties serverProperties = null;
        File f = new File(SERVER_CONFIG_PATH);
        if (f.exists() && f.isFile()) {
            PathDealer pathDealer = new PathDealer();
            pathDealer.read(SERVER_CONFIG_PATH);
            serverProperties = pathDealer.getProperties();
        }
        return serverProperties;
    }

    public static String getHost() {
        String host = "";
        Properties pro = getServerProperties();
        if (pro != null) {
            // A present file without a HOST key also gives an empty string, so callers cannot tell
            // the two cases apart.
            host = pro.getProperty("HOST", "");
        }
        return host;
    }

    public static String getPort() {
        String port = "";
        Properties pro = getServerProperties();
        if (pro != null) {
            port = pro.getProperty("PORT", "");
        }
        return port;
    }
}
