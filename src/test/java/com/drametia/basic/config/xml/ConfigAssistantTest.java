/*
 * Sets up a ConfigAssistant with element and field aliases for two plain holder classes. It reads
 * a GBK-encoded XML file into them, saves the result to a new path and reads it back. It also
 * expects null for a missing file and for input that is not XML.
 */
package com.drametia.basic.config.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAssistantTest {

	/**
	 * The holders have no setters, so the assistant fills their fields directly.
	 */
	static class OptionList {
		String name;
		List<Option> optionList = new ArrayList<Option>();
	}

	static class Option {
		String code;
		String defValue;
	}

	private static ConfigAssistant assistant() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(OptionList.class).alias(OptionList.class, "CONCRETEOPTION").alias(Option.class, "OPTION");
		// name maps to the NAME attribute, and optionList maps to the OPTIONLST element that wraps
		// the options. The next line makes code an attribute, while defValue stays a child element
		// named DEFAVAL.
		ca.aliasAttr(OptionList.class, "name", "NAME").aliasAttr(OptionList.class, "optionList", "OPTIONLST");
		ca.useAttr(Option.class, "code").aliasField(Option.class, "defValue", "DEFAVAL");
		return ca;
	}

	@Test
	void readsAFileWithTheAliasesSetAndWritesItBack(@TempDir Path dir) throws Exception {
		// The UNKNOWN element has no matching field; the read is expected to skip it and still
		// fill both options.
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n"
				+ "<CONCRETEOPTION NAME=\"混凝土\"><OPTIONLST>"
				+ "<OPTION code=\"C20\"><DEFAVAL>20</DEFAVAL><UNKNOWN>x</UNKNOWN></OPTION>"
				+ "<OPTION code=\"C30\"><DEFAVAL>30</DEFAVAL></OPTION>"
				+ "</OPTIONLST></CONCRETEOPTION>";
		File file = dir.resolve("CondOptionlst.cml").toFile();
		Files.write(file.toPath(), xml.getBytes("GBK"));

		OptionList read = (OptionList) assistant().readConfig(file);
		assertEquals("混凝土", read.name);
		assertEquals(2, read.optionList.size());
		assertEquals("C30", read.optionList.get(1).code);
		assertEquals("20", read.optionList.get(0).defValue);

		// The sub folder does not exist yet; the read-back shows that saveToXML creates it.
		String saved = dir.resolve("sub/saved.xml").toString();
		assistant().saveToXML(read, saved);
		OptionList again = (OptionList) assistant().readConfig(saved);
		assertEquals("C20", again.optionList.get(0).code);
		assertEquals("30", again.optionList.get(1).defValue);

		assertNull(assistant().readConfig(dir.resolve("missing.xml").toString()));
		assertNull(assistant().readConfig(new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8))));
	}
}
