/*
 * Registers PortService as PortHandle, starts an SMServer and sends requests from an SMClient on
 * its port. Each request names a method and carries typed values, and the answer is that method's
 * result as text.
 */
package com.drametia.support.sharememeory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.drametia.support.sharememeory.service.SMServiceFactory;
import com.drametia.support.tuple.Tuples;

import org.junit.jupiter.api.Test;

class SMChannelTest {

	/** A launcher-side service answering through the default parameter handling. */
	public static class PortService implements ISMCallback {

		/**
		 * pareseJsonParam and getValue come from ISMCallback; the test expects them to turn the
		 * params into values and call the public method of that name.
		 */
		public String callback(String args) {
			JSONObject request = JSONObject.parseObject(args);
			return getValue(request.getString("methodName"), pareseJsonParam(request));
		}

		/**
		 * True only for type 1 and a positive port, so the "true" checked below shows that both
		 * Integers arrived intact.
		 */
		public boolean putPort(Integer type, Integer port) {
			return type.intValue() == 1 && port.intValue() > 0;
		}

		public String echo(String text, Long number, Boolean flag) {
			return text + number + flag;
		}
	}

	@Test
	void aRequestIsAnsweredByTheServiceMethodOfItsName() {
		SMServiceFactory.register("PortHandle", new PortService(), true);
		SMServer server = new SMServer("test server");
		server.start();
		try {
			SMClient client = new SMClient(server.getListenedPort());
			Tuples<String, Object> params = Tuples.create();
			params.add("int", 1);
			params.add("int", 7001);
			JSONObject request = client.buildRequestInfo("putPort", params, Integer.class, Integer.class);
			assertEquals("true", client.request(request.toString(), true));

			Tuples<String, Object> echo = Tuples.create();
			echo.add("string", "工程 a");
			echo.add("long", 5L);
			echo.add("boolean", true);
			assertEquals("工程 a5true", client.request(client.buildRequestInfo("echo", echo, String.class, Long.class,
					Boolean.class).toString(), true));

			// One class for two values: an empty request is expected, not a partial one.
			assertTrue(client.buildRequestInfo("putPort", params, Integer.class).isEmpty());
		} finally {
			server.stop();
		}
		// Once the server has stopped, nothing answers on that port and request gives null.
		assertNull(new SMClient(server.getListenedPort()).request("{}", true));
	}
}
