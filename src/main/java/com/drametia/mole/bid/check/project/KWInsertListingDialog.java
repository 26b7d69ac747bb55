/*
 * Shows a listing picker dialog that hands each pick to the right-hand listing grid composite, and
 * records the final choice when the dialog is confirmed. `createDialogArea` builds the embedded
 * `SelectListingComposite`. It wires that composite to the right grid composite as its selection
 * receiver and gives it the project's listing databases. When the base item is a `Listing`, it
 * positions the picker on it. Every method that touches `listingComposite` must run after the
 * dialog area has been created. `okPressed` copies the first selection and the operation type into
 * fields, so callers can still read them through the getters after the dialog has closed.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.select.SelectListingComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class KWInsertListingDialog extends CommonDialog {
    /**
     * Created only in `createContentArea`, so it is null until the dialog area exists.
     */
    private SelectListingComposite listingComposite;

    private BaseItem baseItem;

    /**
     * Set only by `okPressed`, and only when something is selected; it stays null after a cancel
     * or an empty confirm.
     */
    private Object selObject;

    /**
     * Copied from the composite when the dialog is confirmed; null if the dialog was cancelled.
     */
    private OperationType operationType;

    private KWDialogRightListingGridComposite kwDialogRightComposite;

    public KWInsertListingDialog(Shell parentShell, BaseItem baseItem,
            KWDialogRightListingGridComposite kwDialogRightComposite) {
        super(parentShell);
        this.baseItem = baseItem;
        this.kwDialogRightComposite = kwDialogRightComposite;
    }

    /**
     * Delegates to the embedded composite, so it is only valid once the dialog area has been
     * built.
     */
    public void locateListing(Listing listing) {
        listingComposite.locateListing(listing);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite parentCom = (Composite)super.createDialogArea(parent);
        parentCom.setLayout(LayOutUtil.createFillGridLayout());
        parentCom.setLayoutData(new GridData(GridData.FILL_BOTH));
        createContentArea(parentCom);
        return parentCom;
    }

    private void createContentArea(Composite composite) {
        OptionParams optionParams = new OptionParams(true, true, false);
        listingComposite = new SelectListingComposite(composite, optionParams);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(listingComposite);

        // Picks made in the composite are delivered to the right-hand grid composite as an insert
        // operation, independently of the dialog's own result.
        listingComposite.setSelectionReceiver(kwDialogRightComposite);
        listingComposite.setOperationType(OperationType.INSERT);

        // An empty database list from the project helper becomes an empty array rather than null.
        IListingService.ListingDBDef[] listingDBDef =
            ProjectHelperManager.getListingDBs().toArray(new IListingService.ListingDBDef[0]);
        listingComposite.setListingDBs(0, listingDBDef);

        // Only a `Listing` base item is pre-located; any other kind of base item opens the picker
        // with no position set.
        if (baseItem instanceof Listing) {
            locateListing((Listing)baseItem);
        }
        listingComposite.setAsynLocatObject(false);
    }

    /**
     * Reads the composite's current selection live and returns its first element, or null when
     * nothing is selected; it does not use the value saved by `okPressed`.
     */
    public Object getSelectedElement() {
        List<Object> selectedElements = listingComposite.getSelectedElements();
        if (CollectionUtil.isEmpty(selectedElements)) {
            return null;
        }

        return selectedElements.get(0);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The custom button id is not the standard OK id, so the listener calls `okPressed` itself
        // to capture the selection and close the dialog.
        Button selBtn = createButton(parent, 666, "选择", false);
        selBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                okPressed();
            }
        });

        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The selection and the operation type are copied before `super.okPressed()` closes the
        // dialog, so `getSelObject` and `getOperationType` still work after the widgets are gone.
        List<Object> selectedElements = listingComposite.getSelectedElements();
        if (!CollectionUtil.isEmpty(selectedElements)) {
            selObject = selectedElements.get(0);
        }

        operationType = listingComposite.getOperationType();
        super.okPressed();
    }

    public Object getSelObject() {
        return selObject;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择清单");
    }

    @Override
    protected Point getInitialSize() {
        // 首次打开时设定指定的宽高
        return new Point(1000, 700);
    }
}
