/*
 * Deletes the match selected on the composite's screen from the composite's summary and then
 * refreshes the whole composite. If nothing is selected, it shows an info message and changes
 * nothing.
 */
package com.drametia.mole.zbfx.action.match;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.composite.MatchComposite;

public class DelMatchAction extends BaseMatchAction {

	public DelMatchAction(MatchComposite matchComposite) {
		super(matchComposite);
		super.setToolTipText("删除条件");
		this.setImageDescriptor(ShareIcons.getImageDesc("delete.gif"));
		super.setText("删除");
	}

	public void run() {
		Match match = matchComposite.getScreen().getSelectMatch();
		if (match == null) {
			DialogAssistant.openInfomation("请选择一个条件执行删除");
			return;
		}
		Summary summary = matchComposite.getSummary();
		summary.removeMatch(match);
		// The full refresh is needed because the summary's match list changed beneath the view.
		matchComposite.refreshAll();

	}

}
