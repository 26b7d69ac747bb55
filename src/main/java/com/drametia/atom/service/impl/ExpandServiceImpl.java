/*
 * Holds the host:port of the Expand server and can test whether a TCP connection to it opens
 * within three seconds. The query methods return an empty page that echoes the request page with a
 * count of 0. The address starts as a local default, may be replaced by the IP and PORT saved in
 * the user-data properties file when the object is built, and can be replaced later through
 * setServiceHostURL.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;
import com.drametia.hyplat.model.impl.ResponsePage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

/** Client of the Expand server (stand-in: it checks the configured host:port and answers every query with an empty page). */
public class ExpandServiceImpl implements IExpandService {

	private static final int CONNECT_TIMEOUT = 3000;

	/**
	 * Used until the properties file or setServiceHostURL gives another address.
	 */
	private String serviceHostURL = "127.0.0.1:9090";

	/** Starts on the server the settings dialog saved (UserData/Expand/SericeIp.properties), if any. */
	public ExpandServiceImpl() {
		File file = new File(SystemPathInfo.getUserDataFilePath() + "Expand/SericeIp.properties");
		if (!file.isFile()) {
			return;
		}
		Properties prop = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable file keeps the default address.
			return;
		}
		String ip = prop.getProperty("IP", "").trim();
		String port = prop.getProperty("PORT", "").trim();
		// IP and PORT must both be non-blank to replace the default.
		if (ip.length() > 0 && port.length() > 0) {
			serviceHostURL = ip + ":" + port;
		}
	}

	public void setServiceHostURL(String url) {
		this.serviceHostURL = url;
	}

	public boolean testConnection() {
		if (serviceHostURL == null) {
			return false;
		}
		String address = serviceHostURL.trim();
		int schemeEnd = address.indexOf("://");
		if (schemeEnd >= 0) {
			address = address.substring(schemeEnd + 3);
		}
		int colon = address.lastIndexOf(':');
		// The port follows the last colon. No colon, or a colon at the start leaving no host,
		// gives false.
		if (colon <= 0) {
			return false;
		}
		int port;
		try {
			// Drops everything from the first slash after the colon, so "8080/api" parses as 8080.
			// A port that is not a number gives false.
			port = Integer.parseInt(address.substring(colon + 1).replaceAll("/.*$", ""));
		} catch (NumberFormatException e) {
			return false;
		}
		Socket socket = new Socket();
		try {
			// An unreachable host, a refused connection or a three-second timeout ends in
			// IOException, and a port outside 0 to 65535 ends in IllegalArgumentException; both
			// give false.
			socket.connect(new InetSocketAddress(address.substring(0, colon), port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} finally {
			// The socket is closed in every case, since only opening the connection is tested and
			// nothing is sent.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private IResponseDataNPage emptyPage(IRequestPage requestPage) {
		return new ResponseDataNPage(new ArrayList<Object>(), new ResponsePage(requestPage, 0));
	}

	public IResponseDataNPage queryPPJ(QueryInfo[] infos, IRequestPage requestPage) {
		return emptyPage(requestPage);
	}

	public IResponseDataNPage queryUserMaterialInfo(QueryInfo[] infos, IRequestPage requestPage) {
		return emptyPage(requestPage);
	}

	public IResponseDataNPage queryProjectInfo(QueryInfo[] infos, IRequestPage requestPage) {
		return emptyPage(requestPage);
	}
}
