/*
 * Builds a project whose listings carry audit data and registers it as the active project in
 * ProjectHelperManager. It then checks two audit features. The first is ClearAuditAction, which
 * removes the audit data, recalculates and marks the project dirty. The second is the private
 * checkListing and checkQuota scans of CheckAuditDialog, reached by reflection. A confirmation
 * opened by an action is answered by a timer scheduled just before it.
 */
package com.drametia.mole.audit.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.project.check.CheckResultItem;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.audit.check.CheckAuditDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditActionsTest {

	@TempDir
	Path dir;

	private ProjectHelper helper;

	/**
	 * ProjectHelperManager is a singleton, so the helper is removed to keep this project from
	 * staying active in later tests.
	 */
	@AfterEach
	void close() {
		if (helper != null) {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
		}
	}

	/**
	 * Each call adds a new sub project, unit and spec, and puts one listing in the spec's FX
	 * group. The price is set, and the ListingAudit is given the listing, only after the listing
	 * is in the group.
	 */
	private Listing auditedListing(Project project) {
		DocumentDirector director = new DocumentDirector();
		UnitProject unit = director.addUnitProjectWithNoSpec(director.addSubProject(project, "一号楼", -1), "土建工程", "土建",
				null, null, -1);
		SpecListing spec = director.addSpecListingWithNoCaption(unit, "基础工程", -1);
		Listing listing = new Listing();
		listing.setName("挖土方");
		((GrpListing) spec.getObjectByName("FX")).add(listing);
		listing.setPrice(12);
		ListingAudit audit = new ListingAudit();
		audit.assignAuditData(listing);
		listing.setAudit(audit);
		return listing;
	}

	/**
	 * Polls every 300 ms on the UI thread for a visible shell with a default button, fires
	 * Selection on that button, then stops; until such a shell appears it keeps rescheduling. It
	 * must be scheduled before the action runs, because a modal dialog blocks in its own event
	 * loop, which still runs timers.
	 */
	private static void answerNextDialog(final Display display) {
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.isVisible() && button != null) {
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	@Test
	void clearingDropsThePreAuditFiguresRecalculatesAndMarksTheProjectChanged() {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(new File(dir.toFile(), "审核.prj"));
		Project project = new DocumentDirector().createProject(pdm, null);
		Listing listing = auditedListing(project);
		helper = new ProjectHelper(pdm);
		helper.setProject(project);
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// The action is run with a null argument, so the project is made reachable as the active
		// one.
		manager.setActiveProjectBrfID(manager.addProjectHelper(helper));
		// The flags are reset so the asserts below show only what the action changed.
		helper.setDirty(false);
		project.setDirty(false);
		project.setCalced(false);

		answerNextDialog(Display.getDefault());
		new ClearAuditAction().run(null);

		assertFalse(listing.hasAudit());
		assertTrue(project.isCalced());
		assertTrue(helper.isDirty());
		assertTrue(project.isDirty());
	}

	@Test
	void theAuditCheckListsWhatTheAuditRaisedOrLeftWithoutQuantity() throws Exception {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(new File(dir.toFile(), "校验.prj"));
		Project project = new DocumentDirector().createProject(pdm, null);
		// The first listing gets an audit total 100 below its current total, plus a quota; the
		// second gets an audit quantity of 5. Results join their findings with |, and only the
		// first listing is expected in the list.
		Listing raised = auditedListing(project);
		((ListingAudit) raised.getAudit()).setAuditTotal(raised.getTotal() - 100);
		((ListingAudit) auditedListing(project).getAudit()).setAuditQty(5);
		Quota quota = new Quota();
		quota.setName("人工挖土");
		raised.add(quota);
		QuotaAudit quotaAudit = new QuotaAudit();
		quotaAudit.assignAuditData(quota);
		quota.setAudit(quotaAudit);

		// create builds the widgets without opening the dialog.
		CheckAuditDialog dialog = new CheckAuditDialog(null, project);
		dialog.create();
		List<CheckResultItem> listings = check(dialog, "checkListing", project);
		List<CheckResultItem> quotas = check(dialog, "checkQuota", project);
		dialog.close();

		assertEquals(1, listings.size());
		assertEquals("挖土方", listings.get(0).getName());
		assertEquals("审核增加|零工程量", listings.get(0).getResult());
		assertEquals(raised.getIDPath(), listings.get(0).getIdPath());
		assertEquals(1, quotas.size());
		assertEquals("零工程量", quotas.get(0).getResult());
	}

	@SuppressWarnings("unchecked")
	private static List<CheckResultItem> check(CheckAuditDialog dialog, String scan, Project project) throws Exception {
		// getDeclaredMethod needs the exact name and the single CostItem parameter; setAccessible
		// opens the private method, and the result is cast unchecked.
		Method method = CheckAuditDialog.class.getDeclaredMethod(scan, CostItem.class);
		method.setAccessible(true);
		return (List<CheckResultItem>) method.invoke(dialog, project);
	}
}

