/*
 * Lays out the print screen and drives its page preview: the constructor builds the controller
 * first, then the top bar and a sash holding the print list and the preview area. showPreview
 * hands in a filled report and shows its first page; the previous and next buttons then step
 * pageIndex through showPage, which renders one page at a time to an SWT image. Only one page
 * image is held at once, and the dispose listener frees whichever is current when the composite
 * goes away.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.basic.ui.util.DialogAssistant;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/** Printing a project's reports: a scheme row, the print list, the page preview and the print buttons. */
public class ReportComposite extends Composite {

	protected ReportSchemeTableCombo schemeCombo;

	private ReportCompositeCtrl reportCompositeCtrl;

	private PrintListComposite listComposite;

	private Button btnPrint;

	private Button btnSingleReport;

	private Label lblPage;

	private Label pageLabel;

	private ScrolledComposite previewScroll;

	/**
	 * The image now on pageLabel; showPage replaces and disposes it, and the dispose listener
	 * frees it with the composite.
	 */
	private Image pageImage;

	private JasperPrint print;

	/**
	 * Zero-based index of the page shown; it changes only when a page renders, so previous on page
	 * 0 or next on the last page leaves it as is.
	 */
	private int pageIndex;

	public ReportComposite(Composite parent, int style, Project project) {
		super(parent, style);
		// SWT images hold native resources that garbage collection does not free, so the last page
		// image must be disposed here.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (pageImage != null) {
					pageImage.dispose();
				}
			}
		});
		// Created before the child widgets, since the print list built below is given this
		// controller.
		reportCompositeCtrl = new ReportCompositeCtrl(this, project);
		setLayout(new GridLayout(1, false));

		Composite top = new Composite(this, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Seven columns: the scheme label and combo from createTopSchemePart plus the five buttons
		// added after it, all on one row.
		top.setLayout(new GridLayout(7, false));
		createTopSchemePart(top);
		btnPrint = new Button(top, SWT.PUSH);
		btnPrint.setText("打印");
		btnPrint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reportCompositeCtrl.printAll();
			}
		});
		btnSingleReport = new Button(top, SWT.PUSH);
		btnSingleReport.setText("单张报表打印");
		btnSingleReport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reportCompositeCtrl.printPreview();
			}
		});
		Button btnExport = new Button(top, SWT.PUSH);
		btnExport.setText("导出PDF");
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportPdf();
			}
		});
		Button btnPrev = new Button(top, SWT.PUSH);
		btnPrev.setText("上一页");
		btnPrev.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showPage(pageIndex - 1);
			}
		});
		Button btnNext = new Button(top, SWT.PUSH);
		btnNext.setText("下一页");
		btnNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showPage(pageIndex + 1);
			}
		});

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		listComposite = new PrintListComposite(sash, SWT.NONE, reportCompositeCtrl);
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout(1, false));
		lblPage = new Label(right, SWT.NONE);
		lblPage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		previewScroll = new ScrolledComposite(right, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		previewScroll.setLayoutData(new GridData(GridData.FILL_BOTH));
		pageLabel = new Label(previewScroll, SWT.NONE);
		// A ScrolledComposite does not size its content, so showPage must size the label to each
		// page image for it to show and scroll.
		previewScroll.setContent(pageLabel);
		// The print list takes one quarter of the width and the preview three quarters.
		sash.setWeights(new int[] { 1, 3 });
	}

	protected void createTopSchemePart(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setText("报表方案");
		schemeCombo = new ReportSchemeTableCombo(composite, this, 8);
		schemeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void exportPdf() {
		ReportItem item = reportCompositeCtrl.getPreviewItem();
		if (item == null) {
			DialogAssistant.openInfomation("请先选择要导出的报表。");
			return;
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.pdf" });
		dialog.setFileName(item.getName() + ".pdf");
		String file = dialog.open();
		// open() gives null on cancel; the message shows only when the controller reports the
		// export succeeded.
		if (file != null && reportCompositeCtrl.exportPdf(file)) {
			DialogAssistant.openInfomation("报表已导出到" + file);
		}
	}

	public void showPreview(JasperPrint print) {
		this.print = print;
		showPage(0);
	}

	private void showPage(int index) {
		if (print == null || print.getPages().isEmpty()) {
			lblPage.setText("无数据");
			return;
		}
		// Out-of-range requests from the previous and next buttons are ignored, e.g. next on page
		// 3 of 3 asks for index 3 and returns.
		if (index < 0 || index >= print.getPages().size()) {
			return;
		}
		try {
			// The new image is made before the old one is disposed, so a render failure leaves the
			// previous page on screen.
			Image image = new Image(getDisplay(), ReportCompositeCtrl.toImageData(print, index, 1.0f));
			if (pageImage != null) {
				pageImage.dispose();
			}
			pageImage = image;
			pageIndex = index;
			pageLabel.setImage(image);
			pageLabel.setSize(pageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			// Shows the one-based page, e.g. index 0 of a 5-page print reads 第1页/共5页.
			lblPage.setText(print.getName() + "  第" + (index + 1) + "页/共" + print.getPages().size() + "页");
		} catch (JRException e) {
			// A render error is shown in the page label instead of being thrown; pageIndex keeps
			// its old value.
			lblPage.setText("预览失败：" + e.getMessage());
		}
	}

	public ReportCompositeCtrl getReportCompositeCtrl() {
		return reportCompositeCtrl;
	}

	public PrintListComposite getListComposite() {
		return listComposite;
	}

	public Button getBtnSingleReport() {
		return btnSingleReport;
	}

	public Button getBtnPrint() {
		return btnPrint;
	}
}
