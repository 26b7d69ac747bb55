/*
 * Merges several saved projects into one. Each file is loaded in turn under a modal progress
 * dialog through a ProjectHelper that uses a SumProjectCtrl. The first project that has
 * sub-projects becomes the base, and the sub-projects, result values and totals of later ones are
 * added to it. A load failure shows its message and ends the sum with null, while projects without
 * sub-projects are skipped. The result gets an empty material list and a cost quota named from its
 * survey.
 */
package com.drametia.mole.molemanager.sumprojects;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectoperate.SumProjectCtrl;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SumProjectBuilder {
	/**
	 * Returns null for an empty list, for a load failure, or when no file yields sub-projects.
	 * E.g. files [a,b,c] where a has none: b becomes the base, and c's sub-projects get new ids
	 * and tag 2, their file's index in the list.
	 */
	public Project assemblePrjInfo(List<File> sumProjectFiles) {
		if(CollectionUtil.isEmpty(sumProjectFiles))
			return null;
		Project sumProject = null;
		for(int i=0;i<sumProjectFiles.size();i++){
			Project project = null;
			try {
				project = readProjectFile(sumProjectFiles,i);
			} catch (Exception e) {
				DialogAssistant.openInfomation(e.getLocalizedMessage());
				return null;
			}
			if(project ==null || !project.hasChildren())
				continue;
			if(sumProject != null){ //把新的工程合并到汇总工程里
				for(BaseItem baseItem:project.getChildren()){
					sumProject.add(baseItem);
					SubProject sub = (SubProject) baseItem;
					sub.setId(sumProject.genUniqueID());
					sub.setTag(i);
				}
				//增加总计。
				int totalDec = sumProject.getProjectParam().getPrecision(this, "Total");
				project.getResultValueSet().addTo(sumProject.getResultValueSet());
				double tempTotal = FuncMath.roundFloatTo(sumProject.getTotal()+project.getTotal(), totalDec);
				sumProject.setTotal(tempTotal);
				CostItemUtil.handlZJHZQY(sumProject, sumProject.getResultValueSet(), totalDec);
				double zbjgclf = sumProject.getZBJGCLF() + project.getZBJGCLF();
				SurveyItem zbItem = sumProject.getSurvey().getItemByName("招标甲供材料费");
				if(zbItem!=null){
					zbItem.setEditValue(StringUtil.formatDecimalByDef(zbjgclf));
					zbItem.calcExpr();
				}
			}else{
				sumProject = project;
			}
		}
		//没有可汇总的工程
		if(sumProject == null)
			return null;
		//设置一个空的材料列表。
		MaterialList materialList = new MaterialList();
		sumProject.setMaterialList(materialList);
		materialList.setOwner(sumProject);
		//设置费用定额名称
		CostQuota costQuota = new CostQuota();
		SurveyItem sItem = sumProject.getSurvey().getItemByName("费用定额");
		if(sItem!=null){
			costQuota.setName(sItem.getValue());
		}
		sumProject.setCostQuota(costQuota);
		return sumProject;
	}
	/**
	 * Loads file i, using i as the model id. Failures inside the forked run cannot leave it
	 * directly, so their text is collected in sb and thrown as RemoteBusinessException once the
	 * dialog has returned. Exceptions from progress.run itself are only printed, and then the
	 * helper's project, possibly null, is returned.
	 */
	private Project readProjectFile(List<File> sumProjectFiles, int i) throws IOException, BusinessException {
		ProjectDataModel pdm = new ProjectDataModel();
		File file = sumProjectFiles.get(i);
		pdm.setId(i);
		pdm.setFilePath(file.getParent());
		pdm.setFileName(file.getName());
		final ProjectHelper helper = assembleProjectHelper(pdm);
		
		ProgressDialog progress = new ProgressDialog(null,"读取工程中");
		progress.setCancelable(false);
		final StringBuffer sb = new StringBuffer();
		try {
			progress.run(true, false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("读取中");
					helper.setProgressBar(jp);
					try {
						Project project = helper.getProjectCtrl().loadProject(false);
						helper.setProject(project);
					} catch (Exception e) {
						String localizedMessage = e.getLocalizedMessage();
						sb.append("读取工程失败：\n").append(localizedMessage);
					}
					// Puts a default progress tool back on the helper so it no longer reports to
					// this dialog's monitor.
					helper.setProgressBar(new DefaultProgressTool());
				}
			});
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
		if (sb.length()>0) {
			throw new RemoteBusinessException(sb.toString());
		}
		return helper.getProject();
	}
	
	private ProjectHelper assembleProjectHelper(ProjectDataModel pdm) {
		ProjectHelper helper = new ProjectHelper(pdm);
		helper.setProjectCtrl(new SumProjectCtrl());
		return helper;
	}

}
