/*
 * Lays out an editing area as a single column: an optional screen control supplied by a subclass,
 * given a fixed height, above a grid of parameters read from Param.xml. The constructor fixes the
 * order, so the screen sits above the parameter grid.
 */
package com.drametia.mole.zbfx.composite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.zbfx.basic.exception.RuleException;
import com.drametia.mole.zbfx.basic.model.Param;
import com.drametia.mole.zbfx.basic.util.ParamReader;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class BaseEditAreaComposite extends HComposite {
	
	protected Composite screen;
	protected BaseParamComposite param;
	
	public BaseEditAreaComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout(1);
		this.setLayout(layout);
		createTop();
		createScreen();
		createParam();
	}
	
	private void createTop() {
	}

	/**
	 * Runs from the superclass constructor, so createScreenComp is called before any subclass
	 * field initializers have run. A null result leaves the area without a screen.
	 */
	protected Composite createScreen() {
		screen = createScreenComp(this);
		if (screen == null)
			return null;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 70;
		screen.setLayoutData(data);
		return screen;
	}
	
	protected abstract Composite createScreenComp(Composite parent);
	
	protected Composite createParam() {
		param = createParamPart();
		if (param == null)
			return null;
		param.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return param;
	}
	
	/**
	 * If reading fails, the error is shown in a dialog and the grid still gets a null input;
	 * construction carries on.
	 */
	protected BaseParamComposite createParamPart() {
		param = new BaseParamComposite(this, "ParamScheme.xml");
		List<Param> params = null;
		try {
			params = ParamReader.readParam(BaseParamComposite.class, "Param.xml");
		} catch (RuleException e) {
			e.printStackTrace();
			DialogAssistant.openError(e.getMessage());
		}
		param.setInput(params);
		return param;
	}
}
