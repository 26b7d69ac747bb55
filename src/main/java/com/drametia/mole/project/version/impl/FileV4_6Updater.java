/*
 * Reloads a fixed set of policy files for projects on the 13 cost quota and applies them through
 * the project's PolicyExecutor. It builds the list of policy names, with one extra name for the
 * 13FJ quota, and reads each <name>.pol file from the quota's policy folder as XStream XML. The
 * files it can read, together with the executor's last policy files, go to updatePolcyFiles. The
 * constructor hands "4.7" to the base class.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.DateConveter;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**工程文件版本号4.6的升级处理<br>
 * 13定额的工程重新载入指定的政策文件并更新<br>
 * */
public class FileV4_6Updater extends AbstractUpdater {

    private static final String VERSION = "4.7";//需要升级的版本号

    /**
     * 指定获取的工程升级器的版本号
     */
    public FileV4_6Updater(){
        super(VERSION);
    }
    
    @Override
    public void updateProject(Project project,boolean isTestProcess) {
    	//只处理13定额的工程
    	if(!CostQuotaUtil.is13CostQuota(project)){
    		return;
    	}
    	PolicyExecutor executor = project.getExecutor();
    	//需要重新载入的政策文件名称
    	List<String> policyNames = CollectionUtil.createList(new String[]{"闽建筑函[2015]63号文","闽建筑函[2014]156号文","闽建筑[2012]40号文","闽建筑[2011]6号文"});
    	// The 13FJ check comes after the 13 check, so it adds its name on top of the four shared
    	// ones.
    	if(CostQuotaUtil.is13FJCostQuota(project)){
    		policyNames.add("闽建价[2015]28号文");
    	}
    	String folder=SystemPathInfo.getPolicyFilePath(project.getCostQuotaName());
    	//提取出相关的程序文件
    	List<PolicyFile> contentPolicies = getContentPolicyFiles(policyNames, folder);
    	// The selection holds the freshly read files first, then the executor's last ones; the
    	// read files alone are also passed as the third argument.
    	List<PolicyFile> selectPolicyFiles=new ArrayList<PolicyFile>();
		selectPolicyFiles.addAll(contentPolicies);
		List<PolicyFile> lastPolicyFiles = executor.getLastPolicyFiles();
		if(!CollectionUtil.isEmpty(lastPolicyFiles)){
			selectPolicyFiles.addAll(lastPolicyFiles);
		}
    	//更新工程
		executor.updatePolcyFiles(project, selectPolicyFiles, contentPolicies);
    }

	/**
	 * 获取相应的程序文件
	 * @param policyNames
	 * @param folder
	 * @return 能读取到的程序文件
	 */
	private List<PolicyFile> getContentPolicyFiles(List<String> policyNames,
			String folder) {
		List<PolicyFile> contentPolicys=new ArrayList<PolicyFile>();
		for(String policyName : policyNames){
			// Example: folder F and name N give F, the platform separator, N and ".pol".
			String filePath=folder+File.separator+policyName+".pol";
			PolicyFile policyFile = readPolicyFromFile(filePath);
			// Files that cannot be read are left out, so the result can be shorter than
			// policyNames or empty.
			if(policyFile == null){
				continue;
			}
			contentPolicys.add(policyFile);
		}
		return contentPolicys;
	}
	
	private PolicyFile readPolicyFromFile(String filePath) {
		PolicyFile policyFile=null;
		try {
			XStream xs = PersistentUtil.getXStream();
			xs.registerConverter(new DateConveter());
			policyFile = (PolicyFile)PersistentUtil.loadFromXML(xs, new File(filePath));
		} catch (IOException e) {
			e.printStackTrace();
			return policyFile;
		}
		return policyFile;
	}
}
