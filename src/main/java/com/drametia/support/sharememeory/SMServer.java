/*
 * start binds the socket and runs a daemon accept loop that hands every connection to its own
 * daemon thread; each connection carries exactly one request and one answer. A request is parsed
 * only to pick the service, then passed whole to its callback. stop closes the socket, which ends
 * the accept loop, and a later start binds again.
 */
package com.drametia.support.sharememeory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.service.SMServiceFactory;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Listens on a loopback port (a free one unless given) and answers each request with the SMServiceFactory service it names ("service") or the default service. */
public class SMServer {

	private String name;

	private ServerSocket serverSocket;

	private Thread acceptThread;

	private int port;

	public SMServer(String name) {
		this.name = name;
	}

	/** A server on the given loopback port (0 for a free one). */
	public SMServer(String name, int port) {
		this.name = name;
		this.port = port;
	}

	public synchronized void start() {
		// Repeated start calls while running do nothing.
		if (serverSocket != null) {
			return;
		}
		try {
			// Backlog of 50 pending connections; binding to the loopback address accepts local
			// connections only.
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			HyLogUtil.logError(name + " not started: " + e.getMessage());
			return;
		}
		final ServerSocket server = serverSocket;
		acceptThread = new Thread(name) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						Thread handler = new Thread(name + " request") {
							@Override
							public void run() {
								handle(socket);
							}
						};
						handler.setDaemon(true);
						handler.start();
					} catch (IOException e) {
						// Closing the socket in stop makes accept throw; that exception is
						// expected and not logged, and the loop condition then ends the thread.
						if (!server.isClosed()) {
							HyLogUtil.logError(name + ": " + e.getMessage());
						}
					}
				}
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
		HyLogUtil.logInfo(name + " listens on port " + serverSocket.getLocalPort());
	}

	public synchronized int getListenedPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		if (serverSocket == null) {
			return;
		}
		IOUtil.close(serverSocket);
		serverSocket = null;
	}

	private void handle(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			String request = SMChannel.read(in);
			String response = dispatch(request);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// Writing can fail when a client sent without waiting and already closed its end; such
			// I/O failures are not logged.
			SMChannel.write(out, response);
		} catch (IOException e) {
		} catch (RuntimeException e) {
			// A failing service is logged, for example when ClassUtil.invokeMethod finds no
			// matching method. The socket then closes with no answer, so the client reads end of
			// stream and returns null.
			HyLogUtil.logError(name + " request failed: " + e);
		} finally {
			IOUtil.close(socket);
		}
	}

	private String dispatch(String request) {
		ISMCallback service = null;
		try {
			JSONObject object = request == null ? null : JSON.parseObject(request);
			String serviceName = object == null ? null : object.getString("service");
			// A missing or unknown service name falls back to the default service below.
			if (serviceName != null) {
				service = SMServiceFactory.getService(serviceName);
			}
		} catch (JSONException e) {
			HyLogUtil.logError(name + " bad request: " + request);
			return null;
		}
		if (service == null) {
			service = SMServiceFactory.getDefaultService();
		}
		if (service == null) {
			HyLogUtil.logError(name + " has no service for: " + request);
			return null;
		}
		return service.callback(request);
	}
}
