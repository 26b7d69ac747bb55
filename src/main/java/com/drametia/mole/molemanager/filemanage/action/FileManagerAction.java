/*
 * A JFace Action base class that holds the file content manager whose selection its checks read.
 * Subclasses get a check that exactly one existing project is selected, with an information dialog
 * on failure, and a helper that appends a file extension.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.filemanage.backing.AbstractFileContentManger;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.List;

import org.eclipse.jface.action.Action;

public class FileManagerAction extends Action{
	
	protected AbstractFileContentManger fileManager;
	
	
	public AbstractFileContentManger getFileManager() {
		return fileManager;
	}

	public void setFileManager(AbstractFileContentManger fileManager) {
		this.fileManager = fileManager;
	}

	public FileManagerAction(AbstractFileContentManger fileManager) {
		super();
		this.fileManager=fileManager;
	}

	public FileManagerAction() {
		super();
	}
	
	/**
	 * 行为名称：checkSelectOneProject<br/>
	 * 行为描述：检查是否只选择了一个工程<br/>
	 * 实现流程：<br/>
	 *        1.未选择工程弹出提示信息<br/>
	 *        2.多选择了工程弹出提示信息<br/>
	 *        3.选择的文件已经不存在，弹出提示信息<br/>
	 *
	 * @return: boolean：true：通过，false:未通过
	 */
	public boolean checkSelectOneProject(){
		boolean boolret=false;
		// fileManager must be set through a constructor or setFileManager before this call.
		List<Object> objs=fileManager.getSelectedFiles();
		if(CollectionUtil.isEmpty(objs)){
			DialogAssistant.openInfomation("您尚未选择工程，请选择一个工程后执行当前操作。");
		}else if(objs.size()>1){
			DialogAssistant.openInfomation("您选择了多个工程，请选择一个工程后执行当前操作");
		}else {
			Object obj=objs.get(0);
			//判断对象是否存在
			if(obj instanceof FileWrapper){
            	FileWrapper wapper=(FileWrapper)obj;
            	File file=wapper.getFile();
            	// A vanished file fails the check, and the list is refreshed so it no longer shows
            	// the stale entry.
            	if(!file.exists()){
            		//文件已经删除
    				DialogAssistant.openInfomation("你选择的对象不存在，可能已被删除或移动");
    				// 刷新文件
    				fileManager.refreshList();
    			}else {
					//通过检查
                    boolret=true;
            	}
			}else {
				//通过检查
                boolret=true;
			}
		}
		return boolret;
	}
	
	/**
	 * 
	 * 方法名称: buildFileFullName
	 * 方法描述: 在给定的文件名后加上相应的后缀
	 * 实现流程：判断filePath+ext 是否符合最后的磁盘文件名
	 * 输入参数：@param filePath
	 * 输入参数：@param ext
	 * 输出参数：@param: filePath
	 *
	 * 异常：无
	 */
	protected String buildFileFullName(String filePath,String ext){
		String ret=filePath;
		if(filePath==null||ext==null){
			ret=filePath;
		}else {
			// The suffix test ignores case, so "a.XML" with ".xml" is unchanged while "a" becomes
			// "a.xml". A null argument returns filePath unchanged.
			if(!filePath.toUpperCase().endsWith(ext.toUpperCase())){
				ret=filePath+ext;
			}
		}
		return ret;
	}

}
