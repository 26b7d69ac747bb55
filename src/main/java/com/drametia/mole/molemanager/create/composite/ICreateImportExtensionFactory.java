package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.transfer.project.model.ProjectDataModel;

import org.eclipse.swt.widgets.Composite;

/**
 * 新建和导入工程的扩展面板
 */
public interface ICreateImportExtensionFactory {
	/**
	 * Builds the extension panel for type under parent; every other method addresses a panel by
	 * the same type key.
	 */
	void createComposite(String type, Composite parent);

	/**
	 * 获取扩展面板
	 * 
	 * @param type
	 * @return
	 */
	Composite getComposite(String type);

	/**
	 * 设置外部传入的文件路径
	 * 
	 * @param type
	 * @param filePath
	 */
	void setFilePath(String type, String filePath);

	/**
	 * 获取工程数据
	 * 
	 * @return
	 */
	ProjectDataModel getPdm(String type);

	/**
	 * 扩展面板能够被外部Dialog调用状态
	 * 
	 * @return true 可调用 false 不可调用
	 */
	boolean canComplete(String type);

	/**
	 * 主动触发导入
	 */
	boolean importProject(String type, ProjectDataModel pdm);
}
