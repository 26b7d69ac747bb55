/*
 * Lists the .pol files in the policy folder under the cost quota path, sorted and shown without
 * their extension, and displays the selected file's text in a read-only pane. The first file is
 * selected and shown when the dialog opens. Each file is decoded as UTF-8 and, if that yields a
 * replacement character, decoded again as GBK. The button bar holds a single close button.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Read-only view of the price limit policies (限价政策) of the cost quota folder: pick a policy file, read its text. */
public class SimpleViewPolicyDialog extends Dialog {

	public static final String POLICY_FOLDER = "限价政策";

	private File[] files = new File[0];

	private Text txtContent;

	public SimpleViewPolicyDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("限价政策");
		newShell.setSize(760, 520);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		SashForm sash = new SashForm(container, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		final List list = new List(sash, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		txtContent = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		sash.setWeights(new int[] { 1, 3 });
		// listFiles returns null when the folder is missing or cannot be read; files then stays
		// empty and the list stays blank.
		File[] found = new File(SystemPathInfo.getCostQuatoFilePath(), POLICY_FOLDER).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".pol");
			}
		});
		if (found != null) {
			Arrays.sort(found);
			files = found;
		}
		for (File file : files) {
			// Drops the four characters of ".pol", so "rates.pol" shows as "rates". List index i
			// matches files[i].
			list.add(file.getName().substring(0, file.getName().length() - 4));
		}
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex gives -1 with no selection, which show ignores.
				show(list.getSelectionIndex());
			}
		});
		if (files.length > 0) {
			list.select(0);
			show(0);
		}
		return container;
	}

	private void show(int index) {
		if (index < 0 || index >= files.length) {
			return;
		}
		try {
			byte[] bytes = Files.readAllBytes(files[index].toPath());
			String text = new String(bytes, Charset.forName("UTF-8"));
			// The UTF-8 decoder puts U+FFFD for malformed bytes, so its presence means the bytes
			// are not valid UTF-8, and GBK is tried instead.
			if (text.indexOf('\uFFFD') >= 0) {
				text = new String(bytes, Charset.forName("GBK"));
			}
			txtContent.setText(text);
		} catch (IOException e) {
			// A read error is shown in the pane in place of the text.
			txtContent.setText("无法读取政策文件：" + e.getMessage());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default OK and Cancel with one default button that carries OK_ID, so
		// closing with it reports OK.
		createButton(parent, IDialogConstants.OK_ID, "关闭", true);
	}
}
