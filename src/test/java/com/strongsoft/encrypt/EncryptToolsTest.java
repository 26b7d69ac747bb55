package com.strongsoft.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncryptToolsTest {

	@Test
	void theSignatureDependsOnTextAndKey() {
		EncryptTools tools = EncryptTools.getInstance();
		String sign = tools.LogToSign("<RYJXX>a</RYJXX>", "k1");
		assertEquals(sign, tools.LogToSign("<RYJXX>a</RYJXX>", "k1"));
		assertNotEquals(sign, tools.LogToSign("<RYJXX>b</RYJXX>", "k1"));
		assertNotEquals(sign, tools.LogToSign("<RYJXX>a</RYJXX>", "k2"));
	}
}
