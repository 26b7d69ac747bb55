/*
 * Base of the handler chain. Each handler holds the result JSON it writes into, the element name
 * it handles, and links to the next handler and to the handler that owns it. Subclasses decide
 * through canProc whether an XML element is theirs and write into the result in doAnalyze.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.alibaba.fastjson.JSONObject;

import javax.xml.stream.XMLStreamReader;

/**
* 每个规则一个处理器，对应一个处理结果
*/
public abstract class ZBAnalyzeHandler {
	
	//结果信息
	private JSONObject anaResult;
	
	//处理的节点名称
	private String procNodeName;
	
	//下一个处理节点
	private ZBAnalyzeHandler nextHandler = null;
	/**
	 * Starts as the handler itself; only its getter and setter touch it here.
	 */
	private ZBAnalyzeHandler curHandler = this;
	/**
	 * Set by ZBAnalyzeHandlerUtil on a child handler, pointing back at the parent whose
	 * nextHandler is that child.
	 */
	private ZBAnalyzeHandler ownerHanler = null ;
	
	public ZBAnalyzeHandler(){
	}
	
	public JSONObject getAnaResult() {
		return anaResult;
	}

	public void setAnaResult(JSONObject anaResult) {
		this.anaResult = anaResult;
	}

	public String getProcNodeName() {
		return procNodeName;
	}

	public void setProcNodeName(String procNodeName) {
		this.procNodeName = procNodeName;
	}

	public ZBAnalyzeHandler getNextHandler() {
		return nextHandler;
	}

	public void setNextHandler(ZBAnalyzeHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	public ZBAnalyzeHandler getCurHandler() {
		return curHandler;
	}

	public void setCurHandler(ZBAnalyzeHandler curHandler) {
		this.curHandler = curHandler;
	}

	public ZBAnalyzeHandler getOwnerHanler() {
		return ownerHanler;
	}

	public void setOwnerHanler(ZBAnalyzeHandler ownerHanler) {
		this.ownerHanler = ownerHanler;
	}
	
	//判断规则是否可以处理 规则节点判断是否可以处理
	public abstract boolean canProc(XMLStreamReader reader);
	
	//对处理器中的规则进行处理 由子类实现
	public abstract void doAnalyze(XMLStreamReader reader);

}
