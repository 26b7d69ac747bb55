/*
 * Shows a settings dialog for exporting a project as one of three XML bid documents, chosen by the
 * menu label passed to the constructor, then runs the export. createDialogArea builds a guide
 * combo, an optional material-library switch and groups of content and export-mode checkboxes;
 * which checkboxes exist depends on the mode, the cost quota and global parameters, so several
 * widget fields stay null. The combo's selection handler keeps guideType, the remark label and the
 * dependent checkboxes in step. okPressed saves two options, runs optional checks and gates,
 * builds a ConvertConfig from the checkboxes, runs BidListExportAction and, on success, optionally
 * saves an MQD file beside the export before closing.
 */
package com.drametia.mole.bid.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.other.MaterialChangeUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.CommonMessageDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.check.project.CheckZBDialog;
import com.drametia.mole.bid.ui.BidListExportAction;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class ExportXMLDialog extends CommonDialog {
    /**
     * The three mode labels; the menu item passed to the constructor is compared to them with
     * equals, so it must match one exactly for getType to return a mode.
     */
    public static final String EXPORT_INVITE_BID_LIST = "导出XML招标清单";
    public static final String EXPORT_CTRL_LIST = "导出XML招标控制价";
    public static final String EXPORT_BID_LIST = "导出XML投标报价";
    private static final String FJ_MATEDB_NAME = MateDest.MateDB.FJMATERIAL.getName();
    public static final String TEXT = "\n说明：分部子章节不会被导出，章节下的清单合并到分部下导出";

    private Project project;
    /**
     * Mode label from the constructor; it drives the window title, the initial height, which
     * widgets are built and the list type returned by getType.
     */
    private String exptType;
    /**
     * Replaced during createConfigArea from the project's cost quota and afterwards by each combo
     * selection; getAction reads it when exporting.
     */
    private XML_TYPE guideType = XML_TYPE.getDefXMLType();

    private Button btnMateSource;
    private Button btnExportQuota;
    private Button btnWithCode;
    private Button btnZZFormat;
    private Button btnExportJGEquip;
    private HButton btnExportPrefix;
    private HButton btnExpNameByGuid;
    private HButton btnExpZYQty;
    private HButton btnExpZYPrice;
    private Label lblGuidRemark;
    private Combo cmbGuidType;
    private HButton btnExptFBJ;
    private HButton btnExpMQD;
    private HButton btnChkKZJ;//导出前核对
    /**
     * Starts as the caller's suggested path and is overwritten in okPressed by the path
     * BidListExportAction returns, which getMQDFileName then derives from.
     */
    private String exptPath;

    public ExportXMLDialog(Shell parentShell, Project project, String menuItem, String exptPath) {
        super(parentShell);
        this.project = project;
        this.exptType = menuItem;
        this.exptPath = exptPath;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(exptType);
    }

    @Override
    protected Point getInitialSize() {
        // The second check assigns rather than adds, so the last matching branch decides: any mode
        // other than the invite-bid list gives 350 + 30 = 380, and the invite-bid list gives 400
        // with the SPEC_XML_ZHANGZHOU parameter on and 350 otherwise.
        int addHeight = 0;
        if (GlobalParams.getParams().getBoolParam("SPEC_XML_ZHANGZHOU", false))
            addHeight = 50;
        if (!EXPORT_INVITE_BID_LIST.equals(exptType))
            addHeight = 30;
        return new Point(700, 350 + addHeight);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout());
        createConfigArea(composite);
        return composite;
    }

    private void createConfigArea(Composite parent) {
        Group configArea = new HGroup(parent, SWT.NONE);
        configArea.setText("导出设置");
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 10;
        configArea.setLayout(layout);
        configArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        new HLabel(configArea, SWT.NONE).setText("选 择 导 则：");
        createGuidArea(configArea).setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        new HLabel(configArea, SWT.NONE).setText("导 则 说 明：");
        lblGuidRemark = new Label(configArea, SWT.WRAP);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalIndent = 5;
        lblGuidRemark.setLayoutData(gd);
        // The material-library row appears only in the control-price and bid modes, so
        // btnMateSource stays null in invite-bid mode and every later use checks for null.
        if (!EXPORT_INVITE_BID_LIST.equals(exptType)) {
            new HLabel(configArea, SWT.NONE).setText("选择材料库：");
            createSelMateDBArea(configArea).setLayoutData(
                    new GridData(GridData.FILL_HORIZONTAL));
        }
        new HLabel(configArea, SWT.NONE).setText("导 出 内 容：");
        createExpContentArea(configArea).setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));

        new HLabel(configArea, SWT.NONE).setText("导 出 方 式：");
        createExpTypeArea(configArea).setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(parent, SWT.NONE);
        label.setText("说明：分部子章节不会被导出，章节下的清单合并到分部下导出");
        label.setForeground(ColorUtils.COLOR_BLUE);

        // The preferred guide follows the cost quota: 16 quota picks XML2016_v1_1, 13 quota picks
        // XML2016, anything else keeps the default from XML_TYPE.
        if (CostQuotaUtil.is16CostQuota(project)) {
            guideType = XML_TYPE.XML2016_v1_1;
        } else if (CostQuotaUtil.is13CostQuota(project)) {
            guideType = XML_TYPE.XML2016;
        }
        // If the preferred guide was filtered out of the combo (for example a 3.0-only list for
        // listing-calc projects), indexOf gives -1 and the first entry is chosen instead.
        int selndIex = cmbGuidType.indexOf(guideType.getName());
        selndIex = selndIex >= 0 ? selndIex : 0;
        cmbGuidType.select(selndIex);
        // Firing the selection handler by hand syncs guideType, the remark text and the enabled or
        // visible state of the material and FBJ checkboxes; it must run here, after all areas
        // exist, because the handler touches widgets created after the combo.
        cmbGuidType.notifyListeners(SWT.Selection, new Event());
        // Runs last so the saved preferences override the defaults that createExpTypeArea just
        // gave the check and MQD checkboxes.
        loadOption();
    }

    private HComposite createExpContentArea(Group configArea) {
        HComposite cmpContainer = new HComposite(configArea, SWT.NONE);
        GridLayout layout = new GridLayout(4, false);
        layout.horizontalSpacing = 15;
        cmpContainer.setLayout(layout);
        boolean fjExpQuota = GlobalParams.getParams().getBoolParam("FJXML_EXP_QUOTA", false);
        // The quota checkboxes exist only for XM cost quota, the FJXML_EXP_QUOTA parameter or the
        // bid mode; otherwise both fields stay null and generateConfig reports quota and code
        // export as false.
        if (CostQuotaUtil.isXMCostQuota(project) || fjExpQuota || EXPORT_BID_LIST.equals(exptType)) {
            btnExportQuota = new HButton(cmpContainer, SWT.CHECK);
            btnExportQuota.setText("导出定额");
            btnExportQuota.addSelectionListener(buildExportQuota());
            btnWithCode = new HButton(cmpContainer, SWT.CHECK);
            btnWithCode.setText("定额带编号");
            btnWithCode.setSelection(false);
            btnWithCode.setEnabled(false);
        }
        // 投标报价默认是不能取消定额,定额是自带编号
        if (EXPORT_BID_LIST.equals(exptType)) {
            btnExportQuota.setSelection(true);
            btnExportQuota.setEnabled(false);

            btnWithCode.setSelection(true);
        }
        // Control price: XM quota preselects quota and code and leaves code editable; the FJ
        // parameter alone starts with both off and code locked until the quota box is ticked.
        if (EXPORT_CTRL_LIST.equals(exptType)) {// 招标控制价
            if (CostQuotaUtil.isXMCostQuota(project)) {
                btnExportQuota.setSelection(true);
                btnWithCode.setSelection(true);
                btnWithCode.setEnabled(true);
            } else if (fjExpQuota) {
                btnExportQuota.setSelection(false);
                btnWithCode.setSelection(false);
                btnWithCode.setEnabled(false);
            }
        }
        // Invite-bid list differs from control price only in leaving the code box unticked for XM
        // quota.
        if (EXPORT_INVITE_BID_LIST.equals(exptType)) {//招标清单
            if (CostQuotaUtil.isXMCostQuota(project)) {
                btnExportQuota.setSelection(true);
                btnWithCode.setEnabled(true);
                btnWithCode.setSelection(false);
            } else if (fjExpQuota) {
                btnExportQuota.setSelection(false);
                btnWithCode.setEnabled(false);
                btnWithCode.setSelection(false);
            }
        }
        btnExportJGEquip = new HButton(cmpContainer, SWT.CHECK);
        btnExportJGEquip.setText("导出甲供设备");
        btnExportJGEquip.setSelection(true);
        // An empty adapter is passed because no reaction to this checkbox is needed beyond its
        // selection state, which generateConfig reads.
        btnExpNameByGuid = WidgetFactory.createCheckButton(cmpContainer, "按导则导出费用名称", new SelectionAdapter() {});
        btnExpNameByGuid.setSelection(true);
        btnExpNameByGuid.setToolTipText("不可竞争费用采用导则标准名称");

        btnExportPrefix = WidgetFactory.createCheckButton(cmpContainer, "导出名称含标记", null);//导出带前缀
        
        // 主要材料设备暂只针对招标清单
        if (EXPORT_INVITE_BID_LIST.equals(exptType)) {
            // These two exist only in invite-bid mode; for other modes generateConfig defaults
            // both quantity and price export to true.
            btnExpZYQty = WidgetFactory.createCheckButton(cmpContainer, "导出主要材料设备数量", false, null);
            btnExpZYPrice = WidgetFactory.createCheckButton(cmpContainer, "导出主要材料设备价格", true, null);
        }
        // Created only when the project has FBJ; the guide handler then shows it just for guides
        // from XML2017 onward.
        if (project.hasFBJ()) {
            btnExptFBJ = WidgetFactory.createCheckButton(cmpContainer, "按发包价导出费用", false, null);
        }
        return cmpContainer;
    }

    private HComposite createExpTypeArea(Group configArea) {
        HComposite cmpContainer = new HComposite(configArea, SWT.NONE);
        GridLayout layout = new GridLayout(4, false);
        layout.horizontalSpacing = 15;
        cmpContainer.setLayout(layout);
        if (EXPORT_BID_LIST.equals(exptType)) {
            btnChkKZJ = new HButton(cmpContainer, SWT.CHECK);
            btnChkKZJ.setText("导出前核对招标文件");
            btnChkKZJ.setSelection(false);
        }
        // The MQD checkbox is built for every mode, which okPressed relies on when it reads
        // btnExpMQD without a null check.
        btnExpMQD = new HButton(cmpContainer, SWT.CHECK);
        btnExpMQD.setText("同步导出MQD");
        btnExpMQD.setSelection(true);
        return cmpContainer;
    }

    /**
     * Keeps the code checkbox usable only while quota export is ticked, since quota codes mean
     * nothing without quotas.
     */
    private SelectionListener buildExportQuota() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean selection = btnExportQuota.getSelection();
                btnWithCode.setEnabled(selection);
            }
        };
    }

    private HComposite createSelMateDBArea(Group configArea) {
        HComposite cmpContainer = new HComposite(configArea, SWT.NONE);
        cmpContainer.setLayout(new GridLayout());
        btnMateSource = new HButton(cmpContainer, SWT.CHECK);
        btnMateSource.setText("切换到" + FJ_MATEDB_NAME);
        String projectMateSource = project.getProjectParam().getStringParam("materialSourceKey");
        // A project whose material source is already the FJ library starts with the switch ticked
        // and locked; the guide handler may still change its enabled state afterwards.
        if (MateDest.MateDB.FJMATERIAL.getKey().equals(projectMateSource)) {
            btnMateSource.setSelection(true);
            btnMateSource.setEnabled(false);
        }
        return cmpContainer;
    }

    private HComposite createGuidArea(Group configArea) {
        HComposite cmpContainer = new HComposite(configArea, SWT.NONE);

        XML_TYPE[] guides = XML_TYPE.values();
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 15;
        cmpContainer.setLayout(layout);
        List<String> names = new ArrayList<String>();
        for (XML_TYPE guid : guides) {
            // 清单计价类型的项目只列出3.0导则，其余项目不列出3.0导则
            if ((!project.isSListingCalcType() || StringUtil.sameStr(guid.getVersion(), "3.0"))
                    && (project.isSListingCalcType() || !StringUtil.sameStr(guid.getVersion(), "3.0"))) {
                // Inserting at index 0 lists the kept guides in reverse enum order.
                names.add(0, guid.getName());
            }
        }
        cmbGuidType = WidgetFactory.createCombo(cmpContainer, names.toArray(new String[0]), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Combo cmb = (Combo) e.widget;
                String selGuid = cmb.getText();
                guideType = XML_TYPE.getXMLType(selGuid);
                if (null != btnMateSource && !btnMateSource.isDisposed()) {
                    // Enabled only for guides ordered before XML2017 in the enum, so switching the
                    // material library is offered just for the older formats.
                    btnMateSource.setEnabled(guideType.ordinal() < XML_TYPE.XML2017.ordinal());// 2016xml才可以切换材料库
                }
                //2017版本才有发包价导出
                if (null != btnExptFBJ && !btnExptFBJ.isDisposed())
                    btnExptFBJ.setVisible(guideType.ordinal() >= XML_TYPE.XML2017.ordinal());
                String remark = guideType.getRemark();
                lblGuidRemark.setText(remark == null ? "" : remark);
                // The XML2017_v3_0 remark is shown in red, every other remark in blue.
                if (guideType == XML_TYPE.XML2017_v3_0) {
                    lblGuidRemark.setForeground(ColorUtils.COLOR_RED);
                } else {
                    lblGuidRemark.setForeground(ResourceManager.getColor(0, 0, 255));
                }
                // The wrapping label changes height with the remark length, so the parent is laid
                // out again to reflow the rows.
                lblGuidRemark.getParent().layout(true);
            }
        }, SWT.READ_ONLY);
        // Fixed width of 200 pixels with default height.
        cmbGuidType.setLayoutData(new GridData(200, -1));
        HLabel lblHint = new HLabel(cmpContainer, SWT.NONE);
        lblHint.setText("注：请根据交易平台的要求选择合适的导则版本。");
        lblHint.setForeground(ResourceManager.getColor(0, 0, 255));
        return cmpContainer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "导出", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    }

    /**
     * Lets the user pick a tender file and opens CheckZBDialog on it; cancelling the file dialog
     * gives an empty name and returns without checking.
     */
    protected void checkZBXML() {
        FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SINGLE);
        fileDialog.setText("核对招标文件(XML|ZB)");
        fileDialog.setFilterExtensions(new String[] { "*.xml;*.zb", "*.xml", "*.zb" });
        fileDialog.setFilterNames(new String[] { "招标文件(*.xml,*.zb)", "招标文件(*.xml)", "招标文件(*.zb)" });
        String fileName = fileDialog.open();
        if (StringUtil.isStringEmptyOrNull(fileName)) {
            return;
        }
        if (null != project) {
            CheckZBDialog cZBDialog = new CheckZBDialog(getShell(), project, fileName);
            cZBDialog.open();
        }
    }

    protected void okPressed() {
        // Saved first so the two remembered options persist even when an early return below aborts
        // the export.
        saveOption();
        if (null != btnChkKZJ && btnChkKZJ.getSelection()) {
            // Asks whether to check a tender file before exporting the bid; OK runs checkZBXML,
            // and either answer continues with the export afterwards.
            CommonMessageDialog dialog = new CommonMessageDialog(getShell(), "确认提示", 5,
                    "确定进行核对招标文件？\n确定，选择工程量清单或招标控制价进行核对。\n取消，继续导出投标报价文件。") {
                protected Control createButtonBar(Composite parent) {
                    return super.createCustomButtonBar(parent);
                };

                protected void createCustomButtonForButtonBar(Composite parent) {
                    super.createCustomButtonForButtonBar(parent);
                    ((GridLayout) parent.getLayout()).numColumns++;
                    Composite checkCmp = new HComposite(parent, SWT.NONE);
                    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(checkCmp);
                    GridDataFactory.fillDefaults().grab(true, false).applyTo(checkCmp);

                    Label lblType = new HLabel(checkCmp, SWT.NONE);
                    lblType.setText("详细检查：");
                    Link link = new HLink(checkCmp, SWT.NONE);
                    link.setText("<a>请前往示例投标预评估系统检查</a>");
                    link.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            Program.launch("http://tb.example/");
                        }
                    });
                }
            };
            if (dialog.open() == IDialogConstants.OK_ID) {
                checkZBXML();
            }
        }
        // The material switch is applied to the project and views are refreshed before the checks
        // below, so it stays applied even if one of them returns early; projects on 17 quota skip
        // it.
        if (null != btnMateSource && btnMateSource.getSelection() && !CostQuotaUtil.is17CostQuota(project)) {
            MaterialChangeUtil.changeMaterialSurveyItem(project, FJ_MATEDB_NAME, false);
            ProjectViewUtils.refreshViewsExceptReport();
        }

        ConvertConfig.BidListType type = getType();
        XML_TYPE xmlType = getAction();
        // Bid exports with a guide at or after XML2017_v2_2 in the enum require an authorization
        // code from the privilege service; an empty one stops the export with a message.
        if (xmlType.ordinal() >= XML_TYPE.XML2017_v2_2.ordinal() && type == ConvertConfig.BidListType.BIDLIST_TYPE) {
            IPrivilegeService uiSerivce = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
            String authCode = uiSerivce.getAuthCode();
            if (StringUtil.isStringEmptyOrNull(authCode)) {
                DialogAssistant
                        .openInfomation("根据省站要求" + xmlType.getName() + "需要实名制才可以导出招投标文件，请联系示例客服人员完成实名制后导出。");
                return;
            }
        }
        // Listing-calc projects must have the contract-form survey item filled in; otherwise the
        // export stops with a message.
        if (project.isSListingCalcType()) {
            String htxs = SurveyUtil.getSurveyItemValue(project.getSurvey(), "合同形式");
            if (StringUtil.isStringEmptyOrNull(htxs)) {
                DialogAssistant.openInfomation("合同形式未设置，请在工程概况中设置后再导出。");
                return;
            }
        }
        ConvertConfig generateConfig = generateConfig();// 这个对象不要生成两次
        generateConfig.setXmlType(xmlType);
        generateConfig.setBidListingType(type);
        // Only invite-bid mode exports the bill of quantities itself; if getType returns null,
        // every mode comparison here is false.
        generateConfig.setExportListing(type == ConvertConfig.BidListType.INVITEBIDLIST_TYPE);//是否导出工程量清单
        String total = SurveyUtil.getSurveyItemValue(project.getSurvey(), "总造价");
        BidConvertConfigHelper.fillConvertConfig(generateConfig, total, project.getName());
        BidListExportAction action = new BidListExportAction(generateConfig);
        // A null result means the export did not finish, so the dialog stays open and no MQD is
        // written.
        exptPath = action.run(project, exptPath);
        if (exptPath != null) {
            if (btnExpMQD.getSelection()) {
                ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
                if (null != ph) {
                    exportMQD(ph);
                }
            }
            super.okPressed();
        }
    }

    /**
     * Swaps the last extension of the export path for .mqd: "out/proj.xml" gives "out/proj.mqd",
     * and a path without a dot, such as "proj", gives "proj.mqd".
     */
    private String getMQDFileName() {
        //获取保存的路径
        int idx = exptPath.lastIndexOf('.');
        if (idx > 0) {
            return exptPath.substring(0, idx) + ".mqd";
        } else {
            return exptPath + ".mqd";
        }
    }

    private void exportMQD(final ProjectHelper helper) {
        String savePath = getMQDFileName();
        if (StringUtil.isStringEmptyOrNull(savePath))
            return;
        // Collects error text from inside the runnable, since the anonymous class cannot assign a
        // local variable; any text at all counts as failure.
        final StringBuffer sb = new StringBuffer();
        WidgetFactory.runUnknownStepProgress(getShell(), "导出MQD文件", new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                monitor.beginTask("正在导出MQD文件", IProgressMonitor.UNKNOWN);
                try {
                    Project project = helper.getProject();
                    helper.saveAsTemplate(project, savePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    sb.append(e.getLocalizedMessage());
                } catch (BusinessException e) {
                    e.printStackTrace();
                    sb.append(e.getLocalizedMessage());
                }
                // Reached after either caught exception as well, so the task is always closed.
                monitor.done();
            }
        });
        // Checked once the runner returns: any recorded error shows a failure notice, otherwise
        // the saved path is reported.
        if (sb.length() > 0) {
            Notifier.notify("提示", "导出MQD文件失败");
        } else {
            openInformation("已导出源文件到以下目录：\n" + savePath);
        }
    }

    /**
     * Reads the current checkbox states; absent quota, code and FBJ boxes mean false, while absent
     * quantity and price boxes mean true.
     */
    private ConvertConfig generateConfig() {
        ConvertConfig config = new ConvertConfig();
        config.setExportJGEquip(btnExportJGEquip.getSelection());
        config.setExportQuota(btnExportQuota == null ? false : btnExportQuota.getSelection());
        config.setWithQuotaCode(btnWithCode == null ? false : btnWithCode.getSelection());
        config.setExportStandarFeeName(btnExpNameByGuid.getSelection());
        config.setExportFBJ((btnExptFBJ == null || btnExptFBJ.isDisposed()) ? false : btnExptFBJ.getSelection());
        if (btnExpZYPrice != null)
            config.setExportZYPrice(btnExpZYPrice.getSelection());
        else
            config.setExportZYPrice(true);
        if (btnExpZYQty != null)
            config.setExportZYQty(btnExpZYQty.getSelection());
        else
            config.setExportZYQty(true);
        if (btnExportPrefix != null)
            config.setExportNameWithTag(btnExportPrefix.getSelection());
        if (btnZZFormat != null)
            config.setExportSBF(btnZZFormat.getSelection());
        return config;
    }

    private XML_TYPE getAction() {
        // Falls back to XML2016 when no guide has been set.
        if (guideType == null)
            return XML_TYPE.XML2016;
        return guideType;
    }

    /**
     * Maps the mode label to the list type, or null for a label matching none of the three
     * constants.
     */
    public ConvertConfig.BidListType getType() {
        if (EXPORT_INVITE_BID_LIST.equals(exptType))
            return ConvertConfig.BidListType.INVITEBIDLIST_TYPE;
        else if (EXPORT_CTRL_LIST.equals(exptType))
            return ConvertConfig.BidListType.CTRLLIST_TYPE;
        else if (EXPORT_BID_LIST.equals(exptType))
            return ConvertConfig.BidListType.BIDLIST_TYPE;
        return null;
    }

    /**
     * Restores the remembered choices; the check box defaults to off and MQD export to on when
     * nothing has been saved.
     */
    private void loadOption() {
        if (null != btnChkKZJ && !btnChkKZJ.isDisposed()) {
            btnChkKZJ.setSelection(GlobalParams.getParams().getBoolParam("EXP_XML_CHK_XML", false));
        }
        if (null != btnExpMQD && !btnExpMQD.isDisposed()) {
            btnExpMQD.setSelection(GlobalParams.getParams().getBoolParam("EXP_XML_EXP_MQD", true));
        }
    }

    /**
     * Writes the same two keys that loadOption reads, skipping widgets that were never built or
     * are already disposed.
     */
    private void saveOption() {
        if (null != btnChkKZJ && !btnChkKZJ.isDisposed()) {
            GlobalParams.getParams().setBoolParam("EXP_XML_CHK_XML", btnChkKZJ.getSelection());
        }
        if (null != btnExpMQD && !btnExpMQD.isDisposed()) {
            GlobalParams.getParams().setBoolParam("EXP_XML_EXP_MQD", btnExpMQD.getSelection());
        }
    }
}
