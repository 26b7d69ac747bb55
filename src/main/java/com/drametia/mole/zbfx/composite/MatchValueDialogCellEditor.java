/*
 * Edits the rules of one Match through a text input dialog, since the cell's own text box is made
 * read-only. On OK it rebuilds a condition string from the match's name, its relation code and the
 * entered values, then parses it with SummaryUtil. Only the parsed rules are copied onto the match
 * before the owning table is refreshed.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.drametia.mole.zbfx.dataviewer.MatchDataViewer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class MatchValueDialogCellEditor extends DialogCellEditorEx {
	private Match match;
	private MatchScreenComposite matchScreen;

	public MatchValueDialogCellEditor(Composite parent, Match match, MatchScreenComposite matchScreen) {
        super(parent);
        this.match = match;
        this.matchScreen = matchScreen;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	MatchDataViewer dataViewer = new MatchDataViewer();
    	String initValue = String.valueOf(dataViewer.getFieldValue(match, "rules"));
    	// Turns each " 或 " separator into a comma, so the initial text has the comma-separated
    	// form the prompt asks for.
    	initValue = initValue.replace(" 或 ", ",");
    	InputDialog input = new InputDialog(ShellUtils.getActiveShell(), "设置条件值", "请输入或修改条件值（值之间以,分开）", 
    			initValue , null);
    	if (input.open() == Window.OK) {
    		String value = input.getValue().trim();
    		// For name "A" and input "1,2" this yields "A", the relation code, then "[1,2]"; the
    		// match keeps its own name and relation.
    		value = match.getName()+match.getRelation().getCode()+"["+value+"]";
    		Match parsed = SummaryUtil.matchStr2Match(value);
			if (parsed != null) {
				match.setRules(parsed.getRules());
				matchScreen.refreshAll();
				return parsed.getRules();
			}
    	}
    	// Cancel or an unparsable value returns null and leaves the match unchanged.
    	return null;
    }
    
    @Override
    protected Control createContents(Composite cell) {
    	Text defaulText = (Text) super.createContents(cell);
    	defaulText.setEditable(false);
		return defaulText;
    }

}
