/*
 * Builds a panel for comparing a project with a tender file. The upper group holds listing and
 * quota option checkboxes, a check button and a fix button, and two grid tabs (listing and quota)
 * sit below it. setFileName must be called before the check button is pressed. The check button
 * verifies that the file exists and calls checkZBOrBid. That method reads the project and tender
 * groups through ZBProjectValidator, copies each checkbox state into the controller's option maps,
 * runs the comparison and fills each tab, or clears both tabs when nothing differs. The fix button
 * acts only on the grid in the currently selected tab.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CheckZBComposite extends HComposite {
    /** 页签标签（清单、定额） */
    private CTabFolder tabProvide;
    /** 项目 */
    private Project project;
    /** 清单 */
    private CheckZBGridCmp listingGridCmp;
    /** 定额 */
    private CheckZBGridCmp quotaGridCmp;
    /** 清单列表表格配置文件 */
    private static String LISTING_SCHEME = "checkZBDialogListingGridScheme.xml";
    /** 定额列表表格配置文件 */
    private static String QUOTA_SCHEME = "checkZBDialogQuotaGridScheme.xml";
    /** 核对控制器 */
    private CheckZBDataCtrl checkCtrl;
    /** 清单标签 */
    private CTabItem listingItem;
    /** 定额标签 */
    private CTabItem quotaItem;
    /** 清单按钮 */
    private List<Button> listingButtons = new ArrayList<Button>();
    /** 定额按钮 */
    private List<Button> quotaButtons = new ArrayList<Button>();
    /** 设备按钮 */
    private List<Button> equipButtons = new ArrayList<Button>();
    /** 文件名 */
    private String fileName;
    /** 核对按钮 */
    private Button btnCheck;

    public CheckZBComposite(Composite parent, int style, Project project){
        super(parent, style);
        this.project = project;
        // The controller is built once here and reused by every later check.
        this.checkCtrl = new CheckZBDataCtrl(project);

        GridLayout glThis = new GridLayout();
        glThis.marginWidth = 0;
        glThis.marginHeight = 0;
        this.setLayout(glThis);

        // GridLayout places children in creation order, so the options group must be created
        // before the tab folder to sit above it.
        createTopCmp(this);
        createControls(this);
    }

    /*
     * 顶部选择检查项区域
     */
    private void createTopCmp(Composite parent) {
        Group group = new HGroup(parent, SWT.NONE);
        group.setText("选择检查项目");
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setLayout(new GridLayout(2, false));

        Composite checkCmp = new HComposite(group, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 8;
        layout.horizontalSpacing = 8;
        layout.verticalSpacing = 0;
        // Eight columns fit the listing row exactly: one label plus seven checkboxes. The quota
        // row has a label plus six checkboxes, so it uses seven cells and leaves one empty.
        layout.numColumns = 8;
        checkCmp.setLayout(layout);
        checkCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createCheckItem(checkCmp, "清单", listingButtons);
        createCheckItem(checkCmp, "定额", quotaButtons);
        createCheckBtn(group);
        createModfiyCmp(group);
    }

    private void createModfiyCmp(Composite parent) {
        Composite composite = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
            true, false, 2, 1));

        Label label = new HLabel(composite, SWT.NONE);
        label.setText("提示：双击定位当前工程清单、定额；内容修正只修正勾选行。");
        label.setForeground(ColorUtils.COLOR_BLUE);

        createModifyBtn(composite);
    }

    private void createCheckBtn(Composite parent) {
        btnCheck = new Button(parent, SWT.NONE);
        // A vertical span of 2 lets the check button stand beside both rows of the options group.
        btnCheck.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false,
            false, 1, 2));
        btnCheck.setText(" 核  对 ");
        btnCheck.setImage(ShareIcons.getIcons("核对1.png"));
        btnCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // fileName must be set first; new File(null) throws NullPointerException.
                File file = new File(fileName);
                if (!file.exists() || !file.isFile()) {
                    // Ampersands are doubled because SWT dialog text treats a single & as a
                    // mnemonic marker.
                    DialogAssistant.openInfomation(String.format("招标清单文件%s不存在。", fileName).replace("&", "&&"));
                    return;
                }

                checkZBOrBid(fileName);
            }
        });
    }

    private void createModifyBtn(Composite parent) {
        Button btnModify = new Button(parent, SWT.NONE);
        btnModify.setLayoutData(new GridData(SWT.END, SWT.END,
            true, false));
        btnModify.setText("内容修正");
        btnModify.setImage(ShareIcons.getIcons("修正.png"));
        btnModify.setToolTipText("修正勾选对象名称，单位，工程量(清单、定额)");
        btnModify.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The rows come from the grid in the selected tab only, so switching tabs changes
                // which rows get fixed.
                List<CheckZBDataModel> checkDataModel = getCheckDataModel();
                if (CollectionUtil.isEmpty(checkDataModel)) {
                    openInformation("没有修正的内容，请选择修正对象");
                    return;
                }

                if (!openConfirm("确定修正勾选内容？")) {
                    return;
                }

                // The notice asks for a new check because nothing here reruns the comparison or
                // refreshes the tab counts after the fix.
                boolean isDone = citeZBProperty(checkDataModel);
                if (isDone) {
                    Notifier.notifyInfo(getShell(), "修正完成，请重新核对");
                }
            }
        });
    }

    /**
     * Returns null when the selected tab's control is not a CheckZBGridCmp. A tab is always
     * selected, because createControls selects index 0.
     */
    private List<CheckZBDataModel> getCheckDataModel() {
        CTabItem selection = tabProvide.getSelection();
        Control control = selection.getControl();
        if (control instanceof CheckZBGridCmp) {
            CheckZBGridCmp gridCmp = (CheckZBGridCmp)control;
            return gridCmp.getCheckDataModel();
        }
        return null;
    }

    private boolean citeZBProperty(List<CheckZBDataModel> checkedDataModel) {
        CTabItem selection = tabProvide.getSelection();
        Control control = selection.getControl();
        if (control instanceof CheckZBGridCmp) {
            CheckZBGridCmp gridCmp = (CheckZBGridCmp)control;
            // The false argument is passed through unchanged to the grid component.
            return gridCmp.citeZBProperty(checkedDataModel, false);
        }

        return false;
    }

    private void createCheckItem(Composite group, String type,
            List<Button> buttons) {
        Label lblType = new HLabel(group, SWT.NONE);
        lblType.setText(type + "检查：");

        List<String> names = getButtonNames(type);
        for (String name : names) {
            // Every option starts ticked. The button text later becomes the option key (see
            // setCheckOptions), so renaming a label changes the key the controller receives.
            Button button = new HButton(group, SWT.CHECK);
            button.setText(name);
            button.setSelection(true);
            buttons.add(button);
        }
    }

    /**
     * "清单" gets separate code and name-with-feature options; any other type gets a single name
     * option. Only "设备" omits the zero-price option. For example, "清单" yields seven names and "定额"
     * yields six.
     */
    private List<String> getButtonNames(String type) {
        List<String> names = new ArrayList<String>();
        if ("清单".equals(type)) {
            names.add("编码");
            names.add("名称(含特征)");
        } else {
            names.add("名称");
        }
        names.add("单位");
        names.add("工程量");
        if (!"设备".equals(type)) {
            names.add("单价为0");
        }
        names.add("多项");
        names.add("缺项");
        return names;
    }

    private void createControls(Composite parent) {
        // 起页签
        tabProvide = new HCTabFolder(parent, SWT.NONE);
        tabProvide.setLayoutData(new GridData(GridData.FILL_BOTH));

        listingItem = new CTabItem(tabProvide, SWT.NONE);
        listingItem.setText("清单");
        listingGridCmp = new CheckZBGridCmp(tabProvide, LISTING_SCHEME, "清单",
            project);
        listingItem.setControl(listingGridCmp);

        quotaItem = new CTabItem(tabProvide, SWT.NONE);
        quotaItem.setText("定额");
        quotaGridCmp = new CheckZBGridCmp(tabProvide, QUOTA_SCHEME, "定额",
            project);
        quotaItem.setControl(quotaGridCmp);

        // Selecting the first tab here keeps tabProvide.getSelection() non-null for the fix-button
        // handlers.
        tabProvide.setSelection(0);
    }

    /**
     * 核对工程与招标文件数据
     * @param zbTreeFile
     *            招标文件路径
     */
    public void checkZBOrBid(String zbTreeFile){
        // 获取工程数据
        ZBProjectValidator validator = new ZBProjectValidator();
        // Project groups are read first, then tender equipment and then tender listings. A null
        // from either tender read ends the check silently and leaves the grids as they were.
        List<CheckDataGroup<Listing>> listingGroups = validator.getListingGroups(
            project);
        List<CheckDataGroup<Equipment>> equipGroups = validator.getEquipGroups(
            project);

        // 获取招标文件数据
        List<CheckDataGroup<CheckZBData>> zbEquipmentGroups = validator.getZBEquipmentGroups(
            zbTreeFile);
        if (zbEquipmentGroups == null)
            return ;
        List<CheckDataGroup<CheckZBListingData>> zbListingGroups = validator.getZBListingGroups(
            zbTreeFile);
        if (zbListingGroups == null)
            return ;

        // 检验结果
        setCheckOptions(checkCtrl.getListingOptions(), listingButtons);
        setCheckOptions(checkCtrl.getQuotaOptions(), quotaButtons);
        List<TreeNode> checkZBData = checkCtrl.checkZBData(
            listingGroups, equipGroups, zbListingGroups,
            zbEquipmentGroups, false);
        if (CollectionUtil.isEmpty(checkZBData))
            return ;

        // When every top-level node has no children, isCorrectPrj has already cleared both tabs
        // and shown the no-difference message.
        if (this.isCorrectPrj(checkZBData)) {
            return ;
        }

        // 分别显示结果
        for (TreeNode treeNode : checkZBData) {
            // Top-level nodes carry a String naming their tab. Any other String is ignored, and a
            // non-String payload throws ClassCastException.
            String data = (String)treeNode.getData();
            List<TreeNode> children = treeNode.getChildren();
            if ("清单".equals(data)) {
                // The tab title shows the difference count, for example "清单(5)".
                listingItem.setText("清单" + getSize(children));
                listingGridCmp.setInput(children);
                listingGridCmp.getGridTreeViewer().expandAll();
            } else if ("定额".equals(data)) {
                quotaItem.setText("定额" + getSize(children));
                quotaGridCmp.setInput(children);
                quotaGridCmp.getGridTreeViewer().expandAll();
            }
        }

        tabProvide.layout();
    }

    /**
     * Pools the children of all top-level nodes. It returns true and clears the display only when
     * that pool is empty.
     */
    private boolean isCorrectPrj(List<TreeNode> checkZBData) {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeNode treeNode : checkZBData) {
            List<TreeNode> children = treeNode.getChildren();
            if (!CollectionUtil.isEmpty(children)) {
                nodes.addAll(children);
            }
        }

        if (CollectionUtil.isEmpty(nodes)) {
            clearData();
            DialogAssistant.openInfomation("检查后未发现工程与招标文件存在差异");
            return true;
        }

        return false;
    }

    /**
     * Counts grandchildren, not children. For example, two group nodes holding 3 and 2 rows give
     * "(5)"; a child without children adds 0.
     */
    private String getSize(List<TreeNode> children) {
        if (CollectionUtil.isEmpty(children))
            return "(0)";

        int size = 0;
        for (TreeNode treeNode : children) {
            if (treeNode.hasChild()) {
                size += treeNode.getChildren().size();
            }
        }

        return "(" + size + ")";
    }

    private void setCheckOptions(Map<String, Boolean> options, List<Button> buttons) {
        if (CollectionUtil.isEmpty(buttons))
            return ;

        for (Button button : buttons) {
            setCheckOptions(options, button);
        }
    }

    private void setCheckOptions(Map<String, Boolean> options, Button btn) {
        if (btn == null)
            return ;

        // The option is keyed by the button label, for example "单位" mapped to true, and an
        // existing key is overwritten.
        options.put(btn.getText(), btn.getSelection());
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** 清空数据 */
    public void clearData() {
        // Clearing also resets the tab titles, dropping the counts added by checkZBOrBid.
        if (listingGridCmp != null) {
            listingGridCmp.setInput(new Object[0]);
            listingItem.setText("清单");
        }
        if (quotaGridCmp != null) {
            quotaGridCmp.setInput(new Object[0]);
            quotaItem.setText("定额");
        }
    }
    public void setBtnCheck(boolean isEnable) {
        // btnCheck is created during construction, so this check matters only for calls made
        // before that point.
        if (btnCheck != null) {
            btnCheck.setEnabled(isEnable);
        }
    }

}
