/*
 * Edits a summary's list of Match conditions: a table screen with a delete context menu above a
 * parameter grid. The grid reports double-clicked parameters back here as an ISelectionReceiver.
 * Each insertSelection call builds a new Match named by the parameter code with the EQUALS
 * relation. It then edits summary.getMatches() according to the operation type and re-feeds the
 * screen through setSummary. A summary must be bound before parameters are picked.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.action.match.DelMatchAction;
import com.drametia.mole.zbfx.basic.exception.RuleException;
import com.drametia.mole.zbfx.basic.model.Match;
import com.drametia.mole.zbfx.basic.model.Param;
import com.drametia.mole.zbfx.basic.model.Relation;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.ParamReader;
import com.drametia.mole.zbfx.intf.ISelectionReceiver;
import com.drametia.mole.zbfx.intf.ISummaryChange;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class MatchComposite extends HComposite implements ISummaryChange, ISelectionReceiver {
	
	protected MatchScreenComposite screen;
	protected BaseParamComposite param;
	protected Summary summary;
	
	public MatchComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout(1);
		this.setLayout(layout);
		createTop(this);
		createScreen(this);
		createParam(this);
	}
	
	private Composite createParam(Composite parent) {
		param = new BaseParamComposite(parent, "ParamScheme.xml");
		// Registers this composite as the receiver, so double-clicks in the grid end up in
		// insertSelection.
		param.setSelectionReceive(this);
		List<Param> params = null;
		try {
			params = ParamReader.readParam(ParamReader.class, "Param.xml");
		} catch (RuleException e) {
			e.printStackTrace();
			DialogAssistant.openError(e.getMessage());
		}
		param.setInput(params);
		if (param == null)
			return null;
		param.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return param;
	}

	private Composite createTop(Composite parent) {
		return null;
	}

	/**
	 * The context menu is attached to the table and offers DelMatchAction, which is given this
	 * composite.
	 */
	protected Composite createScreen(Composite parent) {
		screen = new MatchScreenComposite(parent);
		
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(screen.getTable());
		menuMgr.add(new DelMatchAction(this));
		screen.getTable().setMenu(menu);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 150;
		screen.setLayoutData(data);
		return screen;
	}

	/**
	 * With no summary or no matches, the screen gets a fresh empty list, which is not stored in
	 * the summary.
	 */
	@Override
	public void setSummary(Summary summary) {
		this.summary = summary;
		if (screen != null) {
			if (summary != null && !CollectionUtil.isEmpty(summary.getMatches())) {
				screen.setInput(summary.getMatches());
			} else {
				screen.setInput(new ArrayList<Match>());
			}
		}
	}

	/**
	 * Returns 0 when the list changed, and -1 for an unknown operation type, a non-Param element
	 * or a missing selection.
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		if (OperationType.ADD.equals(operationType)) {
			return addMatch(element);
		} else if (OperationType.INSERT.equals(operationType)) {
			return insertMatch(element);
		} else if (OperationType.REPLACE.equals(operationType)) {
			return replaceMatch(element);
		}
		return -1;
	}

	private int replaceMatch(Object element) {
		if (!(element instanceof Param))
			return -1;
		Param param = (Param) element;
		
		Match selMatch = screen.getSelectMatch();
		if (selMatch == null) {
			DialogAssistant.openInfomation("请选择一个条件后执行替换");
			return -1;
		}
		Match newMatch = new Match();
		newMatch.setName(param.getCode());
		newMatch.setRelation(Relation.EQUALS);
		List<Match> matches = summary.getMatches();
		// If the selected match is absent from the list, the replace fails with -1 and nothing
		// changes.
		int index = matches.indexOf(selMatch);
		if (index == -1)
			return -1;
		matches.set(index, newMatch);
		refleshScreen();
		return 0;
	}

	private int insertMatch(Object element) {
		if (!(element instanceof Param))
			return -1;
		Param param = (Param) element;
		
		Match selMatch = screen.getSelectMatch();
		if (selMatch == null) {
			DialogAssistant.openInfomation("请选择一个条件后执行插入");
			return -1;
		}
		Match newMatch = new Match();
		newMatch.setName(param.getCode());
		newMatch.setRelation(Relation.EQUALS);
		List<Match> matches = summary.getMatches();
		// List.add shifts the selected match down, so the new one lands before it: [A,B,C] with B
		// selected gives [A,new,B,C]. If the selection is not in the list, the new match is
		// appended instead.
		int index = matches.indexOf(selMatch);
		if (index == -1) {
			summary.addMatch(newMatch);
		} else {
			matches.add(index, newMatch);
		}
		refleshScreen();
		return 0;
	}

	private int addMatch(Object element) {
		if (!(element instanceof Param))
			return -1;
		Param param = (Param) element;
		Match newMatch = new Match();
		newMatch.setName(param.getCode());
		newMatch.setRelation(Relation.EQUALS);
		summary.addMatch(newMatch);
		refleshScreen();
		return 0;
	}

	/**
	 * Re-running setSummary pushes the edited list back to the screen.
	 */
	private void refleshScreen() {
		this.setSummary(summary);
	}
	
	public MatchScreenComposite getScreen() {
		return screen;
	}

	public Summary getSummary() {
		return summary;
	}

	public void refreshAll() {
		screen.refreshAll();
		param.refreshAll();
	}
}
