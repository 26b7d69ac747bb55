/*
 * Deletes the selected chapter by removing it from the list its owner's getGroup returns, then
 * calls refreshAfterDel. A node without an owner is the top level and can't be deleted. Nothing is
 * removed when nothing is selected.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;

public class DelRuleNodeAction extends BaseRuleNodeAction {

	public DelRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("删除规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("delete.gif"));
		super.setText("删除");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则子章节");
			return;
		}
		Summary owner = selSum.getOwner();
		if (owner == null) {
			DialogAssistant.openInfomation("顶层章节无法删除");
			return;
		}

		owner.getGroup().remove(selSum);
		treeComposite.refreshAfterDel();

	}
}
