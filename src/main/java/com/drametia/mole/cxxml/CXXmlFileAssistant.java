/*
 * Checks whether a file is a legacy gczjwj document and imports it into a given Project, reading
 * the file as GB18030 both times. The check parses the file with DOM and looks for the gczjwj
 * root. The import runs XStream inside a progress dialog. The alias maps gczjwj to Project, and
 * the registered converters, one per model class, build the tree down to Quota, handing parents to
 * each other through context keys. The outcome of the dialog's runnable comes back through the
 * succ field.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CXXmlFileAssistant {

	
	/**
	 * The file is decoded with this charset whatever encoding it declares inside, since the parser
	 * is given a character Reader.
	 */
	private static final String XML_ENCODE = "GB18030";
	
	/**
	 * Written by the runnable and returned by importXMLFile after dialog.run returns.
	 */
	private boolean succ = false;
	
	private Shell getShell() {
	    return ShellUtils.getActiveShell();
    }
	
	/**
	 * Returns false only when the root is not gczjwj or the parser reports a SAXParseException,
	 * which also shows a message; open, read or XPath errors are printed and the result stays
	 * true.
	 */
	public boolean canImportFile(String fileName) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Reader reader = null;
		
		try {
			reader = new InputStreamReader(new FileInputStream(fileName), XML_ENCODE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(reader != null){
			InputSource source = new InputSource(reader);
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// 禁止加载外部实体和外部DTD
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				Document document = factory.newDocumentBuilder().parse(source);
				
				// An absolute path, so it matches only when the document element itself is gczjwj;
				// anything else yields null.
				Node node = (Node)xpath.evaluate("/gczjwj", document, XPathConstants.NODE);
				if(node == null){
					return false;
				}
			} catch (SAXParseException e) {
				// Ampersands are doubled because SWT labels treat a single & as a mnemonic marker.
				DialogAssistant.openInfomation(String.format("不支持的xml格式，导入失败。",fileName).replace("&", "&&"));
				return false;
			} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * The returned value is true only when XStream returned a non-null root; any exception inside
	 * the runnable is caught there and sets it to false.
	 */
	public boolean importXMLFile(String fileName, final Project project, final ConvertConfig config) {
		final File file = new File(fileName);
		final StringBuffer sb = new StringBuffer();
		
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入xml文件");
		
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入文件 → "+file.getName(), IProgressMonitor.UNKNOWN);
					
					try {
						InputStream in = new FileInputStream(file);
						Reader reader = new InputStreamReader(in, XML_ENCODE);
						
						XStream xs = getCXXMLXStream(project, config);
						succ = xs.fromXML(reader) != null;
						
						if (reader != null)
							reader.close();
						
						monitor.done();
						
					} catch (Exception e) {
						e.printStackTrace();
						sb.append(e.getLocalizedMessage());
						succ = false;
						return;
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		return succ;
	}
	
    private XStream getCommonXStream() {
    	XStream xs = new XStream(new XppDriver() {
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CompactWriter(out);
			}
		});
		// With NO_REFERENCES, XStream keeps no reference table, so the stream cannot point back at
		// earlier objects.
		xs.setMode(XStream.NO_REFERENCES);
		
		// 使用AtomPlugin所在插件的ClassLoader加载类
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());
		xs.setClassLoader(classLoader);
		
		return xs;
    }
    
	/**
	 * 获取遗留xml的XStream转换器
	 */
	private XStream getCXXMLXStream(Project project, ConvertConfig config) {
		// Each import starts config with a new empty external-info map.
		config.setExternalInfo(new HashMap<>());

		XStream xs = getCommonXStream();
		
		// 仅允许遗留xml中出现的类型
		xs.addPermission(NoTypePermission.NONE);
		// After NONE clears all rights, only null, primitives and the six listed model classes may
		// be created; XStream rejects any other type in the stream.
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { Project.class, SubProject.class, UnitProject.class,
				SpecListing.class, Listing.class, Quota.class });
		
		//遗留xml
		xs.alias("gczjwj", Project.class);
		
		// Each shown converter matches its exact class in canConvert; project goes to
		// CXProjectConvert and config to CXListingConvert.
		xs.registerConverter(new CXProjectConvert(project));
		xs.registerConverter(new CXSubProjectConvert());
		xs.registerConverter(new CXUnitProjectConvert());
		xs.registerConverter(new CXSpecListingConvert());
		xs.registerConverter(new CXListingConvert(config));
		xs.registerConverter(new CXQuotaConvert());
		
		return xs;
    }
}
