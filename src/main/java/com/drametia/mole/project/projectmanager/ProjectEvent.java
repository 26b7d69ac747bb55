package com.drametia.mole.project.projectmanager;

/**
 * <p>工程事件：工程管理中发生的事件类型</p> 
 */
public enum ProjectEvent {
	/**
	 * 工程打开
	 */
	OPEN,
	/**
	 * 工程关闭
	 */
	CLOSE,
	/**
	 * 工程显示
	 */
	SHOW,
	/**
	 * 工程数据变化
	 */
	CHANGE,
	/**
	 * 工程数据保存
	 */
	SAVE;
}
