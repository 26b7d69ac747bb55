/*
 * Reads and writes a project price-file properties file at a given path. It loads the file once in
 * the constructor, falling back to an empty set when loading yields null. Reads and edits then
 * work on memory only, and nothing reaches disk until saveProperties is called.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.comm.util.PropertyUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Properties;

/**
 * 工程信息价文件，配置控制类
 */
public class ProjectMonFileCtrl
{
	/**
	 * 配置文件路径
	 */
	private String propertyPath;
	
	/**
	 * 配置文件
	 */
	private Properties properties;
	
	public ProjectMonFileCtrl(String propertyPath){
		this.propertyPath = propertyPath;
		init();
	}
	
	/**
	 * 初始化本地配置
	 */
	private void init(){
		properties = PropertyUtil.getLocalProperty(propertyPath);
		if(properties == null)
			properties = new Properties();
	}
	
	/**
	 * 获取参数值
	 * @param propertyName 参数名称
	 * @param full 是否完整路径
	 * @return
	 */
	public String getPropertyValue(String propertyName,Boolean full){
		// A missing key yields "", which then returns unchanged.
		String value = properties.getProperty(propertyName, "");
		if(full){
			return value;
		}
		//判断配置值是否为关联路径
		if(StringUtil.isEmpty(value))
			return value;
		if(!value.contains("]"))
			return value;
		// Everything up to and including the first "]" is dropped, e.g. "[base]sub/a.txt" gives
		// "sub/a.txt".
		int start = value.indexOf("]");
		return value.substring((start+1), value.length());
	}
	
	/**
	 * 设置参数值
	 * @param propertyName 参数名称
	 * @param propertyValue 参数值
	 */
	public void savePropertyValue(String propertyName,String propertyValue){
		if(properties == null)
			return;
		// The change stays in memory until saveProperties writes the whole set back to
		// propertyPath.
		properties.put(propertyName, propertyValue);
	}
	
	/**
	 * 保存参数
	 */
	public void saveProperties(){
		if(properties == null)
			return;
		PropertyUtil.saveProperties(propertyPath, properties);
	}

}
