/*
 * Builds UnitTempletaComposite in a shell and checks which unit-project kinds it offers for the
 * cost quota 福建(17费用定额). The workbench property points at the relative "workbench" directory, and
 * the cached mapping entry is removed so the quota info is loaded again from there. A timer
 * presses the default button of any visible shell after 3 s, so a message box opened during
 * construction cannot hold the test. close clears the property and disposes the shell.
 */
package com.drametia.mole.molemanager.create.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UnitTempletaCompositeTest {

	private Shell shell;

	@AfterEach
	void close() {
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
		shell.dispose();
	}

	private static void collectButtons(Control control, java.util.List<Button> buttons) {
		if (control instanceof Button) {
			buttons.add((Button) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectButtons(child, buttons);
			}
		}
	}

	@Test
	void theNewProjectWizardOffersTheUnitProjectKindsOfTheShippedCostQuota() {
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, new File("workbench").getAbsolutePath());
		// Without this removal a mapping cached by an earlier test would be used instead of the
		// files under the property's directory.
		CostQuotaVerManager.COSTQUOTAINFO_MAPPING.remove("福建(17费用定额)");
		final Display display = Display.getDefault();
		display.timerExec(3000, new Runnable() {
			public void run() {
				for (Shell open : display.getShells()) {
					Button button = open.getDefaultButton();
					if (open.isVisible() && button != null) {
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		shell = new Shell(display);
		UnitTempletaComposite composite = new UnitTempletaComposite(shell, SWT.NONE);
		composite.changeUnitPrjType("福建(17费用定额)");
		// initUnitPrj takes the kinds to tick separated by ";"; selectUnitPrj hands back the
		// ticked ones joined the same way.
		composite.initUnitPrj("土建工程;安装工程");

		java.util.List<Button> buttons = new java.util.ArrayList<Button>();
		collectButtons(composite, buttons);
		// Five buttons in tree order, of which the first is 土建工程.
		assertEquals(5, buttons.size());
		assertEquals("土建工程", buttons.get(0).getText());
		assertEquals("土建工程;安装工程", composite.selectUnitPrj());
	}
}
