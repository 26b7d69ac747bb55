/*
 * Pastes the Summary held by the clipboard as a clone, added as the last child of the selected
 * node, and then selects that node again after refreshAll. If the clipboard is empty or holds
 * something other than a Summary, it returns without a message.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.ClipBoardManager;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;

public class PasteRuleNodeAction extends BaseRuleNodeAction {

	public PasteRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("粘贴规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("粘贴.png"));
		super.setText("粘贴");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则后执行复制");
			return;
		}
		Object obj = ClipBoardManager.getInstance().getObj();
		if (!(obj instanceof Summary)) {
			return;
		}
		Summary newSum = null;
		try {
			// Each paste clones again, so pasting twice adds two separate objects rather than the
			// clipboard's object twice.
			newSum = (Summary) ((Summary) obj).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		selSum.addChildren(newSum);
		treeComposite.refreshAll();
		treeComposite.setSelectionBySummary(selSum);

	}

}
