/*
 * Eclipse view that hosts the welcome composite, stretched over the whole part with no margins.
 */
package com.drametia.mole.molemanager.view;

import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * 
 * <p>Title com.drametia.mole.molemanager.view.WelcomeView</p>
 * <p>Description 欢迎界面，提供系统功能</p>
 */
 
public class WelcomeView extends ViewPart {
	public static final String ID = "com.drametia.mole.molemanager.WelcomeView"; //$NON-NLS-1$
	public WelcomeView() {
		// Runs once per view instance, before createPartControl builds the widgets.
		BaseUIFuncExtendUtil.iniExtendActionModel();
	}

	public void createPartControl(Composite parent) {
		GridLayout glParent= new GridLayout();
		glParent.marginWidth = 0;
		glParent.marginHeight = 0;
		
		parent.setLayout(glParent);
		
		WelcomeComposite welcomeComposite = new WelcomeComposite(parent);
		
		// Filling both directions lets the composite track the part's size, which drives its
		// background rescaling.
		welcomeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public void setFocus() {
	}
}
