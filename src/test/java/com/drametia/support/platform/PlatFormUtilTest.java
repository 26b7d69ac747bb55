package com.drametia.support.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.constants.file.AppArgsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlatFormUtilTest {

	@Test
	void argumentsSentToTheRunningInstanceArriveUnchanged() {
		String[] args = { "-OPT", "OPEN", "-FILEPATH", "/home/a b/工程 1.dmz", "-AUDIT", "2", "" };
		String encoded = PlatFormUtil.encodeParam(args);
		assertTrue(PlatFormUtil.isInvokeParam(encoded));
		assertArrayEquals(args, PlatFormUtil.decodeParam(encoded));
		assertFalse(PlatFormUtil.isInvokeParam("activate"));
		assertEquals("/home/a b/工程.dmz", PlatFormUtil.decodeParamStr(PlatFormUtil.encodeParamStr("/home/a b/工程.dmz")));
	}

	@Test
	void theProgramsArgumentsAreReadWithoutThoseOfTheRuntime() {
		List<String> args = new ArrayList<String>(Arrays.asList("-os", "linux", "-ws", "gtk", "-showsplash", "-AT", "2", "-HP",
				"9092", "-AP", "7001", "-hdev", "-clean", "-OPT", "OPEN", "-vmargs", "-Xmx1g"));
		PlatFormUtil.removepPlatFormCmdArgs(args);
		assertEquals(Arrays.asList("-AT", "2", "-HP", "9092", "-AP", "7001", "-OPT", "OPEN"), args);
		JSONObject params = AppArgsUtil.processCommandLine(args);
		assertEquals(2, params.getIntValue("-AT"));
		assertEquals(Integer.valueOf(7001), params.getInteger("-AP"));
		assertEquals("OPEN", params.getString("-OPT"));
	}
}
