/*
 * Copies project files in and out of the working area and registers the imported ones. Export is a
 * plain file copy. importProject fills the held model from the survey, picks the target folder,
 * refuses a target that is open or equal to the source, optionally replaces an existing file, and
 * then copies the file and saves the model. importTemp copies to an explicit target and saves the
 * model as a runtime library entry. Both imports fill and return the same model object held by the
 * instance.
 */
package com.drametia.mole.filemanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.FileMgrUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;

/**Project文件导入导出操作业务类
 */
public class ProjectImportExportOper
{
	/**
	 * 该Project所对应数据模型
	 */
	private ProjectDataModel genProDataModel = new ProjectDataModel();
	/**
	 * isSingle is not used; the model comes from the field initializer.
	 */
	public ProjectImportExportOper(boolean isSingle) {
	}
	
	/**把工程文件拷贝到目标文件
	 * @param expPdm 被导出的工程数据模型
	 * @param file 导出目标文件(用户选择)
	 */
	public void exportProject(ProjectDataModel expPdm,File file) throws IOException{
		FileUtil.copyFile(new File(expPdm.getPath()), file);
	}
	
	/**项目工程导入操作
	 * @param survey     该项目程序所对应设置属性信息
	 * @param srcFile    用以读取的文件源File对象
	 * @param desFile    导入目标文件
	 * @param isCover    存在同名文件时是否覆盖
	 */
	public ProjectDataModel importProject(Survey survey, File srcFile,File desFile,boolean isCover) throws IOException
	{
		FileMgrUtil.fillProjectDataMode(genProDataModel,survey);
		String desPath="";
		// With no import path set, the folder is the default work catalog followed by
		// ProjectDataModel.changeType of the survey item "编制类型".
		if(StringUtil.isStringEmptyOrNull(SystemPathInfo.getImportPath())){
			String type=SurveyUtil.getSurveyItemValue(survey, "编制类型");
			desPath=FileUtil.includeTrailingBackslash(SystemPathInfo.getDefaultWorkCatalog())+ProjectDataModel.changeType(type);
		}else{
			desPath= FileUtil.includeTrailingBackslash(SystemPathInfo.getImportPath());
		}
		File filedes=new File(desPath);
		if(!filedes.exists()) filedes.mkdirs();
		// The target keeps the source name unless desFile is given, in which case only desFile's
		// name is used and its folder is ignored.
		if(null==desFile)
			filedes=new File(desPath,srcFile.getName());
		else
			filedes=new File(desPath,desFile.getName());
		ProjectHelper openPrjHelper = ProjectHelperManager.getInstance().getProjectHelper(filedes);
		if(openPrjHelper != null){
			// A file already opened by a ProjectHelper cannot be replaced, so this throws before
			// the existence check.
			throw new IOException("文件" + filedes.getPath() + "已打开，无法覆盖。");
		}
		
		// Importing a file onto itself returns null without copying; the same check is repeated
		// before the copy.
		if(srcFile.equals(filedes)){
			return null;
		}
		//判断写路径名称是否存在文件,若存在判断是否覆盖否则放弃写入操作
		if(filedes.exists() && filedes.isFile())
		{
			
			// Without isCover, an existing file aborts the import with an IOException.
			if(!isCover)
				throw new IOException("工作区存在同名文件,请修改被导入的工程文件名称。");
			//删除工程文件
			boolean result=((IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class)).deleteFile(filedes.getPath());
			// After the privilege service delete, it waits one second and then relies only on
			// whether the file is gone, overriding the service's return value; if interrupted, the
			// service result stands.
			try {
				Thread.sleep(1000);
				result = !filedes.exists();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!result){
				// A failed delete shows a dialog and returns null instead of throwing.
				DialogAssistant.openInfomation("删除旧文件时异常，覆盖失败，请重试。");					
				return null;
			}
		}
		
		if(srcFile.equals(filedes)){
			return null;
		}
		FileUtil.copyFile(srcFile, filedes);		
		if(null==desFile)
			genProDataModel.setFileName(srcFile.getName());
		else
			genProDataModel.setFileName(desFile.getName());
		genProDataModel.setFilePath(FileUtil.includeTrailingBackslash(desPath));
		FileMgrUtil.saveImportProject(genProDataModel);
		// Only overwriting imports also update the stored project content after saving.
		if(isCover)
			FileMgrUtil.updatePrjContent(genProDataModel);
		return genProDataModel;
	}
	/**运行库导入操作
	 * @param survey     该项目程序所对应设置属性信息
	 * @param srcFile    用以读取的文件源File对象
	 * @param desFile    导入目标文件
	 */
	public ProjectDataModel importTemp(Survey survey, File srcFile,File desFile) throws IOException
	{
		FileMgrUtil.fillProjectDataMode(genProDataModel,survey);
		
		//目标文件所在文件夹
		String desName="";
		// The parent folder is the absolute path up to the last separator. When pos is not above
		// zero, nothing is copied and the model is saved with only the survey data.
		int pos=desFile.getAbsolutePath().lastIndexOf(File.separator);		
		if (pos > 0) {
			desName = desFile.getAbsolutePath().substring(0, pos);
			File filedes=new File(desName);
			if(!filedes.exists()) filedes.mkdirs();
				
			//目标文件已存在则先删除
			if(desFile.exists() && desFile.isFile()){
				// An existing target file is deleted before the copy.
				desFile.delete();			
			}
			
			FileUtil.copyFile(srcFile, desFile);
			genProDataModel.setFileName(desFile.getName());
			genProDataModel.setFilePath(FileUtil.includeTrailingBackslash(desName));
		}
		FileMgrUtil.saveImportTemp(genProDataModel);
		return genProDataModel;
	}

}
