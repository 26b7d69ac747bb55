package com.drametia.mole.audit.doc.template;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.audit.action.ExportTempAction;
import com.drametia.mole.audit.param.AuditParamDialog;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.runtime.windows.ole.OleFrameComposite;
import com.drametia.support.tools.ClassUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.PluginAction;
import org.eclipse.ui.internal.WWinPluginAction;

/**
 * 审核报告模板编辑对话框
 *
 */
public class AuditTemplateEditDialog extends CommonDialog implements IDialog {

	private File tmpFile;
	private File saveFile;

	/**
	 * While true, close() asks whether to save. The toolbar close buttons clear it because they
	 * already decide about saving, and so does a failed opening, which leaves nothing to save.
	 */
	private boolean promoteOnClose = true;
	private OleFrameComposite cmpOleFrame;

	/**
	 * openFile is the document shown for editing, and saveFile is where Save writes, which can be
	 * a different file.
	 */
	public AuditTemplateEditDialog(Shell parentShell, File openFile, File saveFile) {
		super(parentShell);
		this.tmpFile = openFile;
		this.saveFile = saveFile;
		setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX);
	}

	/**
	 * Creates dialog's content area
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		cmpContainer.setLayout(layout);

		createToolBarPart(cmpContainer);

		// On failure the frame is null and the dialog closes once it has been created.
		cmpOleFrame = createOLEFramPart(cmpContainer, tmpFile);
		if (cmpOleFrame != null) {
			cmpOleFrame.setLayoutData(new GridData(GridData.FILL_BOTH));
		}

		return cmpContainer;
	}

	private void createToolBarPart(Composite cmpContainer) {
		ToolBar toolBar = WidgetFactory.createToolBar(cmpContainer);

		ToolItem tiInsertParam = WidgetFactory.createToolItem(toolBar, "插入变量", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAddVariant();
			}
		});
		tiInsertParam.setImage(ShareIcons.getIcons("InsertSelect.png"));

		ToolItem tiSaveTmp = WidgetFactory.createToolItem(toolBar, "保存", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (cmpOleFrame.doSave(saveFile)) {
					DialogAssistant.openInfomation("保存审核报告模板成功。");
				}
			}
		});
		tiSaveTmp.setImage(ShareIcons.getIcons("保存s.png"));

		ToolItem tiExport = WidgetFactory.createToolItem(toolBar, "另存", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WWinPluginAction exportAction = ActionInternalUtil
						.getAction("com.drametia.mole.auditmodel.exportAuditTempAction");

				Method delMethod = ClassUtil.findMethod(PluginAction.class, "getDelegate", new Class[0]);

				if (delMethod != null) {
					Object actionDel = ClassUtil.invokeMethod(exportAction, delMethod, new Object[0]);
					if (actionDel instanceof ExportTempAction) {
						((ExportTempAction) actionDel).setParentShell(getShell());
					}
				}

				exportAction.run();
			}
		});
		tiExport.setImage(ShareIcons.getIcons("另存s.png"));

		ToolItem tiSaveClose = WidgetFactory.createToolItem(toolBar, "保存并关闭", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!cmpOleFrame.doSave(saveFile)) {
					DialogAssistant.openInfomation("保存审核报告模板失败。");
					return;
				}
				promoteOnClose = false;
				close();
			}
		});
		tiSaveClose.setImage(ShareIcons.getIcons("关闭s.png"));

		ToolItem tiExit = WidgetFactory.createToolItem(toolBar, "不保存关闭", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				promoteOnClose = false;
				close();
			}
		});
		tiExit.setImage(ShareIcons.getIcons("关闭s.png"));
	}

	@Override
	public boolean close() {

		if (promoteOnClose) {
			int openQuestion = DialogAssistant.openQuestion("是否保存当前编辑的审核报告模板？");
			// A reply of 0 saves; a failed save keeps the dialog open. There is nothing to save when
			// the frame was never created.
			if (openQuestion == 0 && cmpOleFrame != null && !cmpOleFrame.doSave(saveFile)) {
				DialogAssistant.openInfomation("保存审核报告模板失败。");
				return false;
			}
		}

		return super.close();
	}

	/**
	 * On failure this shows a message, prints the reason, has the dialog closed without asking to
	 * save once its creation is done, and returns null.
	 */
	private OleFrameComposite createOLEFramPart(Composite parent, File templateFile) {

		try {
			return new OleFrameComposite(parent, templateFile);
		} catch (Exception e1) {
			DialogAssistant.openInfomation(String.format("打开审核报告模板失败。"));
			System.out.println(String.format("打开审核报告模板失败，原因：%s。", e1.getLocalizedMessage()));
			promoteOnClose = false;
			parent.getDisplay().asyncExec(this::close);
			return null;
		}
	}

	/**
	 * 不创建按钮栏
	 *
	 * @param parent
	 */
	protected Control createButtonBar(Composite parent) {
		// No OK or Cancel bar is created. The dialog is closed from its toolbar or the window.
		return null;
	}

	/**
	 * Configure the shell title
	 *
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("编辑审核报告模板");
		super.configureShell(newShell);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// The dialog opens maximized. The 800x600 initial size is only the bounds before
		// maximizing.
		getShell().setMaximized(true);
	}

	/**
	 *
	 * Return the initial size of the dialog
	 *
	 * @return the initial size of the dialog
	 */
	protected Point getInitialSize() {
		return new Point(800, 600);
	}

	@Override
	public void insertSelection(Object element) {

		if (element instanceof String) {
			cmpOleFrame.insertStringVariant((String) element);
		} else if (element instanceof GridItem) {
			GridItem item = (GridItem) element;
			// A grid row is inserted as "${" + first column + "}".
			String value = "${" + item.getText(0) + "}";
			cmpOleFrame.insertStringVariant(value);
		}

	}

	private void doAddVariant() {
		AuditParamDialog dialog = new AuditParamDialog(getShell(), this);
		dialog.open();
	}
}
