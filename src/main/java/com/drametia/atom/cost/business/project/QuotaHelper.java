/*
 * Tracks quota usage for one project and allows adding quotas only for members, asking the
 * privilege service afresh on every check. iniUnuseQuotaInfo must run when a project is opened: it
 * points the helper at that project, empties the per-speciality counts and has the project recount
 * its quotas.
 */
package com.drametia.atom.cost.business.project;

import java.util.LinkedHashMap;
import java.util.Map;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.log.HyLogUtil;

/**
 * Keeps count of a project's quotas and of the uses of quota libraries the user has no membership for;
 * only members may add such quotas.
 */
public class QuotaHelper {

	/**
	 * The field is transient, so it is not kept when the helper is serialized; iniUnuseQuotaInfo
	 * sets it again.
	 */
	private transient Project project;

	/**
	 * Use counts per speciality, kept in first-use order; the map is recreated wherever it is
	 * found null.
	 */
	private Map<String, Integer> unuseQuotaDBUsages = new LinkedHashMap<String, Integer>();

	public QuotaHelper(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}

	private static boolean isMember() {
		// With no privilege service available, the user is treated as not a member.
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		return service != null && !service.isFreeUser();
	}

	/** Counts the project's quotas again and forgets the recorded library uses. */
	public void iniUnuseQuotaInfo(Project project) {
		this.project = project;
		if (unuseQuotaDBUsages == null) {
			unuseQuotaDBUsages = new LinkedHashMap<String, Integer>();
		}
		unuseQuotaDBUsages.clear();
		// Needs a non-null project, since it is dereferenced here.
		project.summaryQuotaCnt();
	}

	/** Records a use of a quota library of a speciality the user has no membership for; false when not allowed. */
	public boolean incUnuseQuotaDBUsage(String cloudSpeciality) {
		if (!isMember()) {
			return false;
		}
		if (unuseQuotaDBUsages == null) {
			unuseQuotaDBUsages = new LinkedHashMap<String, Integer>();
		}
		Integer count = unuseQuotaDBUsages.get(cloudSpeciality);
		// The first use stores 1 and each later use adds one, so three uses of one speciality give
		// 3.
		unuseQuotaDBUsages.put(cloudSpeciality, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		return true;
	}

	/** Whether that many quotas may be added: only for members. */
	public boolean canAddQuotaCount(int count) {
		// Zero or negative counts add nothing, so they pass without asking the service or showing
		// a dialog.
		if (count <= 0) {
			return true;
		}
		if (isMember()) {
			return true;
		}
		DialogAssistant.openInfomation("当前账号不是会员，不能再增加定额。");
		return false;
	}

	/** Records, for a user without membership, that quotas cannot be added to the opened project. */
	public void notifyQuotaLimit() {
		if (project == null || isMember()) {
			return;
		}
		// Counts the Quota items that getChildrenByClass returns; nothing is logged for a project
		// without quotas.
		int count = project.getChildrenByClass(Quota.class).size();
		if (count > 0) {
			HyLogUtil.logInfo(String.format("当前工程共%d条定额，当前账号不是会员，不能再增加定额。", Integer.valueOf(count)));
		}
	}
}
