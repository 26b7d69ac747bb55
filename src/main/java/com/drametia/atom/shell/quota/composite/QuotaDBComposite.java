/*
 * A read-only drop-down of quota library descriptions. setInput shows only libraries whose short
 * name ends with SPEC_17_MARK when the active project is a 17 cost quota project, and only the
 * others when it is not. Choosing an entry is passed on as an SWT.Selection event of this
 * composite, so callers listen on the composite rather than the combo and read the chosen text
 * with getSelect.
 */
package com.drametia.atom.shell.quota.composite;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** Picks a quota library (定额库) by its name among the installed ones that fit the active project. */
public class QuotaDBComposite extends Composite {

	private Combo combo;

	public QuotaDBComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectionChange();
			}
		});
	}

	public void setInput(List<AvailableQuotaSpecialty> specs) {
		combo.removeAll();
		Project project = ProjectViewUtils.getActiveProject();
		// No active project counts the same as one that is not a 17 cost quota project.
		boolean is17 = project != null && CostQuotaUtil.is17CostQuota(project);
		// The combo is emptied before this check, so null input leaves it empty.
		if (specs == null) {
			return;
		}
		for (AvailableQuotaSpecialty spec : specs) {
			// Libraries without a description are left out, since the combo only holds text.
			if (!isFilter(spec, is17) && spec.getDescription() != null) {
				combo.add(spec.getDescription());
			}
		}
		// The first entry is preselected so that getSelect returns a library whenever any library
		// fits.
		if (combo.getItemCount() > 0) {
			combo.select(0);
		}
	}

	public boolean isFilter(AvailableQuotaSpecialty spec, boolean is17CostQuota) {
		String shortName = spec.getShortName() == null ? "" : spec.getShortName();
		// True means hidden. A short name ending with the mark, with a non-17 project, gives true
		// != false, which is true, so it is hidden; the same name with a 17 project gives false,
		// so it is shown. A null short name counts as unmarked.
		return shortName.endsWith(QuotaDefSingleton.SPEC_17_MARK) != is17CostQuota;
	}

	public void doSelectionChange() {
		notifyListeners(SWT.Selection, null);
	}

	public void selectItem(String name) {
		// A name not in the list leaves the current selection unchanged.
		int index = combo.indexOf(name);
		if (index >= 0) {
			combo.select(index);
		}
	}

	public String getSelect() {
		int index = combo.getSelectionIndex();
		// Returns an empty string when nothing is selected, never null.
		return index < 0 ? "" : combo.getItem(index);
	}
}
