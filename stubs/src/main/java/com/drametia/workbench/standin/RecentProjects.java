// Stands in for the launcher's recent-projects list.
package com.drametia.workbench.standin;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/** Stands in for the launcher's recent-projects list: keeps recentProjects.xml in the install directory's Config folder, newest first. */
public class RecentProjects {

	public static final String MODEL = "com.drametia.workbench.extend.model.RecentProjectModel";

	private static final int MAX_SIZE = 20;

	public static File getFile() {
		return new File(SystemPathInfo.getServerConfigPath(), "recentProjects.xml");
	}

	@SuppressWarnings("unchecked")
	public static synchronized void save(int appType, String path) throws IOException, DocumentException {
		File project = new File(path);
		File file = getFile();
		Document document;
		if (file.isFile()) {
			document = new SAXReader().read(file);
		} else {
			document = DocumentHelper.createDocument(DocumentHelper.createElement("list"));
		}
		Element root = document.getRootElement();
		List<Element> entries = new ArrayList<Element>(root.elements(MODEL));
		for (Iterator<Element> it = entries.iterator(); it.hasNext();) {
			Element entry = it.next();
			File entryFile = new File(entry.elementText("filePath"), entry.elementText("fileName"));
			if (entryFile.getAbsolutePath().equals(project.getAbsolutePath())) {
				it.remove();
			}
		}
		String fileName = project.getName();
		int dot = fileName.lastIndexOf('.');
		Element entry = DocumentHelper.createElement(MODEL);
		entry.addElement("appType").setText(String.valueOf(appType));
		entry.addElement("name").setText(dot > 0 ? fileName.substring(0, dot) : fileName);
		entry.addElement("fileName").setText(fileName);
		entry.addElement("filePath").setText(project.getAbsoluteFile().getParent());
		entries.add(0, entry);
		while (entries.size() > MAX_SIZE) {
			entries.remove(entries.size() - 1);
		}
		root.clearContent();
		for (Element kept : entries) {
			kept.detach();
			root.add(kept);
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} finally {
			out.close();
		}
	}
}
