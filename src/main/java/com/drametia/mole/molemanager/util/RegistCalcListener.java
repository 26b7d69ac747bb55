package com.drametia.mole.molemanager.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class RegistCalcListener implements IPrjEventListener {

	@Override
	public void trigger(Project otherSelectPrj, ProjectEvent event) {
		if (otherSelectPrj == null) {
			return;
		}
		if (event == ProjectEvent.OPEN) {
			// 打开工程，注册统计的结果监听。自动重算的处理，和 结果界面自动刷新的界面处理。
			CommandHistoryManager manager = CommandHistoryManager.getInstance();
			// Both listeners are added together, and only when no calc dealer is already found for
			// this project. A repeated OPEN event therefore does not register them twice.
			List<ICommandListener> listeners = manager.getListeners(otherSelectPrj);
			boolean needAddListener = true;
			if (CollectionUtil.isEmpty(listeners) == false) {
				for (ICommandListener iCommandListener : listeners) {
					if (iCommandListener instanceof CommonCalcDealer) {
						// 添加过
						needAddListener = false;
						break;
					}
				}
			}
			if (needAddListener) {
				// CommonCalcDealer is added as a listener, while CommandContrlListener goes
				// through registListener. Both are bound to this project.
				manager.addListener(otherSelectPrj, new CommonCalcDealer(otherSelectPrj));
				manager.registListener(otherSelectPrj, new CommandContrlListener(otherSelectPrj));
			}
		}
	}
}
