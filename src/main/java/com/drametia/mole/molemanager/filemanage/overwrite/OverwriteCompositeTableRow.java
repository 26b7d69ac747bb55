/*
 * One row of the duplicate-file dialog: a titled group holding three radio buttons (cover, do not
 * import, rename), a file-name box and a red "*" marker. fillContent binds an OverwriteModel and
 * sets the widgets from its operation. The radio handlers and the box's focus-lost handler write
 * changes straight back into that model, and getContent copies the current widget state into it
 * again. fillContent must run before any handler fires, because every handler dereferences
 * currentModel. New names are trimmed and lose a trailing .MQD suffix, in any case, before they
 * are stored.
 */
package com.drametia.mole.molemanager.filemanage.overwrite;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.molemanager.filemanage.overwrite.OverwriteModel.Operate;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * @Description:在同名文件出现时的重复处理对话框中的每行模块，可选择操作并修改新建文件信息
 *
 */
public class OverwriteCompositeTableRow extends HComposite {

	private HGroup group;
	private Button btnCover;
	private Button btnCancel;
	private Button btnRename;
	private HTipText txtNewFileName;
	private HLabel lblFlag;
	/**
	 * 当前操作的OverwriteModel对象
	 */
	private OverwriteModel currentModel;

	public HTipText getTxtNewFileName() {
		return txtNewFileName;
	}

	/**
	 * @param parent
	 * @param style
	 */
	public OverwriteCompositeTableRow(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());
		group = WidgetFactory.createGroup(this, "", 5, true);
		// Eight equal columns: the three radio buttons take one each, the name box spans four and
		// the marker one, so 1+1+1+4+1 = 8 fills each line.
		group.setLayout(new GridLayout(8, true));
		group.setLayoutData(siteGridData(8, 0));

