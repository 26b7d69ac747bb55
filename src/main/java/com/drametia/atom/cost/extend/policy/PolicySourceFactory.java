/*
 * Keeps one factory per cost quota in a static map, created on first request by reading every .pol
 * file in the quota's policy folder with XStream and the date converter. Files load in sorted
 * order, and one without a stored name takes its file name minus the extension. The loaded list
 * answers lookups by name and gives the files marked selected as defaults. It also reports applied
 * policies whose shipped version is newer, and runs the defaults through the project's executor.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The policy files (政策文件, *.pol) a cost quota ships, read once from its policy folder. */
public class PolicySourceFactory {

	public static final String POLICY_FILE_EXTENSION = ".pol";

	private static final Map<String, PolicySourceFactory> FACTORIES = new HashMap<String, PolicySourceFactory>();

	private List<PolicyFile> policyFiles = new ArrayList<PolicyFile>();

	public static synchronized PolicySourceFactory get(String costQuotaName) {
		// A blank name, or a quota with no policy folder, returns null and caches nothing, so the
		// folder is checked again on the next call.
		if (costQuotaName == null || costQuotaName.trim().length() == 0) {
			return null;
		}
		PolicySourceFactory factory = FACTORIES.get(costQuotaName);
		if (factory == null) {
			File folder = new File(SystemPathInfo.getPolicyFilePath(costQuotaName));
			if (!folder.isDirectory()) {
				return null;
			}
			factory = new PolicySourceFactory();
			factory.load(folder);
			FACTORIES.put(costQuotaName, factory);
		}
		return factory;
	}

	private void load(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		// Sorting fixes the order of the default list and decides which of two same-named files
		// getPolicyByName finds first.
		Arrays.sort(files);
		for (File file : files) {
			// The extension is matched case-insensitively, so "A.POL" is loaded as well.
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(POLICY_FILE_EXTENSION)) {
				continue;
			}
			PolicyFile policyFile = readPolicyFile(file);
			if (policyFile == null) {
				continue;
			}
			if (policyFile.getName() == null) {
				String name = file.getName();
				// Example: "Rule.pol" with no stored name is named "Rule".
				policyFile.setName(name.substring(0, name.length() - POLICY_FILE_EXTENSION.length()));
			}
			policyFiles.add(policyFile);
		}
	}

	private static PolicyFile readPolicyFile(File file) {
		try {
			XStream xs = PersistentUtil.getXStream();
			xs.registerConverter(new DateConveter());
			Object obj = PersistentUtil.loadFromXML(xs, file);
			// Content whose root is not a PolicyFile, like a failed read, gives null and load
			// skips that file.
			return obj instanceof PolicyFile ? (PolicyFile) obj : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public PolicyFile getPolicyByName(String name) {
		if (name == null) {
			return null;
		}
		for (PolicyFile policyFile : policyFiles) {
			if (name.equals(policyFile.getName())) {
				return policyFile;
			}
		}
		return null;
	}

	public boolean containsPolicy(String name) {
		return getPolicyByName(name) != null;
	}

	public List<PolicyFile> getDefaultPolicies() {
		List<PolicyFile> result = new ArrayList<PolicyFile>();
		for (PolicyFile policyFile : policyFiles) {
			if (policyFile.isSelected()) {
				result.add(policyFile);
			}
		}
		return result;
	}

	public List<String> getNeedsUpdatePolicyFiles(Project project) {
		List<String> result = new ArrayList<String>();
		PolicyExecutor executor = project.getExecutor();
		if (executor == null || executor.getLastPolicyFiles() == null) {
			return result;
		}
		for (PolicyFile applied : executor.getLastPolicyFiles()) {
			PolicyFile source = getPolicyByName(applied.getName());
			// Example: applied version 2 against shipped version 3 is reported, equal versions are
			// not, and a name applied several times is listed once.
			if (source != null && source.getVersion() > applied.getVersion() && !result.contains(source.getName())) {
				result.add(source.getName());
			}
		}
		return result;
	}

	public void applyDefaultPolicyFile(Project project) {
		List<PolicyFile> defaults = getDefaultPolicies();
		// The same default list is passed as both arguments; unlike getNeedsUpdatePolicyFiles,
		// this requires the project to have an executor.
		project.getExecutor().execute(project, defaults, defaults);
	}
}
