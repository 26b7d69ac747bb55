/*
 * Each request opens a new loopback connection, sends one framed text through SMChannel,
 * optionally reads one framed answer, then closes the socket. buildRequestInfo shapes the JSON
 * that ISMCallback.pareseJsonParam reads back.
 */
package com.drametia.support.sharememeory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Sends a request to the SMServer listening on a loopback port and reads its answer. */
public class SMClient {

	private static final int CONNECT_TIMEOUT = 3000;

	private static final int READ_TIMEOUT = 60000;

	private Integer port;

	public SMClient(Integer port) {
		this.port = port;
	}

	/**
	 * The classes only count parameters: when their number differs from params, or methodName is
	 * null, an empty object comes back. Example: method m with params (int, 5) gives
	 * {"methodName":"m","params":[{"type":"int","value":"5"}]}.
	 */
	public JSONObject buildRequestInfo(String methodName, Tuples<String, Object> params, Class<?>... classes) {
		JSONObject request = new JSONObject();
		int count = params == null ? 0 : params.size();
		int classCount = classes == null ? 0 : classes.length;
		if (methodName == null || count != classCount) {
			return request;
		}
		JSONArray array = new JSONArray();
		if (params != null) {
			for (Tuple<String, Object> param : params) {
				JSONObject item = new JSONObject();
				item.put("type", param.left());
				item.put("value", param.right() == null ? null : String.valueOf(param.right()));
				array.add(item);
			}
		}
		request.put("methodName", methodName);
		request.put("params", array);
		return request;
	}

	/**
	 * Null is returned for a missing or non-positive port, a send without waiting, any failure
	 * including a connect or read timeout, and an answer with no text. Callers cannot tell these
	 * cases apart.
	 */
	public String request(String request, boolean waitResult) {
		if (port == null || port.intValue() <= 0) {
			return null;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port.intValue()), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			SMChannel.write(out, request);
			if (!waitResult) {
				return null;
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			return SMChannel.read(in);
		} catch (IOException e) {
			HyLogUtil.logError("request to port " + port + " failed: " + e.getMessage());
			return null;
		} finally {
			IOUtil.close(socket);
		}
	}
}