		/**
		 * 覆盖RadioButton
		 */
		btnCover = WidgetFactory.createRadioButton(group, "覆盖", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCover.getSelection()) {
					// Choosing cover also clears any earlier rename-collision mark for this row;
					// choosing do-not-import leaves that flag as it was.
					currentModel.setOperate(Operate.COVER);
					currentModel.setCollideAgainFlag(false);
				}
			}
		});
		btnCover.setLayoutData(siteGridData(1, 0));
		/**
		 * 不导入RadioButton
		 */
		btnCancel = WidgetFactory.createRadioButton(group, "不导入", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCancel.getSelection()) {
					currentModel.setOperate(Operate.CANCEL);
				}
			}
		});
		btnCancel.setLayoutData(siteGridData(1, 0));
		/**
		 * 重命名RadioButton
		 */
		btnRename = WidgetFactory.createRadioButton(group, "重命名", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT fires a selection event on a radio button both when it gains and when it
				// loses selection, so the else branch disables the name box when another option is
				// picked. On selection the box is prefilled with the stored new name, or with the
				// old name if no new name is set yet.
				if (btnRename.getSelection()) {
					txtNewFileName.setEnabled(true);
					currentModel.setOperate(Operate.RENAME);
					if (StringUtil.isStringEmptyOrNull(currentModel.getNewFileName())) {
						txtNewFileName.setText(currentModel.getOldFileName());
					} else {
						txtNewFileName.setText(currentModel.getNewFileName());
					}
				} else {
					txtNewFileName.setEnabled(false);
				}
			}
		});
		btnRename.setLayoutData(siteGridData(1, 0));

		// The tip message given here is the text fillContent writes into the box for cover and
		// cancel rows, and it is also the string the dialog rejects as a new name.
		txtNewFileName = new HTipText(group, SWT.BORDER, "请输入新文件名称");
		txtNewFileName.setToolTipText("文件名不能包含以下任何字符之一\n\\/:*?\"<>|");
		txtNewFileName.setLayoutData(siteGridData(4, 0));
		txtNewFileName.setEnabled(false);
		txtNewFileName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {

				// The text reaches the model only while rename is selected, so the tip text shown
				// in other modes is never stored as a name.
				if (btnRename.getSelection()) {
					String newFileName = txtNewFileName.getText().trim();
					newFileName = wipeOffMQDSuffix(newFileName);
					currentModel.setNewFileName(newFileName);
					currentModel.setOperate(Operate.RENAME);
				}
				super.focusLost(e);
			}
		});

		txtNewFileName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// 过滤不合法字符
				String key = Character.toString(e.character);
				// Setting doit to false drops a typed character that is one of \ / : * ? " < > |,
				// so those characters never enter the box from the keyboard.
				e.doit = !key.matches("[\\\\/:\\*\\?\"\\<\\>\\|]");
				super.keyPressed(e);
			}
		});

		/**
		 * 重命名冲突标记
		 */
		lblFlag = new HLabel(group, SWT.NONE);
		// The marker is made visible only by fillContent, for a RENAME row whose model carries
		// collideAgainFlag.
		lblFlag.setText("*");
		lblFlag.setForeground(ResourceManager.getColor(255, 0, 0));
		lblFlag.setLayoutData(siteGridData(1, 0));
	}

	/*
	 * 设置布局
	 */
	private GridData siteGridData(int horizontalSpan, int horizontalIndent) {
		// Every call in this class passes an indent of 0, so only the span varies.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.BEGINNING);
		gd.horizontalSpan = horizontalSpan;
		gd.horizontalIndent = horizontalIndent;
		return gd;
	}

	/*
	 * 设置内容
	 */
	public void fillContent(OverwriteModel overwriteModel) {
		// Rebinding here means later handler events write into this model rather than into the one
		// shown before.
		currentModel = overwriteModel;
		// The folder and file name are joined with no separator, so the title reads correctly only
		// if targetFolder ends with one.
		String name = currentModel.getTargetFolder() + currentModel.getOldFileName();
		// Each & is doubled so SWT shows it literally instead of treating it as a mnemonic marker;
		// for example "a&b" becomes "a&&b" and displays as a&b.
		group.setText("冲突文件：" + name.replaceAll("&", "&&"));
		// 未选择操作时默认覆盖
		if (currentModel.getOperate() == null) {
			currentModel.setOperate(Operate.COVER);
		}
		switch (currentModel.getOperate()) {
		case COVER:
			btnCover.setSelection(true);
			btnCancel.setSelection(false);
			btnRename.setSelection(false);
			txtNewFileName.setText(txtNewFileName.getTipMessage());
			txtNewFileName.setEnabled(false);
			lblFlag.setVisible(false);
			break;
		case CANCEL:
			btnCancel.setSelection(true);
			btnCover.setSelection(false);
			btnRename.setSelection(false);
			txtNewFileName.setText(txtNewFileName.getTipMessage());
			txtNewFileName.setEnabled(false);
			lblFlag.setVisible(false);
			break;
		case RENAME:
			btnRename.setSelection(true);
			btnCover.setSelection(false);
			btnCancel.setSelection(false);
			txtNewFileName.setEnabled(true);
			// The dialog sets the focus flag on the model whose name failed validation, so the
			// cursor lands in that row's box after the rows are refreshed.
			if (currentModel.isFocusFlag()) {
				txtNewFileName.setFocus();
			}
			if (StringUtil.isStringEmptyOrNull(currentModel.getNewFileName())) {
				txtNewFileName.setText(currentModel.getOldFileName());
			} else {
				txtNewFileName.setText(currentModel.getNewFileName());
			}
			if (currentModel.isCollideAgainFlag()) {
				lblFlag.setVisible(true);
			} else {
				lblFlag.setVisible(false);
			}

			break;
		default:
			break;
		}
	}

	/*
	 * 获取内容值
	 */
	public void getContent(OverwriteModel overwriteModel) {
		// The radio button that is selected decides what is stored; if no button is selected, the
		// model is left unchanged.
		if (btnCover.getSelection()) {
			currentModel.setOperate(Operate.COVER);
		} else if (btnCancel.getSelection()) {
			currentModel.setOperate(Operate.CANCEL);
		} else if (btnRename.getSelection()) {
			String newFileName = txtNewFileName.getText().trim();
			newFileName = wipeOffMQDSuffix(newFileName);
			currentModel.setNewFileName(newFileName);
			currentModel.setOperate(Operate.RENAME);
		}

	}

	/**
	 * 去掉文件路径后“.MQD”后缀
	 * 
	 * @param filePath
	 *            文件路径
	 * @return
	 */
	private String wipeOffMQDSuffix(String filePath) {
		// The pattern needs at least one character before ".mqd", so "a.MQD" becomes "a" while
		// ".mqd" alone is kept; the substring drops the four suffix characters.
		if (filePath.matches(".+\\.[mM][qQ][dD]")) {
			filePath = filePath.substring(0, filePath.length() - 4);
		}
		return filePath;
	}
}
