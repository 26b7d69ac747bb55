/*
 * Adds a new chapter as a sibling placed just after the selected tree node. The user enters a name
 * and node in the dialog. A fresh Summary with an empty code takes those values and goes into the
 * owner's children. The tree then refreshes and selects the new node.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;
import com.drametia.mole.zbfx.dialog.RuleTreeInputDialog;

import org.eclipse.jface.window.Window;

public class AddRuleNodeAction extends BaseRuleNodeAction {

	public AddRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("新增规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("添加.png"));
		super.setText("新增");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则子章节");
			return;
		}
		// A node without an owner is the top level, which has no sibling list to insert into, so
		// the action is refused.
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
			newSum.setCode("");
			newSum.setName(newSummary.getName());
			newSum.setNode(newSummary.getNode());
			// If selSum is at index 2, the new node goes to index 3; a result of -1 means selSum
			// was not found among the children, so the new node is added at the end instead.
			int index = owner.indexOfChild(selSum);
			if (index == -1) {
				owner.addChildren(newSum);
			} else {
				owner.insertChildren(index + 1, newSum);
			}

			treeComposite.refreshAll();
			// Selection is set after refreshAll so that the rebuilt tree contains the new node.
			treeComposite.setSelectionBySummary(newSum);
		}

	}
}
