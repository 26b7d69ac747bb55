/*
 * Holds one shared object in a lazily created single instance; setObj replaces whatever was held
 * before, and getObj returns null until something is set.
 */
package com.drametia.mole.zbfx.basic.util;

public class ClipBoardManager {
	private static ClipBoardManager manager;
	private Object obj;
	
	private ClipBoardManager() {
	}
	
	public static ClipBoardManager getInstance(){
		if(manager == null) {
			manager = new ClipBoardManager();
		}
		return manager;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	
}
