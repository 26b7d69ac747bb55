/*
 * Declares what a file panel must supply to the operations that act on it. Subclasses report the
 * workspace, current path and selection, refresh and synchronize their list, delete or compare
 * projects and hand out their widget. The open, delete and rename hooks are empty here and do
 * nothing unless a subclass overrides them.
 */
package com.drametia.mole.molemanager.filemanage.backing;

import com.drametia.mole.filemanager.intf.IFileMgrOperate;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractFileContentManger{

	/**
	 * 总体的文件操作类
	 */
	private IFileMgrOperate fileMgrOperate;
	
	
	public IFileMgrOperate getFileMgrOperate() {
		return fileMgrOperate;
	}
	/**
	 * No null check is made, so the getter returns whatever was last stored, and null before any
	 * call.
	 */
	public void setFileMgrOperate(IFileMgrOperate fileMgrOperate) {
		this.fileMgrOperate = fileMgrOperate;
	}
	
	/**
	 * 获取当前工作区
	 */
	public abstract String getCurrentWorkSpace();
	
	/**
	 * 获取当前选择的路径
	 */
	public abstract String getCurrentPath();
	/**
	 * 获取当前选择的对象
	 */
	public abstract Object getSelectedFile();
	/**
	 * 获取当前选中的对象集合
	 */
	public abstract List<Object> getSelectedFiles();
	
	/**
	 * 刷新面板
	 */
	public abstract void refreshList();
	
	/**
	 * 打开文件或文件夹
	 */
	public void openFolderOrFile(){
		
	}
	
	/**
	 * 删除文件或文件夹
	 */
	public void deleteFolderOrFile(){
		
	}
	
	/**
	 *重命名文件名或文件夹 
	 */
	public void renameFolderOrFile(){
		
	}
	
	
	/**
	 * 数据同步，需要对列表的数据进行分类后调用，以数据清单同步清单面板内容
	 */
	public abstract void synchronization();
	
	/**
	 * 删除工程
	 */
	public abstract boolean deleteProject();
	
	/**
	 * 获取目标面板
	 */
	public abstract Composite getTargetCompoiste();
	
	/**
	 * 文件对比
	 */
	public abstract void contrastProject();
	
	
}
