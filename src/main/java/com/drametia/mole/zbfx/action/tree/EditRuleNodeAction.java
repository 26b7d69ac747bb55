/*
 * Opens the input dialog with the selected Summary passed in. On OK it copies only the name and
 * node back onto that same object. The node's code, children and place in the tree stay unchanged.
 * Only refresh is called, not refreshAll, because the tree's structure stays the same.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;
import com.drametia.mole.zbfx.dialog.RuleTreeInputDialog;

import org.eclipse.jface.window.Window;

public class EditRuleNodeAction extends BaseRuleNodeAction {

	public EditRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("修改规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("编辑.png"));
		super.setText("修改");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则章节");
			return;
		}
		RuleTreeInputDialog dialog = new RuleTreeInputDialog(ShellUtils.getActiveShell(), selSum);
		int open = dialog.open();
		if (open == Window.OK) {
			// newSummary is the dialog's result object; the values are copied from it so that
			// selSum stays the node held in the tree.
			Summary newSummary = dialog.getNewSummary();

			selSum.setName(newSummary.getName());
			selSum.setNode(newSummary.getNode());
			treeComposite.refresh();
		}

	}

}
