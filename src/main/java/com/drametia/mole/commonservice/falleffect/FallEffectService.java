/*
 * Loads encrypted XML fall-effect configurations into a static cache keyed by spec, then answers
 * lookups of condition-group sort tables, conditions, option operations, excluded quotas and
 * filters from that cache. openFallEffectFile must run first: it decrypts each .xml file in a
 * directory, parses it through ConfigAssistant, and stores each SpecFallEffect under its spec. It
 * then loads the ManualCGGroupModel list from the path given by SystemPathInfo. Lookup methods
 * serialize-copy the cached sort tables before changing them, and append options from matching
 * manual models to the copies, so the cache itself stays unchanged across calls.
 * writeManualCGJXCond saves edited manual models to the same path that readManualCGJXCond reads.
 */
package com.drametia.mole.commonservice.falleffect;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.CodeRange;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXConGroup;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.JXOption;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.NoJXQuota;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffect;
import com.drametia.mole.commonservice.falleffect.model.SpecFallEffect;
import com.drametia.mole.commonservice.falleffect.model.SpecFalleffectFilter;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static, so every caller in the process shares one cache.
 */
public class FallEffectService
{

	// -----------------------Field-------------------------------------------------
	//条件组名称
	private static String SORT_NAME = "建筑物檐高";
	//条件编号
	private static String CONDTION_NO = "0010";


	/**
	 * Manual models that get merged into matching sort tables; null when the manual file is absent
	 * or does not parse to a list. It is set at the end of openFallEffectFile and reloaded by
	 * getConGroupSort and getConditionGroups, while the other lookups use whatever value is
	 * already held.
	 */
	private static List<ManualCGGroupModel> manulDate;
	/**
	 * Maps spec code to parsed configuration. Only openFallEffectFile fills it and nothing clears
	 * it, so a spec loaded earlier stays until a later file with the same spec replaces it.
	 */
	private static Map<String, SpecFallEffect> fallEffectData = new HashMap<String, SpecFallEffect>();
	private static final String FALLEFFECT_FILE_EXT = ".xml";
	/**
	 * Key handed to AESUtils.decryptFile for every configuration file read by readFile.
	 */
	public static final String COST_QUOTA_KEY = "<AES_KEY_PLACEHOLDER>";

	/**
	 * Returns null for a spec that no loaded file declared, or when openFallEffectFile has not
	 * run; the returned object is the cached one, not a copy.
	 */
	public static SpecFallEffect getFallEffect(String spec)
	{
		return fallEffectData.get(spec);
	}

