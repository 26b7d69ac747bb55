/*
 * Builds the scheme list once, at construction, and passes the picked scheme to the controller.
 * schemes and files are parallel lists in combo order, so combo entry i names schemes[i] and
 * files[i]. Schemes from the report folder come first, sorted by file, followed by those read from
 * the file names the privilege service returns. Picking an entry updates the controller's scheme
 * and file, then refills the print list.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.report.ReportSchemeItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** Picks a report scheme among the .mrs files of the report folder and the scheme files the launcher names; picking one refills the print list. */
public class ReportSchemeTableCombo extends Composite {

	private Combo combo;

	private List<ReportSchemeItem> schemes = new ArrayList<ReportSchemeItem>();

	/**
	 * Scheme file for each entry; it is null for schemes read from the service's files, so a plain
	 * save of those asks for a file.
	 */
	private List<String> files = new ArrayList<String>();

	private ReportComposite reportComposite;

	public ReportSchemeTableCombo(Composite parent, ReportComposite reportComposite, int visibleItemCount) {
		super(parent, SWT.NONE);
		this.reportComposite = reportComposite;
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setVisibleItemCount(visibleItemCount);
		loadSchemes(new File(SystemPathInfo.getReportFilePath()));
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		// With no service, or no names returned, only the folder schemes are offered.
		String[] schemeFiles = service == null ? null : service.getReportSchemeXml();
		if (schemeFiles != null) {
			for (String name : schemeFiles) {
				File file = new File(SystemPathInfo.getReportFilePath(), name);
				// One file may yield several schemes; each gets its own entry, and all share the
				// file name.
				for (ReportSchemeItem scheme : ReportSchemeUtil.readReportSchemes(file.getPath())) {
					addScheme(scheme, null, file.getName());
				}
			}
		}
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				select(combo.getSelectionIndex());
			}
		});
	}

	private void loadSchemes(File folder) {
		File[] found = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".mrs");
			}
		});
		// listFiles returns null when the folder is missing or cannot be read.
		if (found == null) {
			return;
		}
		Arrays.sort(found);
		for (File file : found) {
			// A file that reads as null gets no entry.
			ReportSchemeItem scheme = ReportSchemeUtil.readReportSchemeItem(file.getPath());
			if (scheme != null) {
				addScheme(scheme, file.getPath(), file.getName());
			}
		}
	}

	private void addScheme(ReportSchemeItem scheme, String file, String fileName) {
		schemes.add(scheme);
		files.add(file);
		// An entry falls back to the file name when the scheme has no name.
		combo.add(scheme.getName() == null ? fileName : scheme.getName());
	}

	private void select(int index) {
		// Guards against the -1 the combo reports when nothing is selected.
		if (index < 0 || index >= schemes.size()) {
			return;
		}
		ReportCompositeCtrl ctrl = reportComposite.getReportCompositeCtrl();
		ctrl.updateSelectScheme(schemes.get(index), files.get(index));
		ctrl.fillPrintList();
	}

	public List<ReportSchemeItem> getSchemes() {
		return schemes;
	}

	public void selectScheme(int index) {
		// Combo.select sends no selection event, so select is called directly to update the
		// controller.
		combo.select(index);
		select(index);
	}
}
