/*
 * Reads two XML files for each cost quota, each mapping scheme names to lists of policy names.
 * Every map is cached in a shared singleton by quota and file name. The public methods differ only
 * in which file they consult: they list scheme names in the file's order, test whether a scheme
 * exists, or copy a scheme's policy names. Each file is read at most once, so later changes to the
 * folder are not seen by this instance.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Policy schemes of a cost quota: named sets of policy files, general ones and area ones, read from its policy folder. */
public class PolicySchemeManage {

	public static final String POLICY_SCHEME_TITLE = "政策文件方案";

	public static final String POLICY_AREA_SCHEME_TITLE = "地区政策文件方案";

	public static final String PERSONAL_SCHEME = "自定义方案";

	private static final String POLICY_SCHEME_FILE = "PolicyScheme.xml";

	private static final String AREA_SCHEME_FILE = "AreaPolicyScheme.xml";

	private static PolicySchemeManage instance = new PolicySchemeManage();

	/**
	 * The key is costQuotaName + File.separator + fileName, so the general and area files of one
	 * quota are cached separately.
	 */
	private Map<String, Map<String, List<String>>> schemes = new HashMap<String, Map<String, List<String>>>();

	public static PolicySchemeManage getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, List<String>> getSchemes(String costQuotaName, String fileName) {
		String key = costQuotaName + File.separator + fileName;
		Map<String, List<String>> result = schemes.get(key);
		if (result != null) {
			return result;
		}
		result = new LinkedHashMap<String, List<String>>();
		File file = new File(SystemPathInfo.getPolicyFilePath(costQuotaName), fileName);
		if (file.isFile()) {
			try {
				Object obj = PersistentUtil.loadFromXML(file);
				// Content that is not a Map is ignored and leaves the scheme set empty.
				if (obj instanceof Map) {
					result.putAll((Map<String, List<String>>) obj);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cached even when empty, so a missing or failed file is not read again.
		schemes.put(key, result);
		return result;
	}

	public List<String> getPolicySchemes(String costQuotaName) {
		// Callers get copies, so changing a returned list does not touch the cache.
		return new ArrayList<String>(getSchemes(costQuotaName, POLICY_SCHEME_FILE).keySet());
	}

	public List<String> getAreaPolicySchemes(String costQuotaName) {
		return new ArrayList<String>(getSchemes(costQuotaName, AREA_SCHEME_FILE).keySet());
	}

	public boolean hasPolicySchema(String costQuotaName, String schemeName) {
		return getSchemes(costQuotaName, POLICY_SCHEME_FILE).containsKey(schemeName);
	}

	public boolean hasAreaSchema(String costQuotaName, String schemeName) {
		return getSchemes(costQuotaName, AREA_SCHEME_FILE).containsKey(schemeName);
	}

	public List<String> getPoliciesByName(String costQuotaName, String schemeName) {
		List<String> policies = getSchemes(costQuotaName, POLICY_SCHEME_FILE).get(schemeName);
		// An unknown scheme gives an empty list rather than null.
		return policies == null ? new ArrayList<String>() : new ArrayList<String>(policies);
	}

	public List<String> getAreaPolicies(String costQuotaName, String schemeName) {
		List<String> policies = getSchemes(costQuotaName, AREA_SCHEME_FILE).get(schemeName);
		return policies == null ? new ArrayList<String>() : new ArrayList<String>(policies);
	}
}
