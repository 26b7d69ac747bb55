// Stands in for a Microsoft Word document (Word is a host program, not rebuilt): the .doc/.docx file edited with Apache POI.
package com.drametia.runtime.windows.ole;

import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/** A Word document (.doc or .docx) read and changed paragraph by paragraph with Apache POI. */
class WordDocument {

	private HWPFDocument doc;

	private XWPFDocument docx;

	WordDocument(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			if (file.getName().toLowerCase().endsWith(".docx")) {
				docx = new XWPFDocument(in);
			} else {
				doc = new HWPFDocument(in);
			}
		} finally {
			IOUtil.close(in);
		}
	}

	private List<XWPFParagraph> getXParagraphs() {
		List<XWPFParagraph> paragraphs = new ArrayList<XWPFParagraph>(docx.getParagraphs());
		for (XWPFTable table : docx.getTables()) {
			for (XWPFTableRow row : table.getRows()) {
				for (XWPFTableCell cell : row.getTableCells()) {
					paragraphs.addAll(cell.getParagraphs());
				}
			}
		}
		return paragraphs;
	}

	List<String> getParagraphTexts() {
		List<String> texts = new ArrayList<String>();
		if (docx != null) {
			for (XWPFParagraph paragraph : docx.getParagraphs()) {
				texts.add(paragraph.getText());
			}
			return texts;
		}
		Range range = doc.getRange();
		for (int i = 0; i < range.numParagraphs(); i++) {
			texts.add(stripMark(range.getParagraph(i).text()));
		}
		return texts;
	}

	private static String stripMark(String text) {
		String result = text;
		while (result.endsWith("\r") || result.endsWith("\n") || result.endsWith("\u0007")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	String getText() {
		if (docx != null) {
			StringBuilder sb = new StringBuilder();
			for (XWPFParagraph paragraph : getXParagraphs()) {
				sb.append(paragraph.getText()).append('\n');
			}
			return sb.toString();
		}
		return doc.getRange().text();
	}

	int replaceAll(String find, String replace) {
		if (find == null || find.length() == 0) {
			return 0;
		}
		String value = replace == null ? "" : replace;
		int count = 0;
		if (docx != null) {
			for (XWPFParagraph paragraph : getXParagraphs()) {
				String text = paragraph.getText();
				if (text != null && text.contains(find)) {
					setText(paragraph, text.replace(find, value));
					count++;
				}
			}
			return count;
		}
		Range range = doc.getRange();
		while (range.text().contains(find)) {
			range.replaceText(find, value);
			count++;
			range = doc.getRange();
			if (value.contains(find)) {
				break;
			}
		}
		return count;
	}

	private static void setText(XWPFParagraph paragraph, String text) {
		List<XWPFRun> runs = paragraph.getRuns();
		if (runs.isEmpty()) {
			paragraph.createRun().setText(text);
			return;
		}
		for (int i = runs.size() - 1; i > 0; i--) {
			paragraph.removeRun(i);
		}
		runs.get(0).setText(text, 0);
	}

	void setParagraphTexts(List<String> lines) {
		List<String> old = getParagraphTexts();
		int count = old.size();
		for (int i = 0; i < count; i++) {
			String text;
			if (i >= lines.size()) {
				text = "";
			} else if (i == count - 1 && lines.size() > count) {
				StringBuilder sb = new StringBuilder(lines.get(i));
				for (int j = count; j < lines.size(); j++) {
					sb.append(' ').append(lines.get(j));
				}
				text = sb.toString();
			} else {
				text = lines.get(i);
			}
			if (text.equals(old.get(i))) {
				continue;
			}
			if (docx != null) {
				setText(docx.getParagraphs().get(i), text);
			} else {
				Paragraph paragraph = doc.getRange().getParagraph(i);
				String current = stripMark(paragraph.text());
				if (current.length() == 0) {
					paragraph.insertBefore(text);
				} else {
					paragraph.replaceText(current, text, 0);
				}
			}
		}
	}

	void save(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (docx != null) {
				docx.write(out);
			} else {
				doc.write(out);
			}
		} finally {
			IOUtil.close(out);
		}
	}

	void close() {
		if (docx != null) {
			try {
				docx.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		docx = null;
		doc = null;
	}
}
