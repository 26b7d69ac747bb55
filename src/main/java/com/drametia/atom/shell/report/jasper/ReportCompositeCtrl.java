/*
 * Holds the chosen scheme and the print list built from it, fills reports against the project, and
 * prints, previews, exports and saves them. The scheme combo calls updateSelectScheme and then
 * fillPrintList, which builds a fresh printScheme and hands it to the print list; the list then
 * edits that same object. A preview fills one item and keeps both the item and its JasperPrint,
 * which the PDF export and the single-report print reuse. Every fill goes through fill, which sets
 * the shared PrintCons.costItem while it runs and restores it afterwards.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.report.ReportScheme;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.mole.reportctrl.scriptlet.JRSnoIncremenerFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/** What the report composite does: the chosen scheme, its print list, preview and printing of the project's reports. */
public class ReportCompositeCtrl {

	private ReportComposite composite;

	private Project project;

	/**
	 * Scheme picked in the combo, or the one last saved.
	 */
	private ReportSchemeItem selectScheme;

	/**
	 * File the scheme came from or was last saved to; it is null when there is none, and then a
	 * plain save needs a file name.
	 */
	private String schemeFile;

	/**
	 * Print list; it starts empty, so printing before a scheme is chosen prints nothing.
	 */
	private ReportScheme printScheme = new ReportScheme();

	private ReportItem previewItem;

	private JasperPrint previewPrint;

	public ReportCompositeCtrl(ReportComposite composite, Project project) {
		this.composite = composite;
		this.project = project;
	}

	public Project getProject() {
		return project;
	}

	public void updateSelectScheme(ReportSchemeItem scheme) {
		updateSelectScheme(scheme, null);
	}

	public void updateSelectScheme(ReportSchemeItem scheme, String file) {
		this.selectScheme = scheme;
		this.schemeFile = file;
	}

	public ReportSchemeItem getSelectScheme() {
		return selectScheme;
	}

	public void fillPrintList() {
		// The scheme is replaced rather than cleared, and the new object is handed to the print
		// list. With no scheme selected, the list is empty and named "".
		printScheme = new ReportScheme(selectScheme == null ? "" : selectScheme.getName());
		if (selectScheme != null) {
			for (ReportSchemeItem report : ReportSchemeUtil.getReportItems(selectScheme)) {
				printScheme.getItemList().add(new ReportItem(report));
			}
		}
		if (composite != null && composite.getListComposite() != null) {
			composite.getListComposite().setInput(printScheme);
		}
	}

	public ReportScheme getPrintScheme() {
		return printScheme;
	}

	/**
	 * PrintCons.costItem is set to the project only when nothing is already set, and finally
	 * always restores the old value, even after a failed fill. The JRSnoIncremenerFactory reset
	 * runs before every fill. On failure the error is shown and null is returned, so callers skip
	 * the item.
	 */
	public JasperPrint fill(ReportItem item) {
		Object oldCostItem = PrintCons.costItem;
		if (oldCostItem == null) {
			PrintCons.costItem = project;
		}
		JRSnoIncremenerFactory.reset();
		try {
			return ReportSchemeUtil.fillReport(item, project);
		} catch (JRException e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("报表“" + item.getName() + "”生成失败：" + e.getMessage());
			return null;
		} finally {
			PrintCons.costItem = oldCostItem;
		}
	}

	/**
	 * A failed fill keeps the previous preview item and print.
	 */
	public void preView(ReportItem item) {
		if (item == null) {
			return;
		}
		JasperPrint print = fill(item);
		if (print == null) {
			return;
		}
		previewItem = item;
		previewPrint = print;
		if (composite != null) {
			composite.showPreview(print);
		}
	}

	public ReportItem getPreviewItem() {
		return previewItem;
	}

	public boolean exportPdf(String file) {
		if (previewPrint == null) {
			return false;
		}
		try {
			JasperExportManager.exportReportToPdfFile(previewPrint, file);
			return true;
		} catch (JRException e) {
			DialogAssistant.openInfomation("导出失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * Fills and prints each checked item in list order. Only the first printed report shows the
	 * print dialog; JasperPrintManager.printReport returns false when that dialog is cancelled,
	 * which ends the loop. Items that fail to fill are skipped, but a print error stops the
	 * remaining items. The cast holds because fillPrintList and addReports only add ReportItem
	 * objects.
	 */
	public void printAll() {
		boolean first = true;
		for (ReportSchemeItem item : printScheme.getItemList()) {
			if (!item.isChecked()) {
				continue;
			}
			JasperPrint print = fill((ReportItem) item);
			if (print == null) {
				continue;
			}
			try {
				if (!JasperPrintManager.printReport(print, first)) {
					return;
				}
				first = false;
			} catch (JRException e) {
				DialogAssistant.openInfomation("打印失败：" + e.getMessage());
				return;
			}
		}
	}

	public void printPreview() {
		if (previewPrint == null) {
			return;
		}
		try {
			JasperPrintManager.printReport(previewPrint, true);
		} catch (JRException e) {
			DialogAssistant.openInfomation("打印失败：" + e.getMessage());
		}
	}

	/**
	 * A null file means the current scheme file; when there is none, it returns false so the
	 * caller can ask for a name. Items are copied as plain ReportSchemeItem objects with name,
	 * template path, data source class, type, group and check. On success the file and the new
	 * scheme become current, so the next plain save writes to the same file.
	 */
	public boolean savePrintScheme(String file) {
		String target = file == null ? schemeFile : file;
		if (target == null) {
			return false;
		}
		ReportSchemeItem scheme = new ReportSchemeItem(printScheme.getName(), null);
		for (ReportSchemeItem item : printScheme.getItemList()) {
			ReportSchemeItem copy = new ReportSchemeItem(item.getName(), item.getReportPath());
			copy.setDsClassPath(item.getDsClassPath());
			copy.setType(item.getType());
			copy.setGroup(item.getGroup());
			copy.setChecked(item.isChecked());
			scheme.add(copy);
		}
		try {
			ReportSchemeUtil.writeReportSchemeItem(scheme, target);
		} catch (IOException e) {
			DialogAssistant.openInfomation("保存报表方案失败：" + e.getMessage());
			return false;
		}
		schemeFile = target;
		selectScheme = scheme;
		return true;
	}

	/**
	 * Reports of the selected scheme that the print list does not already contain, in scheme
	 * order.
	 */
	public List<ReportSchemeItem> getAddableReports() {
		List<ReportSchemeItem> result = new ArrayList<ReportSchemeItem>();
		for (ReportSchemeItem report : ReportSchemeUtil.getReportItems(selectScheme)) {
			if (!printScheme.getItemList().contains(report)) {
				result.add(report);
			}
		}
		return result;
	}

	/**
	 * Renders one page at the given zoom and copies it pixel by pixel into 24-bit SWT image data
	 * with red, green and blue masks. For an ARGB value of 0xFF336699, the shifts give red 0x33,
	 * green 0x66 and blue 0x99, and the palette packs them back into pixel 0x336699; the alpha
	 * byte is dropped.
	 */
	public static ImageData toImageData(JasperPrint print, int pageIndex, float zoom) throws JRException {
		BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(print, pageIndex, zoom);
		int width = image.getWidth();
		int height = image.getHeight();
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				data.setPixel(x, y, data.palette.getPixel(new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF)));
			}
		}
		return data;
	}
}
