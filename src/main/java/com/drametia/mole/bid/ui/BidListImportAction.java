/*
 * Imports an XML tender list into a project. run lets the user pick a file, reads its root element
 * for version and document name, and warns when the file does not match the 17-spec fee quota. It
 * then shows the auto sequence code option and imports through BidUtil. On success it reapplies
 * fee rates and recalculates. readXMLType must run before the 17-spec check, because it fills the
 * version and wjmc fields that check reads.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.dialog.AutoSubCodeDialog;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * <p>招标清单导入</p>
 */

public class BidListImportAction {
	
	/**
	 * Set by readXMLType from the root's VER attribute, or from Ver when VER is missing. It keeps
	 * its earlier value when a later file has no matching element.
	 */
	private String version;
	
	/**
	 * Set alongside version, from ZXBZMC or else WJMC.
	 */
	private String wjmc;
	
	public boolean run(final Project project) {
		// Parent for the options dialog. The file dialog uses the display's active shell instead.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		boolean result = false;
		if(project != null){
			FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell());  
			fileDialog.setText("选择XML招标清单");
	        fileDialog.setFilterExtensions(new String[] {"*.xml"});
	        fileDialog.setFilterNames(new String[] {"XML招投标清单(*.xml)"});
	        final String filename = fileDialog.open();
	        if(filename != null){
	        	final File file = new File(filename);  
	            if(file.exists()){  
            		AutoSubCodeDialog autoSubCodeDialog = new AutoSubCodeDialog(shell);
            		ConvertConfig config = new ConvertConfig();
            		config.setAuotoSave(false);
            		
            		config.setXmlType(readXMLType(filename));
            		// Declining the warning (any answer but 0) aborts before the options dialog
            		// appears.
            		if (BidUtil.con17XMLAndCostQuota(wjmc,version,project.getCostQuotaName()) 
            				&& DialogAssistant.openQuestion("招投标文件不是根据17规范导出，使用17费用定额导入后会出现单位工程类别无法匹配，是否继续导入？") != 0) {
            					return false;
            		}
            		// The options dialog has no Cancel button, so closing its window skips the import.
            		if(autoSubCodeDialog.open() == Window.OK){
            			config.setAutoSetSubCode(autoSubCodeDialog.isAuotoSubCode());
            			result = BidUtil.importXMLFile(project, filename, config);
        				if(result){
        					@SuppressWarnings("unchecked")
							List<BaseItem> items = project.getChildItemByClass(new Class[]{UnitProject.class,SpecListing.class});
        					if(!CollectionUtil.isEmpty(items)){
        						for(BaseItem item : items){
        							FeeRateService.applyRates((CostItem)item, true);
        						}
        					}
        					project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        					project.calc();
						DialogAssistant.openInfomation(String.format("已成功导入：%s。", filename));
        				}
            		}
	            }else{
	            	DialogAssistant.openInfomation(String.format("%s文件不存在。",filename));
            	}
	        }
	    }
		return result;
	}
	
	private XML_TYPE readXMLType(String filePath){
		XML_TYPE result = null;
		// Coalescing merges adjacent text into one event, and external entities are left
		// unresolved.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, true); 
		// 不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		int event;
		Reader inputReader = null;
		try {
			
			// Files not detected as UTF-8 are read as GB18030, and the BOM is skipped before
			// parsing.
			String charsetName = FileCharsetDetector.isUTF8Encoding(filePath);
			if (charsetName == null) {
				charsetName = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, charsetName);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			while(reader.hasNext()){
				event = reader.next();
				// GCZJWJ or JingJiBiao is matched case-insensitively, and the loop stops at the
				// first hit, so the rest of the file is never parsed. With no match, or on a
				// stream error, the result stays null.
				if(event==XMLStreamConstants.START_ELEMENT&&("GCZJWJ".equalsIgnoreCase(reader.getLocalName()) || "JingJiBiao".equalsIgnoreCase(reader.getLocalName()))){
					Map<String, String> attributes = getNodeAttributes(reader);
					version = attributes.get("VER");
					if(version == null){
						version = attributes.get("Ver");
					}
					wjmc = attributes.get("ZXBZMC");
					if(wjmc == null){
						wjmc = attributes.get("WJMC");
					}
					result = XML_TYPE.getXMLType(wjmc,version);
					break;
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(inputReader);
		}
		return result;
	}
	
	/**
	 * Copies the current element's attributes keyed by local name. A repeated local name keeps the
	 * last value.
	 */
	private Map<String, String> getNodeAttributes(XMLStreamReader reader){
		Map<String, String> attributes = new HashMap<String, String>();
		int count = reader.getAttributeCount();
		for(int index = 0 ; index < count; index++){
			String key = reader.getAttributeLocalName(index);
			String value = reader.getAttributeValue(index);
			attributes.put(key, value);
		}
		return attributes;
	}
}
