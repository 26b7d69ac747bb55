package com.drametia.mole.molemanager.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	/** 程序登录的用户名 */
	public static final String USERNAME = "userName";
	/** 实名制名称 */
	public static final String REALNAME = "realName";

	/** 退出 */
	private ActionFactory.IWorkbenchAction exitAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.
		// Registering also provides automatic disposal of the actions when
		// the window is closed.
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
	}

	protected void fillStatusLine(IStatusLineManager s) {
		super.fillStatusLine(s);

		// These ids are the keys upateStatusInfo uses to find the items. A width of -1 lets JFace
		// size each item to its text.
		StatusLineContributionItem sciUserName = new StatusLineContributionItem(USERNAME, -1);
		s.add(sciUserName);

		StatusLineContributionItem rName = new StatusLineContributionItem(REALNAME, -1);
		s.add(rName);

		upateStatusInfo(s);

	}

	/**
	 * 描述：更新状态行信息
	 * 
	 * @param s
	 */
	public static void upateStatusInfo(IStatusLineManager s) {
		// Public and static so the status line can be refreshed outside fillStatusLine. Items that
		// are missing or of another type are skipped. authType 1 shows a company name, 2 a
		// personal name, and any other value shows the unverified label.
		IPrivilegeService pService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		String loginType = !pService.isOffLine() ? "账号：" : "锁号：";
		IContributionItem uName = s.find(USERNAME);
		if (uName instanceof StatusLineContributionItem) {
			((StatusLineContributionItem) uName).setText(loginType + pService.getUserName());
		}
		int authType = pService.getAuthType();
		String authInfo = "未实名";
		if (authType == 1) {
			authInfo = "实名制公司名称：" + pService.getAuthName();
		} else if (authType == 2) {
			authInfo = "实名制名称：" + pService.getAuthName();
		}
		IContributionItem rName = s.find(REALNAME);
		if (rName instanceof StatusLineContributionItem) {
			((StatusLineContributionItem) rName).setText(authInfo);
		}

	}

}
