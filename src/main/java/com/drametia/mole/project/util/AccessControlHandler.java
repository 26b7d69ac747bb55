/*
 * Decides whether a project may be opened or saved, and marks projects that must be refused. It
 * does this from account membership, the project's setting person and its AccessControl rule.
 * initAccessControl must run first: it records the project's UUID in ProjectHelperManager's set
 * when a check matches. The handleSaveNotDrametiaProject and handleOpenNotDrametiaProject methods
 * later read that set. Each public check gets a fresh IPrivilegeService from ServiceFactory. The
 * boolean meaning differs per method: for controlSave true blocks saving, for handlerSave true
 * allows it.
 */
package com.drametia.mole.project.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.ICheckPolicyInf;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.dialog.CheckPasswordDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.PropertyManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.swt.widgets.Display;

public class AccessControlHandler {

	/**
	 * 控制文件打开
	 */
	public static boolean handlerOpen(Project project) {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		// For application type 3 without membership, an info dialog shows on the UI thread and
		// true is returned at once, skipping the access-control checks below.
		if (ApplicationInfo.ApplicationType == 3) {
			if (!service.hasMember(ApplicationInfo.ApplicationType)) {
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						DialogAssistant.openInfomation("您当前账号无结算模块权限，只能读工程，无法保存，"
								+ "\n洽询客服热线0000-0000000或当地服务人员！");
					}
				});
				return true;
			}
		}
		// A project with no setting person, or whose setting person id equals this account's
		// serial number, is opened without further checks.
		SettingPerson settingPerson = project.getPerson();
		//无保密设置人员
		if (settingPerson == null) {
			return true;
		}
		String laId = settingPerson.getId();
		//本所工程
		if (StringUtil.sameStr(laId, service.getSerialNumber())) {
			return true;
		}
		//非本所工程
		else {
			AccessControl accessControl = project.getAccessControl();
			if (accessControl == null) {
				return true;
			}
			AccessControl.AccessControlType type = accessControl.getType();
			if (type == null) {
				return true;
			}
			// Only DEADLINE and AUTHORIZED restrict opening; any other type falls through to
			// return true.
			switch (type) {
				//定时保密
				case DEADLINE:
				return deadlineHandle(accessControl, service);
				//授权保密
				case AUTHORIZED:
				return authorizedHandle(accessControl, service);
			}
			return true;
		}
	}
	
	/***
	 * 控制保存
	 * @return true--不可以保存，false--可以保存
	 */
	public static boolean controlSave() {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		String authcode = service.getAuthCode();

		// For type 2 with an empty auth code the user is asked to confirm; cancelling returns
		// true, which blocks the save.
		if (ApplicationInfo.ApplicationType == 2 && StringUtil.isStringEmptyOrNull(authcode)) {
			return !DialogAssistant.openConfirm("您当前账号未实名，确定保存工程？");
		}
		else if (ApplicationInfo.ApplicationType == 3) {
			if (!service.hasMember(ApplicationInfo.ApplicationType)) {
				DialogAssistant.openInfomation("您当前账号无结算模块权限，无法保存结算项目，"
						+ "\n洽询客服热线0000-0000000或当地服务人员！");
				return true;
			}
			
		}
		return false;
	}

	/**
	 * 控制工程保存
	 * @param project
	 * @return	true--可以保存，false--不可以保存
	 */
	public static boolean handlerSave(Project project) {
		// A null project cannot be saved, the opposite of handleSaveNotDrametiaProject, which
		// returns true (marked) for null.
		if (project == null) {
			return false;
		}
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		SettingPerson settingPerson = project.getPerson();
		//无保密设置人员
		if (settingPerson == null) {
			return true;
		}
		String laId = settingPerson.getId();
		//本所工程
		if (StringUtil.sameStr(laId, service.getSerialNumber())) {
			return true;
		}
		//非本所工程
		AccessControl accessControl = project.getAccessControl();
		if (accessControl == null) {
			return true;
		}
		AccessControl.AccessControlType type = accessControl.getType();
		if (type == null) {
			return true;
		}
		// Every type other than AUTHORIZED and DEADLINE goes through readOnlyHandle, and DEADLINE
		// projects may always be saved.
		switch (type) {
		
		//只读
		default:
			return readOnlyHandle(accessControl, service);
		//授权保密
		case AUTHORIZED:
			return authorizedHandle(accessControl, service);
		//定时保密
		case DEADLINE:
			return true;
		}
		
	}

	/**
	 * 只读保密的工程，超过保密期限后自动解密
	 */
	private static boolean readOnlyHandle(AccessControl accessControl, IPrivilegeService service) {
		// A forever rule never lifts, whatever the date.
		if (accessControl.isForever()) {
			DialogAssistant.openInfomation("该工程属于只读工程，您无法保存");
			return false;
		}
		long until = accessControl.getDate();
		// Compares the stored limit with the rule's own current date through the service. Once the
		// limit has passed, saving is allowed after a notice.
		boolean isTimeOut = service.isProjectTimeOut(until, accessControl.getCurrentDate());
		if (isTimeOut) {
			DialogAssistant.openInfomation("该工程已超过保密期限，自动解密");
			return true;
		}
		DialogAssistant.openInfomation("该工程属于只读工程，您无法保存");
		return false;
	}

	/**
	 *  定时保密的工程
	 *  先判断是否超过限定时间，如果是则判断是否输入正确口令
	 */
	private static boolean deadlineHandle(AccessControl accessControl, IPrivilegeService service) {
		long until = accessControl.getDate();
		boolean isTimeOut = service.isProjectTimeOut(until, accessControl.getCurrentDate());
		//超过保密期限，允许输入密码操作工程
		if (isTimeOut) {
			final String password = accessControl.getPassword();
			// The Runnable can only capture final variables, so this buffer carries the dialog
			// result out of syncExec. It stays empty unless the dialog returns 0.
			final StringBuffer buffer = new StringBuffer();
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					CheckPasswordDialog checkPasswordDialog = new CheckPasswordDialog(
							null,password);
					if (checkPasswordDialog.open() == 0) {
						buffer.append(true);
					}
				}
			});

			// True only when the password dialog returned 0; closing it any other way gives false.
			return buffer.toString().isEmpty() ? false: true;
		}
		//未超过保密期限，继续定时保密
		else {
			return true;
		}
	}

	/**
	 * 授权保密的工程
	 * 未超过保密期限时，只有被授权人员可以操作
	 */
	private static boolean authorizedHandle(AccessControl accessControl, IPrivilegeService service) {
		long until = accessControl.getDate();
		boolean isTimeOut = service.isProjectTimeOut(until, accessControl.getCurrentDate());
		// A non-forever rule whose limit has passed is unlocked for everyone after a notice on the
		// UI thread.
		if (!accessControl.isForever() && isTimeOut) {
			if (isTimeOut) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						DialogAssistant.openInfomation("该工程已超过保密期限，自动解密");
					}
				});

				return true;
			} else {
				return false;
			}
		} else {
			// Otherwise access needs this account's serial number to equal the right element of
			// some authorized-person pair; a null or empty list gives false.
			Tuples<String, String> tuples = accessControl.getAuthorizedPersons();
			if (tuples == null || tuples.isEmpty()) {
				return false;
			}
			String sno = service.getSerialNumber();
			for (Tuple<String, String> tuple : tuples) {
				if (StringUtil.sameStr(sno, tuple.right())) {
					return true;
				}
			}
			return false;
		}
	}
	
	
	/**
	 * 工程文件初始化来标记对应的工程不能保存
	 * @param project
	 */
	public static void initAccessControl(Project project) {
		if (project == null) {
			return;
		}
		// Each check can add the project's UUID to the shared set, and checkMon stops at its first
		// match.
		checkUnitPrj(project);
		checkMon(project);
		checkPolicy(project);
	}
	
	/**
	 * 检测政策文件
	 * @param project
	 */
	private static void checkPolicy(Project project) {
		ICheckPolicyInf checkPolicy = (ICheckPolicyInf)ServiceFactory.createService(ICheckPolicyInf.class);
		boolean noDrametiaPrj = false;
		try {
			// If the policy service throws, the error is logged and the project stays unmarked.
			noDrametiaPrj = checkPolicy.isNotDrametiaProject(project);
		} catch (Exception e) {
			HyLogUtil.logError("检测政策文件服务未注册");
		}	
		if (noDrametiaPrj) {
			ProjectHelperManager.getInstance().addIdToSet(project.getPrjUUID());
		}
	}

	/**
	 * 检测单位工程
	 * @param project
	 */
	private static void checkUnitPrj(Project project) {
		// Only the first unit project is examined; the project is marked when its 单位工程类别 condition
		// has an empty or null default value.
		List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(unitprojects)) {
			return;
		}
		UnitProject unitProject = unitprojects.get(0);
		CondSet condSet = unitProject.getCondSet();
		if (condSet == null) {
			return;
		}
		Cond cond = condSet.getCond("单位工程类别");
		if (cond == null) {
			return;
		}
		if (StringUtil.isStringEmptyOrNull(cond.getDefValue())) {
			ProjectHelperManager.getInstance().addIdToSet(project.getPrjUUID());
		}
	}

	/**
	 * 检测材料文件
	 * @param project
	 */
	private static void checkMon(Project project) {
		// Marks on the first entry with a listed prefix in the mon list, then the jxtb list, then
		// the material names; the first match returns.
		List<String> mons = project.getMonList();
		if (!CollectionUtil.isEmpty(mons)) {
			for (String mon : mons) {
				if (mon.startsWith("福建省2017材机综合单价")) {
					ProjectHelperManager.getInstance().addIdToSet(project.getPrjUUID());
					return;
				}
			}
		}
		List<String> jxtbList = project.getJxtbList();
		if (!CollectionUtil.isEmpty(jxtbList)) {
			for (String jxtb : jxtbList) {
				if (jxtb.startsWith("2016年福建省建设工程定额")) {
					ProjectHelperManager.getInstance().addIdToSet(project.getPrjUUID());
					return;
				}
			}
		}
		
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}

		List<Material> list = materialList.getChildrenByClass(Material.class);
		if (!CollectionUtil.isEmpty(list)) {
			for (Material material : list) {
				//材料名称
				String name = material.getMonName();
				//材料名称以以下前缀开头时，标记该工程
				if (name.startsWith("福建省2017材机综合单价") || name.startsWith("2016年福建省建设工程定额")) {
					ProjectHelperManager.getInstance().addIdToSet(project.getPrjUUID());
					return;
				}
			}
		}

	}
	
	/**
	 * 处理不能保存的工程
	 */
	public static boolean handleSaveNotDrametiaProject(Project project) {
		if (project == null) {
			return true;
		}
		// True means the project's UUID was marked earlier by initAccessControl, and the save is
		// refused after a message.
		boolean noDrametiaPrj = ProjectHelperManager.getInstance().isIdFromSet(project.getPrjUUID());
		if (noDrametiaPrj) {
			DialogAssistant.openInfomation(PropertyManager
					.getChineseMessage("NOTSAVE_DRAMETIA_PROJECT_MESSAGE"));
		}
		
		return noDrametiaPrj;
	}
	
	/**
	 * 处理不能打开的工程
	 */
	public static boolean handleOpenNotDrametiaProject(Project project) {
		if (project == null) {
			return true;
		}
		// Same lookup as for saving, but the message is opened through syncExec so it can be
		// called off the UI thread.
		boolean notDrametiaPrj = ProjectHelperManager.getInstance().isIdFromSet(project.getPrjUUID());
		if (notDrametiaPrj) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					DialogAssistant.openInfomation(PropertyManager
							.getChineseMessage("NOTOPEN_DRAMETIA_PROJECT_MESSAGE"));
				}
			});
		}
		
		return notDrametiaPrj;
	}
}
