/*
 * Inserts a new chapter just before the selected node among its owner's children, using the
 * dialog's name and node and the code "newSum". Top-level nodes, which have no owner, are refused.
 * Unlike adding a sibling, this action does not change the selection afterwards.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;
import com.drametia.mole.zbfx.dialog.RuleTreeInputDialog;

import org.eclipse.jface.window.Window;

public class InsertRuleNodeAction extends BaseRuleNodeAction {

	public InsertRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("插入规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("插入.png"));
		super.setText("插入");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则子章节");
			return;
		}
		Summary owner = selSum.getOwner();
		if (owner == null) {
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
			// The index is used as it stands, so if selSum is at 2, the new node takes index 2 and
			// selSum moves to 3; -1 means selSum was not found, and the new node is appended.
			int index = owner.indexOfChild(selSum);
			if (index == -1) {
				owner.addChildren(newSum);
			} else {
				owner.insertChildren(index, newSum);
			}
			treeComposite.refreshAll();
		}

	}
}
