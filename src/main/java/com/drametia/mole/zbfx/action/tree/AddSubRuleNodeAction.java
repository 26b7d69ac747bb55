/*
 * Adds a new chapter as the last child of the selected node, using the name and node typed into
 * the dialog and the code "newSum". There is no owner check, so top-level nodes can take children
 * too. After refreshAll the selection is left where it was.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;
import com.drametia.mole.zbfx.dialog.RuleTreeInputDialog;

import org.eclipse.jface.window.Window;

public class AddSubRuleNodeAction extends BaseRuleNodeAction {

	public AddSubRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("新增规则子章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("添加子项.png"));
		super.setText("新增");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则子章节");
			return;
		}
		RuleTreeInputDialog dialog = new RuleTreeInputDialog(ShellUtils.getActiveShell());
		int open = dialog.open();
		if (open == Window.OK) {
			Summary newSummary = dialog.getNewSummary();
			Summary newSum = new Summary();
			newSum.setCode("newSum");
			newSum.setName(newSummary.getName());
			newSum.setNode(newSummary.getNode());
			selSum.addChildren(newSum);
			treeComposite.refreshAll();
		}

	}
}
