/*
 * Lets the user pick one import file for new-project creation and reports the choice to the owning
 * info composite and wizard page. The browse button runs openSelectionDialog, which filters by the
 * pattern list from combineType and then checks in checkFile that the file exists and has an
 * accepted extension. The path must then pass checkPath's platform and privilege rules before it
 * is shown in pathText. Writing pathText fires its modify listener, which runs checkPath again,
 * stores the lowercased path in filePath and marks the page complete. Formats added through
 * addExtend feed both the dialog filters and the accepted-extension list, so they should be added
 * before the dialog opens.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.shell.authority.FunctionSwitcher;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.molemanager.create.dialog.NewProjectInfoWizardPage;
import com.drametia.mole.molemanager.create.dialog.NewProjectWizard;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * 选择导入文件
 */
public class SelectFileComposite extends HComposite {
    /**
     * Page whose completion flag is set once a path is accepted.
     */
    private NewProjectInfoWizardPage infoWizardPage;
    /**
     * Same object as the parent passed to the constructor; every accepted path is passed to it
     * through changeTopControl.
     */
    private ProjectCreateInfoComposite infoComposite;
    /**
     * Format for the first dialog filter name; %s receives the combined patterns joined by commas.
     */
    private String FORMATE_TYPE = "常用文件(%s)";
    /**
     * Base patterns that are always accepted; combineType copies them into a fresh list before
     * adding more, so this list itself never changes.
     */
    private List<String> importFileType = CollectionUtil.createList(new String[]{"*.xml", "*.xls", "*.xlsx", "*.eqd"});
    //扩展导入文件格式(name,ext)
    private Map<String, String> extendFileTypeMap = new HashMap<>();

    private HText pathText;
    /**
     * Last directory used by the file dialog; null at first, and updated after each dialog that
     * returns a path, so the next dialog opens there.
     */
    protected String pathOfDialog;
    private HButton browserBtn;
    /**
     * Queried on each call for the Orb-user flag that decides whether .zb files are offered and
     * accepted.
     */
    private IPrivilegeService service;

    //保存选择的文件路径
    private String filePath;

    public SelectFileComposite(ProjectCreateInfoComposite parent, int style, NewProjectInfoWizardPage infoWizardPage) {
        super(parent, style);
        this.infoComposite = parent;
        // Four columns match the row built in createContent: required marker, label, path text and
        // browse button.
        GridLayoutFactory.fillDefaults().numColumns(4).applyTo(this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
        this.infoWizardPage = infoWizardPage;
        // Looked up once here; the filter, type and check methods all reuse it.
        service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        createContent();
    }

    /**
     * 创建内容
     */
    private void createContent() {
        Label lblFlag1 = new HLabel(this, SWT.NONE);
        lblFlag1.setText("*");
        lblFlag1.setForeground(ResourceManager.getColor(255, 0, 0));
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(lblFlag1);

        Label lblFile = new HLabel(this, SWT.NONE);
        lblFile.setText("选择导入的文件:");
        GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(lblFile);

        pathText = new HText(this, SWT.BORDER);
        pathText.setText("");
        pathText.setBackground(ResourceManager.getSystemColor(SWT.COLOR_WHITE));
        pathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every text change, including a programmatic setText, is routed through validation.
        pathText.addModifyListener(e -> pathTextModifyListener());

        browserBtn = WidgetFactory.createButton(this, "浏览...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBtnChooseFileAction();
            }
        });

