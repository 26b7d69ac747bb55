/*
 * Holds one clashing import file's state, shared between the dialog and its row: the chosen
 * operation, the old and new names, the target folder, and flags marking a repeat collision and a
 * name box that should take focus, plus an attached Survey. The row writes the operation and new
 * name, while the dialog writes both flags during its OK checks. The accessors store and return
 * values without any validation.
 */
package com.drametia.mole.molemanager.filemanage.overwrite;

import com.drametia.atom.cost.business.project.extend.Survey;

/**
 * @Description:导入模块工程时覆盖与重复的模型
 *
 */
public class OverwriteModel {

	/**
	 * 选择的操作
	 *
	 */
	public enum Operate {
		/**
		 * 覆盖
		 */
		COVER,
		/**
		 * 不导入
		 */
		CANCEL,
		/**
		 * 重命名
		 */
		RENAME,
		/**
		 * 默认值
		 */
		DEFAULT
	}

	/**
	 * 选择的操作
	 */
	private Operate operate;
	/**
	 * 原文件名
	 */
	private String oldFileName;
	/**
	 * 新文件名，为空时界面上取原文件名
	 */
	private String newFileName;
	/**
	 * 工程文件所在文件夹
	 */
	private String targetFolder;
	/**
	 * 本次冲突新命名文件是否产生新的与其他文件冲突
	 */
	private boolean collideAgainFlag = false;
	/**
	 * 新命名文件是否需要获得焦点
	 */
	private boolean isFocusFlag = false;

	private Survey survey;

	/**
	 * Both operate and newFileName may be null: the row turns a null operation into COVER when
	 * first shown, and shows the old name while the new name is empty.
	 */
	public OverwriteModel(Operate operate, String oldFileName, String newFileName, String targetFolder) {
		super();
		this.operate = operate;
		this.oldFileName = oldFileName;
		this.newFileName = newFileName;
		this.targetFolder = targetFolder;
	}

	public Operate getOperate() {
		return operate;
	}

	public void setOperate(Operate operate) {
		this.operate = operate;
	}

	public String getNewFileName() {
		return newFileName;
	}

	public void setNewFileName(String newFileName) {
		this.newFileName = newFileName;
	}

	public String getOldFileName() {
		return oldFileName;
	}

	public void setOldFileName(String oldFileName) {
		this.oldFileName = oldFileName;
	}

	/**
	 * 需要导入的工程文件的所在文件夹
	 * 
	 * @return
	 */
	public String getTargetFolder() {
		return targetFolder;
	}

	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	public boolean isCollideAgainFlag() {
		return collideAgainFlag;
	}

	public void setCollideAgainFlag(boolean collideAgainFlag) {
		this.collideAgainFlag = collideAgainFlag;
	}

	public boolean isFocusFlag() {
		return isFocusFlag;
	}

	public void setFocusFlag(boolean isFocusFlag) {
		this.isFocusFlag = isFocusFlag;
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

}
