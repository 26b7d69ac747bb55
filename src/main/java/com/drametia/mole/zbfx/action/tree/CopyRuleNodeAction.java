/*
 * Copies by putting a reference to the selected Summary into the ClipBoardManager singleton, with
 * no clone. The paste action clones at paste time, so edits made to the original between copy and
 * paste appear in what gets pasted.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.ClipBoardManager;
import com.drametia.mole.zbfx.composite.RuleTreeComposite;

public class CopyRuleNodeAction extends BaseRuleNodeAction {

	public CopyRuleNodeAction(RuleTreeComposite treeComposite) {
		super(treeComposite);
		super.setToolTipText("复制规则章节");
		this.setImageDescriptor(ShareIcons.getImageDesc("复制.png"));
		super.setText("复制");
	}

	public void run() {
		Summary selSum = treeComposite.getSelectSum();
		if (selSum == null) {
			DialogAssistant.openInfomation("请选择一个规则后执行复制");
			return;
		}
		ClipBoardManager.getInstance().setObj(selSum);
	}

}