        // The field starts read-only and the button disabled, so no path can be entered until they
        // are enabled.
        pathText.setEditable(false);
        browserBtn.setEnabled(false);
    }

    /**
     * 更新显示信息
     */
    public void updateMessage() {
        // Hint shown in the empty field, built from the same list that combineType gives the
        // dialog, e.g. "*.xml,*.xls,*.xlsx,*.eqd,*.zb" for a non-Orb user with no extended
        // formats.
        String message = String.format("支持导入类型(%s)", StringUtil.join(combineType(), ","));
        pathText.setMessage(message);
    }

    /**
     * 文本框改变事件
     */
    private void pathTextModifyListener() {
        String path = pathText.getText().trim();
        // Empty text skips checkPath, so clearing the field is accepted and sets filePath to "". A
        // rejected path restores the previous filePath; that setText fires this listener again,
        // with a value that was already accepted or with empty text.
        if (!StringUtil.isEmpty(path) && !checkPath(path.toLowerCase())) {
            pathText.setText(StringUtil.isEmpty(filePath) ? "" : filePath);
            return;
        }
        // Stored lowercased, while pathText keeps the original case; getTxtFilePath reads the text
        // rather than this field.
        this.filePath = path.toLowerCase();
        infoWizardPage.setPageComplete(true);
        infoComposite.changeTopControl(path);
    }

    /**
     * 浏览按钮事件
     */
    protected void doBtnChooseFileAction() {
        // Null or empty when the dialog is cancelled or checkFile rejects the file.
        String path = openSelectionDialog();
        if (StringUtil.isEmpty(path)) {
            return;
        }
        // endsWith is case-sensitive. Lowercasing lets "A.XLS" match ".xls".
        if (!checkPath(path.toLowerCase())) {
            return;
        }
        // pathText.setText below fires the modify listener, which checks the path again and
        // replaces this value with its lowercased form; the two page updates that follow repeat
        // what the listener just did.
        this.filePath = path;
        pathText.setText(path);
        pathText.setFocus();
        infoWizardPage.setPageComplete(true);
        infoComposite.changeTopControl(path);
    }

    /**
     * 检查路径
     * @param path
     * @return
     */
    private boolean checkPath(String path) {
        // Endings are compared case-sensitively, so callers pass a lowercased path. On a 64-bit
        // system, paths ending in the eqd extension constant, ".sl" or ".ss" are refused with an
        // information dialog.
        if (PlatFormUtil.isX86_64OS()
                && (path.endsWith(FileExtension.EQDFILE_EXTENSION) || path.endsWith(NewProjectWizard.SL) || path.endsWith(
                        NewProjectWizard.SS))) {
            DialogAssistant.openInfomation("64位版本不支持导入该类型文件，请使用32位版本导入。");
            return false;
        }

        // 免费用户不支持导入Excel文件
        if (((path.endsWith(NewProjectWizard.EXCEL) || path.endsWith(NewProjectWizard.EXCELX)) && FunctionSwitcherFactory
                .getFuncSwitch().isFreeUser())) {
            // Refused without any dialog: a free user gets no message for an .xls or .xlsx file.
            return false;
        }

        // Xml文件的导入受权限控制
        FunctionSwitcher switcher = FunctionSwitcherFactory.getFuncSwitch();
        // XML is refused only when all three conditions hold: the path ends in ".xml", the service
        // reports an Orb user, and the switcher reports a free user for the named XML-import
        // function.
        if (path.endsWith(NewProjectWizard.XML) && service.isOrbUser() && switcher.isFreeUser(" 导入XML招标清单")) {
            return false;
        }
        return true;
    }

    /**
     * 打开选择文件对话框
     * @return 打开文件的真实路径
     */
    private String openSelectionDialog() {
        // Filter names and extensions are parallel lists, so entry i of each describes the same
        // filter.
        FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
        openDialog.setText("选择工程文件");
        List<String> lstFilterNames = new ArrayList<>();
        List<String> lstFilterExts = new ArrayList<>();

        setDefaultFile(lstFilterNames, lstFilterExts);
        openDialog.setFilterNames(lstFilterNames.toArray(new String[0]));
        openDialog.setFilterExtensions(lstFilterExts.toArray(new String[0]));
        openDialog.setFilterPath(pathOfDialog);

        // open returns null when the user cancels.
        String realPath = openDialog.open();
        if (StringUtil.isStringEmptyOrNull(realPath)) {
            return null;
        }
        // The folder is remembered before checkFile runs, so a rejected file still sets the next
        // starting folder.
        pathOfDialog = openDialog.getFilterPath();
        // checkFile shows its own error dialog, so the caller only sees null.
        if (!checkFile(realPath)) {
            return null;
        }
        return realPath;
    }

    /**
     * 默认文件格式
     * @param lstFilterNames
     * @param lstFilterExts
     */
    private void setDefaultFile(List<String> lstFilterNames, List<String> lstFilterExts) {
        if (lstFilterNames == null) {
            lstFilterNames = new ArrayList<>();
        }
        if (lstFilterExts == null) {
            lstFilterExts = new ArrayList<>();
        }
        boolean isFreeOrbUser = service.isOrbUser();

        // The first filter combines every accepted pattern: names joined by commas for display and
        // extensions by semicolons for the dialog, e.g. "*.xml;*.xls;*.xlsx;*.eqd;*.zb".
        List<String> types = combineType();
        lstFilterNames.add(String.format(FORMATE_TYPE, StringUtil.join(types, ",")));
        lstFilterExts.add(StringUtil.join(types, ";"));
        // The per-format filters follow the combined one in a fixed order.
        lstFilterNames.add("XML招标清单(.xml)");
        lstFilterExts.add("*.xml");
        lstFilterNames.add("Excel(*.xls,*.xlsx)");
        lstFilterExts.add("*.xls;*.xlsx");
        lstFilterNames.add("海迈08清单文件(*.eqd)");
        lstFilterExts.add("*.eqd");
        // Orb用户无ZB导入功能
        if (!isFreeOrbUser) {
            lstFilterNames.add("ZB招标文件(*.zb)");
            lstFilterExts.add("*.zb");
        }
        if (CollectionUtil.isMapEmpty(extendFileTypeMap)) {
            return;
        }

        // Each extended format becomes its own filter; HashMap iteration gives these filters no
        // fixed order among themselves.
        for (Entry<String, String> map : extendFileTypeMap.entrySet()) {
            lstFilterNames.add(map.getKey());
            lstFilterExts.add(map.getValue());
        }

    }

    /**
     * 合并工程文件格式
     * @return
     */
    private List<String> combineType() {
        // A new list on every call, so the result always reflects the current Orb flag and
        // extension map.
        List<String> types = new ArrayList<>();
        types.addAll(importFileType);
        // Orb用户无ZB导入功能
        boolean isFreeOrbUser = service.isOrbUser();
        if (!isFreeOrbUser) {
            types.add("*.zb");
        }
        if (CollectionUtil.isMapEmpty(extendFileTypeMap)) {
            return types;
        }

        for (Entry<String, String> map : extendFileTypeMap.entrySet()) {
            String value = map.getValue();
            if (StringUtil.isEmpty(value)) {
                continue;
            }
            String[] values = value.split(";");
            for (String ext : values) {
                // addExtend has already added the prefix; this check keeps every entry in the
                // "*..." form that checkFile compares against.
                if (!ext.startsWith("*")) {
                    ext = new StringBuilder("*").append(ext).toString();
                }
                types.add(ext);
            }
        }
        return types;
    }

    /**
     * 检查文件是否有效
     * @param realPath 文件绝对路径
     * @return true 文件有效
     */
    private boolean checkFile(String realPath) {
        File file = new File(realPath);
        if (!file.exists()) {
            DialogAssistant.openError("导入的文件不存在，请重新导入！");
            return false;
        }
        // The file's extension gets a "*" prefix and is lowercased so it can be compared directly
        // with the pattern strings from combineType.
        String ext = new StringBuilder("*").append(FileUtil.getFileExtension(file)).toString().toLowerCase();
        List<String> types = combineType();
        // Exact string match: an extension equal to none of the listed patterns is refused with an
        // error dialog.
        if (!types.contains(ext)) {
            DialogAssistant.openError("导入的文件格式不正确，请重新导入！");
            return false;
        }
        return true;
    }

    public HText getPathText() {
        return pathText;
    }

    public HButton getBrowserBtn() {
        return browserBtn;
    }

    /**
     * @return 文本框中的文件路径
     */
    public String getTxtFilePath() {
        // Trimmed text of the field in its original case; empty text gives "".
        return StringUtil.isEmpty(pathText.getText()) ? "" : pathText.getText().trim();
    }

    /**
     * 添加扩展导入文件格式
     * @param name 格式名称
     * @param ext 扩展名,多个以";"分隔
     */
    public void addExtend(String name, String ext) {
        // A null or empty name or extension is ignored.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(ext)) {
            return;
        }
        List<String> types = new ArrayList<>();
        // Example: addExtend("A", ".abc;*.def") stores "*.abc;*.def" under "A"; a second call with
        // the same name replaces the earlier entry.
        String[] values = ext.split(";");
        for (String value : values) {
            // 检查格式
            if (!value.startsWith("*")) {
                value = new StringBuilder("*").append(value).toString();
            }
            types.add(value);
        }
        extendFileTypeMap.put(name, StringUtil.join(types, ";"));
    }

}
