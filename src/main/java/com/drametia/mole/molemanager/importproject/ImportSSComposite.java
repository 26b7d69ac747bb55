/*
 * Import form for .ss files that extends ImportComposite. It adds an auto-listing check box below
 * the inherited fee fields and preselects a cost quota from the file's root attributes.
 * readSSFileInfo runs from the constructor and can run again when a subclass receives a new path.
 * It parses the file as XML, takes two characters from the root's listing attribute, and selects
 * the first cost-quota combo item containing them.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ImportSSComposite extends ImportComposite {

	public ImportSSComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		// With a null or empty path, as the factory passes, this returns without touching the
		// combo.
		readSSFileInfo(filePath);
	}

	@Override
	protected void createFxFee(Group grpMain) {
		super.createFxFee(grpMain);
		
		// Spans both columns of the group; its three-column grid holds the auto-listing button.
		Composite cmpContainer = new HComposite(grpMain, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmpContainer.setLayout(gridLayout);
		
		// Assigns the inherited field so the base form reads auto-listing from this box.
		btnAutoListingCode = createAutoListingButton(cmpContainer); // 自动编码
	}
	
	/**
	 * Reads the "listing" attribute of the root DrametiaDoc element and selects the first cost quota
	 * whose name contains its last two characters. Parse or read errors are printed and leave the
	 * selection unchanged.
	 */
	protected void readSSFileInfo(String path){
		if(StringUtil.isEmpty(path))
			return;
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		Reader reader = null;
		try {
			// The file is decoded explicitly as UTF-8 rather than with the platform charset.
			reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			InputSource source = new InputSource(reader);
			// parse without resolving external entities or DTDs
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(source);
			// The root element must be DrametiaDoc; any other root leaves the selection as it was.
			Node node = (Node) xpath.evaluate("/DrametiaDoc", document, XPathConstants.NODE);
			if(node == null)
				return;
			
			NamedNodeMap attributes = node.getAttributes();
			String lstDBDef = getAttribute(attributes, "listing");
			// A missing attribute or one under four characters falls back to "08". Otherwise the
			// last two characters are used, so "ABCD13" gives "13".
			if(StringUtil.isStringEmptyOrNull(lstDBDef) || lstDBDef.length() < 4){
				lstDBDef = "08"; // default
			}else{
				lstDBDef = lstDBDef.substring(lstDBDef.length() - 2, lstDBDef.length());
			}
			
			String[] cstQuotas = cmbCostQuota.getItems();
			// An empty combo has nothing to match, so the method returns.
			if(CollectionUtil.isEmpty(cstQuotas)){
				return;
			}
			for (int i = 0; i < cstQuotas.length; i++) {
				String qName = cstQuotas[i];
				// The first matching item wins: with items "Q08" and "Q13" and key "13", index 1
				// is selected.
				if(qName.contains(lstDBDef)){
					cmbCostQuota.select(i);
					// In SWT, select alone fires no selection event, so listeners are notified by
					// hand to react as if the user had chosen the item.
					cmbCostQuota.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs on every exit path, including the early returns, so the file is always closed.
			close(reader);
		}
	}
	
	private void close(Reader reader){
		// Tolerates a null reader, for the case where the file could not be opened, and only
		// prints a close failure.
		try {
			if(reader != null)
				reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String getAttribute(NamedNodeMap attributes,String attrName){
		Node node = attributes.getNamedItem(attrName);
		// Returns null for an absent attribute, which the caller treats like a short value and
		// replaces with the default.
		if(node == null) return null;
		return node.getNodeValue();
	}

	protected Composite createCheckBar(Group grpMain) {
		// This form has no check bar.
		return null;
	}

}
