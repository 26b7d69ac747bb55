/*
 * Reads and writes rule files as XML through XStream, with a JJZB root mapped to a list and three
 * custom converters for the list, each rule and each rule item. parse loads either a file on disk
 * or a resource found through ResourceManager, and printRule writes a rule list back to a file.
 */
package com.drametia.mole.zbfx.basic.util;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zbfx.basic.converter.RuleConverter;
import com.drametia.mole.zbfx.basic.converter.RuleItemConverter;
import com.drametia.mole.zbfx.basic.converter.RuleListConverter;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.support.tools.FileUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 规则文件帮助类<BR>
 *
 */
public class RuleFileUtil {
	/**
	 * 解析规则文件
	 * @param filePath 规则文件路径
	 * @return
	 * @throws Exception 
	 */
	public static List<Summary> parse(String filePath) throws Exception{
		XStream xs = new XStream();
		xs.alias("JJZB", ArrayList.class);
		xs.registerConverter(new RuleListConverter());
		xs.registerConverter(new RuleConverter());
		xs.registerConverter(new RuleItemConverter());
		
		InputStream fis = null;
		try {
			// A path that names an existing file is read directly; any other path, including a
			// directory, is looked up through ResourceManager relative to this class.
			fis = new File(filePath).isFile() ? new FileInputStream(filePath) : ResourceManager.getFileAsInputStream(RuleFileUtil.class, filePath);
			@SuppressWarnings("unchecked")
			List<Summary> ruleList = (List<Summary>) xs.fromXML(fis);
			return ruleList;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Exception("文件不存在，请重新选择");
		} catch (ConversionException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (CannotResolveClassException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage() + "节点无法识别");
		} finally {
			close(fis);
		}
	}

	@SuppressWarnings("resource")
	public static void printRule(List<Summary> rules, String filePath) throws Exception {
		XStream xs = new XStream();
		xs.alias("JJZB", ArrayList.class);
		xs.alias("JJZB", List.class);
		xs.registerConverter(new RuleListConverter());
		xs.registerConverter(new RuleConverter());
		xs.registerConverter(new RuleItemConverter());
		
		FileOutputStream fos = null;
		try {
			// FileOutputStream creates or truncates the file; a path that cannot be opened becomes
			// an Exception that names the file.
			fos = new FileOutputStream(new File(filePath));
			xs.toXML(rules, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Exception("保存文件:" + FileUtil.getFileName(filePath) + " 失败，请另存为新的地址");
		} finally {
			close(fos);
		}
		
	}

	/**
	 * Close errors are printed and swallowed, so they never replace the result or the exception
	 * from the try block.
	 */
	private static void close(InputStream is) {
		try {
			if(is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void close(FileOutputStream fos) {
		try {
			if(fos != null)
				fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
