/*
 * Loads a list of Param objects from an XML file under param/, resolved relative to a class the
 * caller supplies, through the default ConfigAssistant.
 */
package com.drametia.mole.zbfx.basic.util;

import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zbfx.basic.exception.RuleException;
import com.drametia.mole.zbfx.basic.model.Param;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 读取基础数据配置文件
 */
public class ParamReader {
	/** 配置文件所在目录 */
	private static final String DEF_SCHEME_ROOT = "param/";
	
	/**
	 * 
	 * @param schemeName 配置文件的名称
	 * @return
	 * @throws RuleException 
	 */
	public static List<Param> readParam(Class<?> bundleCls, String schemeName) throws RuleException {
		ConfigAssistant cs = ConfigAssistant.getDefault();
		cs.addLoaderByClass(new Class<?>[] {Param.class}).alias(Param.class);
		
		InputStream resStream = null;
		try {
			resStream = ResourceManager.getFileAsInputStream(bundleCls, DEF_SCHEME_ROOT + schemeName);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuleException("读取经济指标规则失败");
		}
		
		// A null stream or a result that is not a List gives null; only an IOException while
		// opening becomes a RuleException, and list elements are cast unchecked.
		Object readData = null;
		if(resStream != null) {
			readData = cs.readConfig(resStream);
		}
		
		if(readData instanceof List) {
			return (List<Param>) readData;
		} 
		return null;
	}
}
