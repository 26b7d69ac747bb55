/*
 * Upgrades a project saved before version 1.3 to the material-library scheme. updateProject
 * re-registers the project's material destinations, first filling an empty material source key
 * with the project material library. It then adds the "材料库" survey item from the cost quota's
 * template and converts the material list's codes, with or without a progress dialog. Errors in
 * the survey and conversion steps are printed, not thrown.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class MateCodeVersionUpdater extends AbstractUpdater {

	/**
	 * Parsed by AbstractUpdater into main version 1 and sub version 3, so projects below 1.3, such
	 * as 1.2, are updated.
	 */
	private static final String VERSION="1.3";
	
	
	public MateCodeVersionUpdater() {
		super(VERSION);
	}


	@Override
	public void updateProject(Project project, boolean withProcess) {
		MaterialList list=project.getMaterialList();
		//重新注册材料汇集目标，缺省材料来源时使用项目材料库
		MateDestUtil.unregDestFrom(project);
		String sourceKey=project.getProjectParam().getStringParam("materialSourceKey");
		if (StringUtil.isStringEmptyOrNull(sourceKey)) {
			project.getProjectParam().setStringParam("materialSourceKey",MateDest.MateDB.XMMATERIAL.getKey());
		}
		MateDestUtil.regDestFrom(project);
		//更新调查表，增加材料库的信息
		updateSurvey(project);
		// Conversion is skipped for a missing or childless list; withProcess chooses a progress
		// dialog over a DefaultProgressTool.
		if (list!=null&&list.hasChildren()) {
			//转换材料编码
			if (withProcess) {
				convertCodeToMateCode(list);
			}else {
				MateCodeUtil.convertCodeToMateCode(list, new DefaultProgressTool());
			}
		}
	}
	
	/**
	 * Acts only when the survey lacks "材料库": the template item is set to the project material
	 * library's name and inserted right after "计价方式". If the template has no such item, the survey
	 * is left unchanged.
	 */
	private void updateSurvey(Project project) {
		Survey survey=project.getSurvey();
		SurveyItem item=survey.getItemByName("材料库");
		if (item==null) {
			item=survey.getItemByName("计价方式");
			SurveyItem newItem=loadSurveyItem(project.getCostQuotaName());
			if (newItem==null) {
				return;
			}
			try {
				newItem.setValue(MateDest.MateDB.XMMATERIAL.getName());
			} catch (NumberFormatException e) {
				
				e.printStackTrace();
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			survey.add(survey.getSurveyItems().indexOf(item)+1, newItem);
		}
	}
	private void convertCodeToMateCode(final MaterialList list){
		ProgressDialog pd=new ProgressDialog(null, "处理低版工程的材料");
		try {
			pd.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
				InterruptedException {
					JobProgress p=new JobProgress(monitor);
					p.setMessage("正在处理低版工程的材料……");
					MateCodeUtil.convertCodeToMateCode(list, p);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the "材料库" item of the quota's "ProjectSurvey.xml", or null if the file is missing,
	 * unreadable or lacks that item; the stream is closed either way.
	 */
	private SurveyItem loadSurveyItem(String costQuotaName){
		FileInputStream fs=null;
		SurveyItem item=null;
		try {
			String path=SystemPathInfo.getSurveyFilePath(costQuotaName)+"ProjectSurvey.xml";
			fs=new FileInputStream(path);
			Survey s=(Survey)PersistentUtil.loadFromXML(fs);
			item=s.getItemByName("材料库");
		} catch (Exception e) {
			
			e.printStackTrace();
		}finally{
			if (fs!=null) {
				try {
					fs.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		return item;
	}
}
