/*
 * Loads a rule file located through ResourceManager relative to this class and parses it with
 * XStream and RuleConverter into a list of entities. File-not-found, conversion and
 * unresolved-node failures are printed, then rethrown as plain Exception with a user-facing
 * message. The stream is closed on every path.
 */
package com.drametia.mole.zbfx.manager.converter;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zbfx.manager.Entity;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RuleUtils {
	public static List<Entity> parse(String filePath) throws Exception{
		XStream xs = new XStream();
		// Maps the root element to ArrayList, which is the type RuleConverter's canConvert
		// matches.
		xs.alias("rule", ArrayList.class);// 根节点
		xs.registerConverter(new RuleConverter());
		InputStream fis = null;
		try {
			fis = ResourceManager.getFileAsInputStream(RuleUtils.class,filePath);
			@SuppressWarnings("unchecked")
			List<Entity> ruleList = (List<Entity>) xs.fromXML(fis);
			return ruleList;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Replaces the exception with a message telling the user the file does not exist and
			// to choose again.
			throw new Exception("文件不存在，请重新选择");
		} catch(ConversionException e){
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch(CannotResolveClassException e){
			e.printStackTrace();
			// Keeps the XStream message and appends a note that the node cannot be recognised.
			throw new Exception(e.getMessage()+"节点无法识别");
		} finally {
			close(fis);
		}
	}
	/**
	 * A close failure is only printed, so it cannot replace the parse result or the exception
	 * already in flight.
	 */
	private static void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