	/**
	 * A missing directory, or one with no .xml files, returns without touching the cache or the
	 * manual models. Each file gets its own ConfigAssistant registered with the same model
	 * classes, and a file whose root is not a SpecFallEffect is skipped without notice.
	 * File.listFiles gives no fixed order, so when two files share a spec, which one wins is not
	 * defined.
	 */
	public static void openFallEffectFile(String filePath)
	{
		File dir = new File(filePath);
		if (!dir.exists())
		{
			return;
		}
		File[] files = dir.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(FALLEFFECT_FILE_EXT);
			}
		});
		if (CollectionUtil.isEmpty(files))
		{
			return;
		}
		for (File file : files)
		{
			ConfigAssistant assistant = new ConfigAssistant();
			assistant.addLoaderByClass(FallEffectService.class);
			assistant.autoMark(SpecFallEffect.class, AdjustEffect.class, CodeRange.class, JXCondition.class,
					JXConGroup.class, JXConGroupSort.class, JXOption.class, NoJXQuota.class, OptionOperate.class,
					QuotaEffect.class, SpecFalleffectFilter.class);
			// The decrypted content comes back as an in-memory stream, which is closed after
			// parsing below.
			InputStream inputStream = readFile(file.getPath());
			if (inputStream == null)
			{
				return;
			}
			Object data = assistant.readConfig(inputStream);
			if (data instanceof SpecFallEffect)
			{
				SpecFallEffect fallEffect = (SpecFallEffect) data;
				fallEffectData.put(fallEffect.getSpec(), fallEffect);
			}
			IOUtil.close(inputStream);
		}
		// Manual models load only after all configuration files are read, and they replace any
		// earlier list.
		manulDate = readManualCGJXCond();
	}

	/**
	 * Decrypts the whole file into a memory buffer and wraps the bytes for reading. A decryption
	 * failure is printed and swallowed, so the caller receives whatever bytes were written before
	 * the failure, possibly none.
	 */
	private static InputStream readFile(String path)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		try
		{
			AESUtils.decryptFile(COST_QUOTA_KEY, path, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		byte[] fileContents = out.toByteArray();
		if (fileContents == null)
		{
			return null;
		}
		return new ByteArrayInputStream(fileContents);
	}


	/**
	 * 读取手动线高线留边模型数据
	 * 
	 */
	public static List<ManualCGGroupModel> readManualCGJXCond()
	{
		// Without the file there is nothing to read, so callers get null rather than an empty
		// list.
		if (!hasManualCGJXFile())
		{
			return null;
		}
		ConfigAssistant assistant = new ConfigAssistant();
		// Same class registrations and alias as writeManualCGJXCond, so what one writes the other
		// can parse.
		assistant.autoMark(ManualCGGroupModel.class, OptionOperate.class, JXOption.class, AdjustEffect.class);
		assistant.alias(ManualCGGroupModel.class, "CGConGroup");
		Object object = assistant.readConfig(SystemPathInfo.getManualCGJXPath());
		// Any other root type, including a single model, yields null.
		if (object instanceof List)
		{
			return (List<ManualCGGroupModel>) object;
		}
		return null;
	}

	/**
	 * 将手动线高线留边条件组写入手动线高线留边xml文件
	 * 
	 */
	public static void writeManualCGJXCond(List<ManualCGGroupModel> lst) {
		// A null or empty list leaves any existing file as it is, so this method cannot clear the
		// manual file.
		if(CollectionUtil.isEmpty(lst))
		{
			return;
		}
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.autoMark(ManualCGGroupModel.class, OptionOperate.class, JXOption.class, AdjustEffect.class);
		assistant.alias(ManualCGGroupModel.class, "CGConGroup");
		try {
			String manualCGJXPath = SystemPathInfo.getManualCGJXPath();
			// Creates missing parent directories so the save can succeed when the folder does not
			// yet exist.
			new File(manualCGJXPath).getParentFile().mkdirs();
			assistant.saveToXML(lst,manualCGJXPath);
		} catch (IOException e) {
			// Write failures are only printed; the caller is not told.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 是否存在手动线高线留边条件文件
	 * 
	 */
	public static boolean hasManualCGJXFile(){
		File file = new File(SystemPathInfo.getManualCGJXPath());
		return file.exists();
	}
	
	/**
	 * 获得条件组排序表的条件组表
	 * 
	 * @param specCode
	 *            规格代码
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件组表集合
	 */
	public static List<JXConGroupSort> getGroupSorts(String specCode, String filePath) {
		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return null;
		}
		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		List<JXConGroupSort> lstGroupSorts = null;
		// Returns null, not an empty list, when the spec is unknown or has no sort tables.
		if (groupSorts != null && !groupSorts.isEmpty()) {
			// Working on a serialized copy keeps the appended manual options out of the cache, so
			// repeated calls do not pile the same options onto the cached conditions.
			lstGroupSorts = deepCopy(groupSorts);
			if(!CollectionUtil.isEmpty(manulDate))
				queryManualCGJX(lstGroupSorts);
		}
		return lstGroupSorts;
	}

	// 查找手动线高线时新增的条件，并与条件合并
	private static void queryManualCGJX(List<JXConGroupSort> lstGroupSorts) {
		for (JXConGroupSort jxSort : lstGroupSorts) {
			queryManualCGJX(jxSort);
		}
	}

	private static void queryManualCGJX(JXConGroupSort jxSort) {
		if (jxSort == null) {
			return;
		}
		String spec = jxSort.getSpec();
		String name = jxSort.getName();
		// Only the TJ05 and ZS05 specs take manual additions, and only in the sort table whose
		// name equals SORT_NAME ignoring case.
		if (!("TJ05".equals(spec) || "ZS05".equals(spec))) {
			return;
		}

		if (!StringUtil.sameStrIgnoreCase(SORT_NAME, name)) {
			return;
		}

		queryManualCGJX(jxSort, spec);
	}

	// 查找手动线高线时新增的条件，并与条件合并
	private static void queryManualCGJX(JXConGroupSort jxSort, String spec) {
		JXConGroup conGroup = jxSort.getConGroup();
		if (conGroup == null) {
			return;
		}
		List<JXCondition> conditions = conGroup.getConditions();
		queryManualCGJX(spec, conditions);
	}

	/**
	 * Only the first condition whose number equals CONDTION_NO, ignoring case, receives the manual
	 * options, and the loop stops there even when no manual model matches. Example: for spec ZS05
	 * with conditions numbered 0005 and 0010, the conditions of the manual model named SORT_NAME
	 * with spec ZS05 and number 0010 are appended to the second condition's option list.
	 */
	private static void queryManualCGJX(String spec, List<JXCondition> conditions) {
		if (CollectionUtil.isEmpty(conditions)) {
			return;
		}
		
		
		for (JXCondition condition : conditions) {
			if(!StringUtil.sameStrIgnoreCase(CONDTION_NO, condition.getConNo()))
				continue;
			List<OptionOperate> optionOperates = condition.getOptionOperates();

			List<OptionOperate> options = searchManualOptionOperates(spec);
			
			if(!CollectionUtil.isEmpty(options))
				optionOperates.addAll(options);
			break;
		}
	}
	
	/*
	 *  在文件里查找是否有对应的操作集并返回
	 */
	public static List<OptionOperate> searchManualOptionOperates(String spec){
		// Returns the conditions of the first manual model whose name, spec and condition number
		// match SORT_NAME, the given spec and CONDTION_NO; returns null when none match or no
		// models are loaded.
		if(CollectionUtil.isEmpty(manulDate))
		{
			return null;
		}
		for(ManualCGGroupModel model:manulDate)
		{
			if(!matchPro(model, SORT_NAME, spec, CONDTION_NO)){
				continue;
			}
			return model.getConditions();
		}
		return null;
	}
	
	//特性匹配
	private static boolean matchPro(ManualCGGroupModel model, String name, String spec, String conNo){
		// All three fields must match, each compared ignoring case.
		if(StringUtil.sameStrIgnoreCase(model.getName(), name) && StringUtil.sameStrIgnoreCase(model.getSpec(), spec) 
				&& StringUtil.sameStrIgnoreCase(model.getConNo(), conNo))
			return true;
		return false;
	}

	/**
	 * 获得多个条件组排序表取得的条件组表
	 * 
	 * @param specCode
	 *            规格
	 * @param strSortName
	 *            条件排序表名列表
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件组列表
	 */
	public static List<JXConGroupSort> getGroupSorts(String specCode, String strSortName, String filePath) {
		// Each name in the semicolon-separated list is looked up separately through getGroupSort,
		// so each table found is its own copy with the manual merge applied. Names with no table
		// are dropped: for "A;B;C" where only A and C exist, two entries come back, and the result
		// is never null.
		List<JXConGroupSort> lstGroupSorts = new ArrayList<JXConGroupSort>();
		String[] sortNames = strSortName.split(";");
		for (String sortName : sortNames) {
			JXConGroupSort groupSort = getGroupSort(specCode, sortName, filePath);
			if (groupSort != null) {
				lstGroupSorts.add(groupSort);
			}
		}
		return lstGroupSorts;
	}

	public static List<JXConGroupSort> getAllGroupSorts() {
		// Sort tables from every spec are gathered before one copy is made; HashMap iteration
		// gives no fixed order across specs.
		Set<java.util.Map.Entry<String, SpecFallEffect>> entrySet = fallEffectData.entrySet();
		List<JXConGroupSort> list = new ArrayList<JXConGroupSort>();
		for (Map.Entry<String, SpecFallEffect> entry : entrySet) {
			SpecFallEffect value = entry.getValue();
			List<JXConGroupSort> conGroupSorts = value.getConGroupSorts();
			if (CollectionUtil.isEmpty(conGroupSorts)) {
				continue;
			}
			list.addAll(conGroupSorts);
		}
		List<JXConGroupSort> allItems = deepCopy(list);
		if(!CollectionUtil.isEmpty(allItems))
		{
			queryManualCGJX(allItems);
		}
		return allItems;
	}

	/**
	 * 获得指定条件组排序表序的数据
	 * 
	 * @param specCode
	 *            规格
	 * @param sortName
	 *            条件排序表名
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件组列表对象
	 */
	public static JXConGroupSort getGroupSort(String specCode, String sortName, String filePath) {
		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return null;
		}

		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		if (CollectionUtil.isEmpty(groupSorts)) {
			return null;
		}
		List<JXConGroupSort> newGroupSorts = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort groupSort : groupSorts) {
			// Collects every sort table with this name, but only the first one survives below;
			// later duplicates are dropped.
			if (StringUtil.sameStr(sortName, groupSort.getName())) {
				newGroupSorts.add(groupSort);
			}
		}
		if (CollectionUtil.isEmpty(newGroupSorts)) {
			return null;
		}

		JXConGroupSort groupSort = null;
		List<JXConGroupSort> deepCopy = deepCopy(newGroupSorts);
		groupSort = deepCopy.get(0);
		
		// Uses the manual models already held, without reading the file again.
		if(!CollectionUtil.isEmpty(manulDate))
		{
			queryManualCGJX(groupSort);
		}
		
		return groupSort;
	}

	/**
	 * Conditions from every spec are returned as copies without the manual merge, so manual
	 * options never appear here.
	 */
	public static List<JXCondition> getAllConditions() {
		Set<java.util.Map.Entry<String, SpecFallEffect>> entrySet = fallEffectData.entrySet();
		List<JXCondition> list = new ArrayList<JXCondition>();
		for (Map.Entry<String, SpecFallEffect> entry : entrySet) {
			SpecFallEffect value = entry.getValue();
			List<JXConGroupSort> conGroupSorts = value.getConGroupSorts();
			if (CollectionUtil.isEmpty(conGroupSorts)) {
				continue;
			}
			for (JXConGroupSort jxConGroupSort : conGroupSorts) {
				JXConGroup conGroup = jxConGroupSort.getConGroup();
				List<JXCondition> conditions = conGroup.getConditions();
				if(!CollectionUtil.isEmpty(conditions)){
					list.addAll(conditions);
				}
			}
		}
		return deepCopy(list);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> getAllItems(Class<?> type) {
		Set<java.util.Map.Entry<String, SpecFallEffect>> entrySet = fallEffectData.entrySet();
		List<T> list = new ArrayList<T>();
		for (Map.Entry<String, SpecFallEffect> entry : entrySet) {
			SpecFallEffect value = entry.getValue();

			if (type.isInstance(value)) {
				list.add((T) value);
			}

			List<JXConGroupSort> conGroupSorts = value.getConGroupSorts();
			if (!CollectionUtil.isEmpty(conGroupSorts)) {
				for (JXConGroupSort jxConGroupSort : conGroupSorts) {
					if (type.isInstance(jxConGroupSort)) {
						list.add((T) jxConGroupSort);
					}

					JXConGroup conGroup = jxConGroupSort.getConGroup();
					if (conGroup != null) {
						List<JXCondition> conditions = conGroup.getConditions();
						if (!CollectionUtil.isEmpty(conditions) && type == JXCondition.class) {
							list.addAll((Collection<? extends T>) conditions);
						}
					}
				}
			}

			SpecFalleffectFilter filter = value.getSpecFalleffectFilter();
			if (filter != null && type.isInstance(filter)) {
				list.add((T) filter);
			}

			List<NoJXQuota> quotas = value.getQuotas();
			if (!CollectionUtil.isEmpty(quotas) && type == NoJXQuota.class) {
				list.addAll((Collection<? extends T>) quotas);
			}
		}
		if (list != null && !list.isEmpty()) {
			return deepCopy(list);
		}
		return null;
	}

	/**
	 * 获得指定条件组排序表序的数据
	 * 
	 * @param specCode
	 *            规格
	 * @param sortName
	 *            条件排序表名
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件组排序表对象
	 */
	public static JXConGroupSort getConGroupSort(String specCode, String sortName, String filePath) {
		SpecFallEffect fallEffect = getFallEffect(specCode);

		if (fallEffect == null) {
			return null;
		}

		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		if (CollectionUtil.isEmpty(groupSorts)) {
			return null;
		}

		List<JXConGroupSort> newGroupSorts = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort groupSort : groupSorts) {
			if (StringUtil.sameStr(sortName, groupSort.getName())) {
				newGroupSorts.add(groupSort);
			}
		}

		if (CollectionUtil.isEmpty(newGroupSorts)) {
			return null;
		}

		List<JXConGroupSort> deepCopy = deepCopy(newGroupSorts);
		JXConGroupSort jxConGroupSort = deepCopy.get(0);
		
		// Reloads the manual file before merging, so edits saved by writeManualCGJXCond show up at
		// once. This also replaces the shared manulDate for every later lookup, and a missing file
		// sets it to null.
		manulDate = readManualCGJXCond();
		if(!CollectionUtil.isEmpty(manulDate))
		{
			queryManualCGJX(jxConGroupSort);
		}
		
		return jxConGroupSort;
	}

	/**
	 * 查询条件组排序表的指定条件数据
	 * 
	 * @param specCode
	 *            规格
	 * @param sortName
	 *            条件组排序表名
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件集合的列表
	 */
	public static List<JXCondition> getConditionGroups(String specCode, String sortName, String filePath) {
		// A null or empty spec returns null before any lookup.
		if (StringUtil.isStringEmptyOrNull(specCode)) {
			return null;
		}

		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return null;
		}

		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		if (CollectionUtil.isEmpty(groupSorts)) {
			return null;
		}
		List<JXConGroupSort> newGroupSorts = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort groupSort : groupSorts) {
			if (StringUtil.sameStr(sortName, groupSort.getName())) {
				newGroupSorts.add(groupSort);
			}
		}
		if (CollectionUtil.isEmpty(newGroupSorts)) {
			return null;
		}
		List<JXConGroupSort> deepCopy = deepCopy(newGroupSorts);

		JXConGroupSort jxConGroupSort = deepCopy.get(0);
		// Same reload of the shared manual models as in getConGroupSort.
		manulDate = readManualCGJXCond();
		if(!CollectionUtil.isEmpty(manulDate))
		{
			queryManualCGJX(jxConGroupSort);
		}
		JXConGroup group = jxConGroupSort.getConGroup();
		// The returned conditions belong to the copy, so callers may change them without affecting
		// the cache.
		return group.getConditions();
	}

	/**
	 * 查询条件组排序表的指定条件数据
	 * 
	 * @param specCode
	 *            规格
	 * @param sortName
	 *            条件组排序表名
	 * @param grpName
	 *            条件组名
	 * @param filePath
	 *            留边xml文件路径
	 * @return 条件集合对象
	 */
	public static JXCondition getConditionGroup(String specCode, String sortName, String grpName, String filePath) {

		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return null;
		}
		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		if (CollectionUtil.isEmpty(groupSorts)) {
			return null;
		}
		List<JXConGroupSort> newGroupSorts = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort groupSort : groupSorts) {
			if (StringUtil.sameStr(sortName, groupSort.getName())) {
				newGroupSorts.add(groupSort);
			}
		}
		if (CollectionUtil.isEmpty(newGroupSorts)) {
			return null;
		}

		List<JXConGroupSort> deepCopy = deepCopy(newGroupSorts);
		JXConGroupSort jxConGroupSort = deepCopy.get(0);

		if (!CollectionUtil.isEmpty(manulDate)) {
			queryManualCGJX(jxConGroupSort);
		}

		JXConGroup group = jxConGroupSort.getConGroup();
		// Matches grpName against the condition name, not its number. The first match wins, and
		// null means no condition has that name.
		for (JXCondition condition : group.getConditions()) {
			if (condition.getConName().equals(grpName)) {
				return condition;
			}

		}
		return null;
	}

	/**
	 * 查询条件组排序表的指定条件数据
	 * 
	 * @param specCode
	 *            规格
	 * @param sortName
	 *            条件组排序表名
	 * @param grpName
	 *            条件组名
	 * @param optName
	 *            选项名
	 * @param filePath
	 *            留边xml文件路径
	 * @return 选项对应的操作列表
	 */
	public static List<IOperate> queryOperates(String specCode, String sortName, String grpName, String optName,
			String filePath) {
		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return null;
		}
		List<JXConGroupSort> groupSorts = fallEffect.getConGroupSorts();
		if (CollectionUtil.isEmpty(groupSorts)) {
			return null;
		}
		List<JXConGroupSort> newGroupSorts = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort groupSort : groupSorts) {
			if (StringUtil.sameStr(sortName, groupSort.getName())) {
				newGroupSorts.add(groupSort);
			}
		}
		if (CollectionUtil.isEmpty(newGroupSorts)) {
			return null;
		}
		// 遍历选项操作
		List<IOperate> lstOperates = null;
		// Copies every sort table with the name and merges manual options into all of them, unlike
		// getGroupSort, which keeps only the first.
		List<JXConGroupSort> deepCopy = deepCopy(newGroupSorts);
		if (!CollectionUtil.isEmpty(manulDate)) {
			queryManualCGJX(deepCopy);

		}
		// The inner break stops only within one condition. A later condition or sort table with
		// the same names overwrites lstOperates, so the last match is returned, or null when
		// nothing matches.
		for (JXConGroupSort groupSort : deepCopy) {
			JXConGroup group = groupSort.getConGroup();
			List<JXCondition> lstConditionGroups = group.getConditions();
			for (JXCondition conditionGroup : lstConditionGroups) {
				if (conditionGroup.getConName().equals(grpName)) {
					List<OptionOperate> optOperations = conditionGroup.getOptionOperates();

					// 每个条件组只取第一个匹配的选项
					for (OptionOperate optOperate : optOperations) {
						String optionName = optOperate.getOption().getOptionName();
						if (optionName != null && optionName.equals(optName)) {
							lstOperates = optOperate.getOperates();
							break;
						}
					}
				}
			}
		}
		return lstOperates;
	}

	/**
	 * 查询规格是否支持含有非线高线的指定报价表
	 * 
	 * @param specCode
	 *            规格
	 * @param quotaCode
	 *            非线高线报价表编号
	 * @param filePath
	 *            留边xml文件路径
	 * @return boolean
	 */
	public static boolean isSupportQuota(String specCode, String quotaCode, String filePath) {
		// Unknown specs, and specs without an exclusion list, support every quota; false is
		// returned only for a quota code listed in the spec's NoJXQuota entries. Example: with
		// listed codes Q1 and Q2, asking for Q2 gives false and Q3 gives true.
		SpecFallEffect fallEffect = getFallEffect(specCode);
		if (fallEffect == null) {
			return true;
		}
		List<NoJXQuota> lstNonQuotas = fallEffect.getQuotas();
		if (CollectionUtil.isEmpty(lstNonQuotas)) {
			return true;
		}
		for (NoJXQuota noJXQuota : lstNonQuotas) {
			if (StringUtil.sameStr(noJXQuota.getQno(), quotaCode)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获得留边筛选对象
	 * 
	 * @param spec
	 *            规格
	 * @return 留边筛选对象
	 */
	public static SpecFalleffectFilter getFallEffectFilter(String spec) {
		// Returns the cached filter itself, not a copy.
		SpecFallEffect fallEffect = getFallEffect(spec);
		if (fallEffect == null) {
			return null;
		}
		return fallEffect.getSpecFalleffectFilter();
	}

	/**
	 * Puts the items into a new ArrayList first so the serialized root is a serializable list,
	 * then clones it; every element must be Serializable.
	 */
	private static <T> List<T> deepCopy(List<T> object) {
		List<T> list = new ArrayList<T>();
		list.addAll(object);
		return cloneObject(list);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> cloneObject(List<T> object) {
		// Clones by writing the list through Java serialization into memory and reading it back,
		// which copies the whole object graph, nested lists included. Any IO or class-loading
		// failure is printed and null is returned.
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return (List<T>) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(oos);
			IOUtil.close(ois);
		}
		return null;
	}

}
