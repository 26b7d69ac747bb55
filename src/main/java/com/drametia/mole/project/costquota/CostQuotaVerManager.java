/*
 * Keeps static caches, keyed by quota name, of cost quota file versions and unit project types,
 * and brings a loaded Project up to the quota found on disk. trySyncToNewVersion gets the folder
 * version through getFileVerInFolder, which fills FILE_VER_MAPPING on first use. When that version
 * is numerically higher than the project's, it swaps in the re-read quota and then runs the
 * updaters. The updaters are found once in the static initializer and kept sorted, so each one
 * whose needsUpdate accepts the project runs in ascending version order.
 */
package com.drametia.mole.project.costquota;

import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.costquota.inf.AbstractCostQuotaUpdater;
import com.drametia.mole.project.costquota.inf.ICostQuotaUpdater;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostQuotaVerManager {
	/**
	 * Stored when the quota file is missing or unreadable; isVersionHigher parses it as 0, the
	 * same value it uses for an unparsable version.
	 */
	private static final String FAIL_VER="0";
	/**
	 * Entries are only added or overwritten, never removed, so a cached version stays until
	 * addFileVer replaces it.
	 */
	private static Map<String,String> FILE_VER_MAPPING=new HashMap<String,String>();
	/**
	 * Filled lazily by getUnitProject, one CostQuotaInfo per quota name.
	 */
	public static Map<String,CostQuotaInfo> COSTQUOTAINFO_MAPPING=new HashMap<String,CostQuotaInfo>();
	/**
	 * Sorted once, at class load, by main version and then sub version.
	 */
	private static final List<AbstractCostQuotaUpdater> COSTQUOTA_UPDATERS=new ArrayList<AbstractCostQuotaUpdater>();
	
	static{
		// Each class from the imp package that extends AbstractCostQuotaUpdater is created through
		// its no-arg constructor; one that fails to instantiate is printed and skipped.
		List<Class<?>> updateClasses=ClassUtil.getClasses(CostQuotaVerManager.class.getClassLoader(),"com.drametia.mole.project.costquota.imp",false);
		if(!CollectionUtil.isEmpty(updateClasses)){
			for(Class<?> cls:updateClasses){
				if(AbstractCostQuotaUpdater.class.isAssignableFrom(cls)){
					try {
						AbstractCostQuotaUpdater updater=(AbstractCostQuotaUpdater)cls.newInstance();
						COSTQUOTA_UPDATERS.add(updater);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			Collections.sort(COSTQUOTA_UPDATERS, new Comparator<AbstractCostQuotaUpdater>(){

				// Collections.sort is stable, so updaters with equal main and sub versions keep
				// the order in which the classes were found.
				@Override
				public int compare(AbstractCostQuotaUpdater updater1, AbstractCostQuotaUpdater updater2) {
					int m1=updater1.getMainVersion();
					int s1=updater1.getSubVersion();
					int m2=updater2.getMainVersion();
					int s2=updater2.getSubVersion();
					if(m1==m2){
						return s1-s2;
					}
					return m1-m2;
				}
			});
		}
	}

	public static List<String> getUnitProject(String costQuotaName){
		// A cached result is returned even when its list is empty, so a quota whose file was
		// missing is not checked again.
		CostQuotaInfo result=COSTQUOTAINFO_MAPPING.get(costQuotaName);
		if(result!=null){
			return result.getProjectTypes();
		}
		File f=getCostQuotaFilePath(costQuotaName);
		CostQuotaInfo costQuotaInfo=new CostQuotaInfo(f);
		COSTQUOTAINFO_MAPPING.put(costQuotaName, costQuotaInfo);
		return costQuotaInfo.getProjectTypes();
	}
	
	/**
	 * 算法：先从以前保存的映射里读取，未找到则搜索文件；文件不存在或读取失败时版本为"0"
	 * @param costQuotaName
	 * @return
	 */
	public static String getFileVerInFolder(String costQuotaName){
		// containsKey is tested rather than a null get, so a stored "0" counts as already looked
		// up.
		if(!FILE_VER_MAPPING.containsKey(costQuotaName)){
			//在映射中没有时，去找
			searchAddFileVer(costQuotaName);
		}
		// Null or empty names store nothing, so they come back as null here.
		return FILE_VER_MAPPING.get(costQuotaName);
	}
	
	/**
	 * Unlike searchAddFileVer, this overwrites an existing entry with the quota's own name and
	 * version.
	 */
	public static void addFileVer(CostQuota costQuota){
		if(costQuota==null){
			return;
		}
		String name=costQuota.getName();
		String version=costQuota.getVersion();
		FILE_VER_MAPPING.put(name, version);
	}
	
	public static void searchAddFileVer(CostQuota costQuota){
		if(costQuota==null){
			return;
		}
		String costQuotaName=costQuota.getName();
		searchAddFileVer(costQuotaName);
	}
	
	public static void searchAddFileVer(String costQuotaName){
		if(costQuotaName==null||"".equals(costQuotaName)){
			return;
		}
		// An existing entry, including the fail version, is kept as is.
		if(FILE_VER_MAPPING.containsKey(costQuotaName)){//映射中还有，就不需要找了
			return;
		}
		File costQuotaFile=getCostQuotaFilePath(costQuotaName);
		// A null or nonexistent path records "0" instead of reading.
		if(costQuotaFile!=null&&costQuotaFile.exists()){
			readVersionFromFile(costQuotaName,costQuotaFile);
		}else{
			FILE_VER_MAPPING.put(costQuotaName, FAIL_VER);
		}
	}
	
	/**
	 * 从文件中读取版本号
	 * @param name
	 * @param file
	 */
	private static void readVersionFromFile(String name,File file){
		// The quota is read by name; a null result records the fail version instead of its
		// version.
		CostQuota costQuota=CostQuotaUtil.readCostQuotaFrom(name);
		if(costQuota==null){
			FILE_VER_MAPPING.put(name, FAIL_VER);
		}else{
			FILE_VER_MAPPING.put(name, costQuota.getVersion());
		}
	}
	
	private static File getCostQuotaFilePath(String costQuotaName){
		return CostQuotaUtil.getCostQuotaFilePath(costQuotaName);
	}
	
	public static void trySyncToNewVersion(Project project){
		// A project without a quota, or a quota with a blank name, is left untouched.
		if(project==null||project.getCostQuota()==null){
			return;
		}
		String name=project.getCostQuota().getName();
		if(name==null||"".equals(name.trim())){
			return;
		}
		String folderVersion=getFileVerInFolder(name);
		String  projectVersion=project.getCostQuota().getVersion();

		//算法：目录中版本号大则读取新的，并且同步数据
		if(!isVersionHigher(projectVersion, folderVersion)){
			return;
		}
		CostQuota newQuota=CostQuotaUtil.readCostQuotaFrom(name);
		if(newQuota!=null){
			// The project gets the new quota before the executor applies it. The lookup name is
			// then set back on the new quota.
			project.setCostQuota(newQuota);
			project.getExecutor().appyToNewCostQuota(project);
			newQuota.setName(name);
		}
		// Runs even when the re-read returned null. It is passed the project's version from before
		// the swap, which each needsUpdate is checked against.
		updateWhenNeeded(projectVersion,project);
	}
	
	/**
	 * 需要更新的时候就去更新
	 * @param version
	 * @param project
	 */
	public static void updateWhenNeeded(String version,Project project){
		// An exception from any updater stops the ones after it; the trace is printed and the
		// method returns normally.
		try{
		for(ICostQuotaUpdater updater:COSTQUOTA_UPDATERS){
			if(updater.needsUpdate(project, version)){
				updater.updateCostQuota(project);
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//新增的版本是比旧的高的话就返回true
	private static boolean isVersionHigher(String oldVersion,String newVersion){
		// Both strings are parsed as doubles, and either one that fails to parse counts as 0.
		// Example: old "1.8" and new "2.0" give 1.8 < 2.0, so true; equal values give false.
		double oldv=0;
		double newv=0;
		try{
			oldv=Double.valueOf(StringUtil.getStringWhetherNull(oldVersion));
		}catch(NumberFormatException e){
			;
		}
		try{
			newv=Double.valueOf(StringUtil.getStringWhetherNull(newVersion));
		}catch(NumberFormatException e){
			;
		}
		if(oldv<newv){
			return true;
		}
		return false;
	}
}
