/*
 * Wraps a privilege service, supplied at construction or by an override of getService, and answers
 * every check through it. A missing service counts as a free user, so every paid function is off.
 * Per-function answers come from canUseStatus by trimmed name, and toggleFunction turns that
 * answer into an action's enabled state. The bid check is cached and recomputed unless the caller
 * asks for the cached value.
 */
package com.drametia.atom.shell.authority;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.mole.project.ui.util.ActionOperation;

/**
 * Answers whether the user may use a paid function, from the launcher's privilege service: a free
 * (unpaid) user may use none, any other user those its licence grants by switch name.
 */
public class FunctionSwitcher {

	/**
	 * Switch names to pass as functionName.
	 */
	public static final String EXPORT_RECORD_FEATURE = "导出业绩备案";
	public static final String SETTING_ACCESS = "设置工程权限";
	public static final String EXPORT_TB_FILE = "导出TB投标文件";
	public static final String EXPORT_ZB_FILE = "导出ZB招标文件";
	public static final String IMPORT_ZB_FILE = "导入ZB招标文件";
	public static final String EXPORT_XML_LISTING = "导出XML招标清单";
	public static final String EXPORT_XML_CTRL_PRICE = "导出XML招标控制价";
	public static final String EXPORT_XML_BID = "导出XML投标报价";
	public static final String IMPORT_XML_LISTING = "导入XML招标清单";

	private IPrivilegeService service;

	/**
	 * Null until the first bid check; holds its last answer for canUseBidFuc(false).
	 */
	private Boolean bidFunc;

	public FunctionSwitcher(IPrivilegeService service) {
		this.service = service;
	}

	protected IPrivilegeService getService() {
		return service;
	}

	public boolean isFreeUser() {
		IPrivilegeService s = getService();
		return s == null || s.isFreeUser();
	}

	public boolean isFreeUser(String functionName) {
		if (isFreeUser()) {
			return true;
		}
		// A null name is looked up as the empty string, and surrounding spaces are dropped.
		String name = functionName == null ? "" : functionName.trim();
		return !getService().canUseStatus(name, false);
	}

	public void toggleFunction(ActionOperation operation, String functionName) {
		if (operation == null) {
			return;
		}
		// A null operation is ignored; otherwise the action is enabled only when the function is
		// not restricted.
		operation.setEnabled(!isFreeUser(functionName));
	}

	public boolean canUseBidFuc() {
		return canUseBidFuc(true);
	}

	public boolean canUseBidFuc(boolean refresh) {
		if (refresh || bidFunc == null) {
			IPrivilegeService s = getService();
			bidFunc = Boolean.valueOf(s != null && !s.isFreeUser() && s.hasG3NBidMember());
		}
		return bidFunc.booleanValue();
	}

	public void saveRecentFile(String filePath) {
		IPrivilegeService s = getService();
		if (s != null && filePath != null) {
			s.saveRecentFile(ApplicationInfo.ApplicationType, filePath);
		}
	}
}
