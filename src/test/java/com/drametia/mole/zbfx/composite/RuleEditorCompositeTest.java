/*
 * Drives the rule editor end to end. A two-level rule file is printed, then loaded through
 * SummaryManager into RuleEditorComposite inside a throwaway shell. The unit's fields are changed
 * on the content page, and SummaryManager.save writes the file, which is then parsed back. The
 * content page shows the summary selected in the tree, so the selection is made before the page is
 * read.
 */
package com.drametia.mole.zbfx.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.RuleFileUtil;
import com.drametia.mole.zbfx.basic.util.SummaryUtil;
import com.drametia.mole.zbfx.util.SummaryManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleEditorCompositeTest {

	@TempDir
	Path dir;

	@Test
	void aRuleFileOpensInTheEditorAndSavesWhatItsPagesChanged() throws Exception {
		Summary unit = new Summary();
		unit.setName("单位工程");
		unit.setType("DWGC");
		unit.setNode("DWGC");
		unit.setFields(SummaryUtil.fieldsStr2List("JE"));
		Summary chapter = new Summary();
		chapter.setName("土石方");
		chapter.setType("FBGC");
		chapter.setNode("FBGC");
		chapter.setMatches(SummaryUtil.matchesStr2List("ZBMBMC=[土石方工程]"));
		unit.addChildren(chapter);
		List<Summary> rules = new ArrayList<Summary>();
		rules.add(unit);
		String file = dir.resolve("rule.xml").toString();
		RuleFileUtil.printRule(rules, file);

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			RuleEditorComposite editor = new RuleEditorComposite(shell, 0);
			List<Summary> loaded = SummaryManager.getInstance().getSumList(file);
			editor.setInput(loaded);
			RuleTreeComposite tree = editor.getRuleTreeComposite();
			tree.setSelectionBySummary(loaded.get(0));
			assertEquals("单位工程", tree.getSelectSum().getName());
			RuleContentComposite content = editor.getRuleContentComposite();
			assertEquals("JE", content.fieldsComposite.screen.getText());
			assertEquals(12, content.fieldsComposite.param.getGrid().getItemCount());

			// The text edit alone reaches the manager's list; nothing else passes it on before
			// save writes JE,FXHJ.
			content.fieldsComposite.screen.setText("JE,FXHJ");
			SummaryManager.getInstance().save(file);
		} finally {
			// Disposed after save, so the widgets are gone only once the file is written.
			shell.dispose();
		}
		Summary saved = RuleFileUtil.parse(file).get(0);
		assertEquals("JE,FXHJ", saved.getFieldsStr());
		// The chapter's matches, untouched in the editor, are written back unchanged.
		assertEquals("ZBMBMC=[土石方工程]", saved.getGroup().get(0).getMatchesStr());
	}
}
