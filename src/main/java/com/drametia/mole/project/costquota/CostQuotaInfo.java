/*
 * Builds the unit project type names for one cost quota file, once, at construction. It reads the
 * quota, takes its "单位工程类别" condition option and copies each option item's name into the list. A
 * missing file, unreadable quota, absent option or empty item list all leave the list empty
 * without throwing.
 */
package com.drametia.mole.project.costquota;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CostQuotaInfo {
	
	private List<String> projectTypes=new ArrayList<String>();
	
	public CostQuotaInfo(File file){
		getUnitProjectTypes(file);
	}
	
	public List<String> getProjectTypes() {
		return projectTypes;
	}

	private void getUnitProjectTypes(File file){
		if(!file.exists()||!file.isFile()){
			return;
		}
		// Only the file name goes to the reader, which finds the quota itself; the File argument
		// serves the existence check above.
		CostQuota costQuota=CostQuotaUtil.readCostQuotaFrom(file.getName());
		if(costQuota==null){
			return;
		}
		Option option=costQuota.getCondOption("单位工程类别", null);
		if(option==null){
			return;
		}
		List<OptionItem> optionItemList=option.getOptionItemList();
		if(CollectionUtil.isEmpty(optionItemList)){
			return;
		}
		for(OptionItem item:optionItemList){
			projectTypes.add(item.getName());
		}
	}
}
