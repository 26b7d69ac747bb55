/*
 * Imports an XML tender or bid file into a new project. Before the UI is built, setImortCtrlPrice
 * scans the file's header with StAX. It reads root attributes such as BZLB, VER, ZXBZMC or WJMC,
 * JSMS, GCMC and JJLX, plus TZXM entries for cost quota and cost level. Those fields then preset
 * the composite, decide whether control price can be imported, and pick the version label on the
 * button bar. okPressed checks the entries, fills pdm, and asks the user to confirm a spec and
 * cost-quota mismatch. It then creates the project, and importXMLFile converts the file through
 * BidUtil, recalculates, saves and releases the helper. getPdm exposes the result, which is null
 * after a failed import.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImportXmlDialog extends CommonDialog {
	protected ImportXMLComposite importComposite;
	/**
     * 导入的XML文件路径
     */
	protected String filePath;
	/**
	 * These defaults survive only if the scan never reaches a root element. Once one is found, a
	 * missing attribute turns them into null.
	 */
	private String version = XML_TYPE.XML2017.getVersion();
	private String wjmc = XML_TYPE.XML2017.getTitle();
	private String costQuotaName = null;
	private String costLevel = null;

	private String jsms = null;
	//工程名称
	private String gcmc = null;

	private String bzlb;//招标控制价/投标报价/最高投标限价等

	/**
	 * True only when JJLX equals "模拟清单计价". It is passed to the composite's constructor and later
	 * forces the calc type in okPressed.
	 */
	private boolean isSListingCalcType;
	private String jjlx;

	/**
	 * Maps a VER value to the red label shown in the button bar. A version not among these seven
	 * keys gets no label.
	 */
	private static Map<String,String> ver2TitleMap = new HashMap<String,String>();
	static{
		ver2TitleMap.put("1.0", "2017导则1.0版本");
		ver2TitleMap.put("1.1", "2017导则1.1版本");
		ver2TitleMap.put("1.2", "2017导则1.2版本");
		ver2TitleMap.put("2.0", "2017导则2.0版本");
		ver2TitleMap.put("2.1", "2017导则2.1版本");
		ver2TitleMap.put("2.2", "2017导则2.2版本");
		ver2TitleMap.put("3.0", "2017导则3.0版本");

	}

	public ImportXmlDialog(Shell parentShell, String filePath) {
		super(parentShell);
		this.filePath = filePath;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		// The header must be scanned before createImportPart, because isSListingCalcType goes into
		// the constructor and bzlb is tested right after.
		setImortCtrlPrice();
		importComposite = createImportPart(cmpContainer);
		// Control-price import is enabled when bzlb contains "招标控制价", or contains "最高投标限价" for a
		// simulated listing only. For example, bzlb "最高投标限价" with a different JJLX leaves it
		// disabled.
		if(bzlb != null && (bzlb.indexOf("招标控制价")>=0 
				||( isSListingCalcType && bzlb.indexOf("最高投标限价") >=0 ))) {
			importComposite.enableImptCtrlPrice();
		}
		// The file title chooses a default cost quota, and an unknown title leaves the composite's
		// own choice. A costQuotaName read from TZXM is applied later and so overrides this.
		if (XML_TYPE.XML2017.getTitle().equals(wjmc)) {
			importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.FJ17.getName());
		} else if (XML_TYPE.XML2016.getTitle().equals(wjmc)) {
			importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.FJ16.getName());
		} else if (XML_TYPE.XML2011.getTitle().equals(wjmc)) {
			importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.FJ13.getName());
		}
		//BLZB="投标报价"
		importComposite.setBLZB("投标报价");
		// 自定义的费用定额
		if (!StringUtil.isStringEmptyOrNull(costQuotaName)) {
			importComposite.autoLocateCostQuota(costQuotaName);
		}
		//设置 单位/分部/清单报价
		if (!StringUtil.isStringEmptyOrNull(costLevel)) {
			importComposite.setCostTypeCombSelect(costLevel);
		}
		//设置工程名称
		if (!StringUtil.isStringEmptyOrNull(gcmc)) {
			importComposite.setPrjName(gcmc);
		}
		return cmpContainer;
	}

	/**
	 * Subclasses can override this to supply a different composite, which must still be an
	 * ImportXMLComposite.
	 */
	protected ImportXMLComposite createImportPart(Composite cmpContainer) {
		return new ImportXMLComposite(cmpContainer, filePath, SWT.NONE, isSListingCalcType);
	}

	/**
	 * A null or missing path leaves all header fields at their defaults. A parse error is printed
	 * and keeps whatever was read before it, and the reader is closed in every case.
	 */
	private void setImortCtrlPrice() {

		if (filePath == null) {
			return;
		}
		if(!new File(filePath).exists()) {
			return;
		}

		//创建默认的XMLInputFactory
		XMLInputFactory factory = XMLInputFactory.newInstance();

		//合并相邻的字符片段
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		//不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		//创建XMLStreamReader
		Reader inputReader=null;
		try {
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			// A null result from the UTF-8 check falls back to GB18030.
			if(encoding == null) {
				encoding = "GB18030";
			}

			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);

			//循环访问所有元素
			while(reader.hasNext()){
				int event = reader.next();

				if(event==XMLStreamConstants.START_ELEMENT){
					// Both root spellings are accepted, ignoring case. Each value tries its
					// upper-case attribute first, then the alternate name, for example VER and
					// then Ver.
					if("GCZJWJ".equalsIgnoreCase(reader.getLocalName()) || "JingJiBiao".equalsIgnoreCase(reader.getLocalName())){//表示起始元素
						Map<String, String> attributes = getNodeAttributes(reader);
						bzlb = attributes.get("BZLB");
						//设置版本
						version = attributes.get("VER");
						if(version == null) {
							version = attributes.get("Ver");
						}
						wjmc = attributes.get("ZXBZMC");
						if(wjmc == null) {
							wjmc = attributes.get("WJMC");
						}

						jsms = attributes.get("JSMS");
						gcmc = attributes.get("GCMC");

						jjlx = attributes.get("JJLX");
						isSListingCalcType = StringUtil.sameStr(jjlx, "模拟清单计价");

						continue;
					}else if(StringUtil.sameStr("TZXM", reader.getLocalName())){
						Map<String, String> attributes = getNodeAttributes(reader);
						String mc = attributes.get("TZMC");
						// TZMC chooses which field receives TZNR. A later TZXM with the same TZMC
						// overwrites an earlier one.
						if(StringUtil.sameStr("费用定额", mc)){
							costQuotaName = attributes.get("TZNR");
						}else if("取费层次".equals(mc)) {
							costLevel = attributes.get("TZNR");
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT){
					// Stops reading at the end of GCTZ, so the rest of a large file is skipped. A
					// file without GCTZ is read to the end.
					if(StringUtil.sameStr("GCTZ", reader.getLocalName())){
						break;
					}
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}finally {
			IOUtil.close(inputReader);
		}
	}

	/**
	 * Keys are local names without any namespace prefix. If two attributes share a local name, the
	 * later one wins.
	 */
	private Map<String, String> getNodeAttributes(XMLStreamReader reader){
		Map<String, String> attributes = new HashMap<String, String>();
		int count = reader.getAttributeCount();
		String key = null;
		String value = null;
		for(int i =0; i < count; i++){
			key = reader.getAttributeLocalName(i);
			value = reader.getAttributeValue(i);
			attributes.put(key, value);
		}
		return attributes;
	}

	@Override
	protected void okPressed() {
		if (!importComposite.checkFileName() || !importComposite.checkFxfee()) {
			return;
		}
		pdm = importComposite.fillPdm();
		// "工程量清单计价" is stored as "清单计价", and other values are stored unchanged. An empty jjlx
		// keeps the calc type set by fillPdm.
		if (!StringUtil.isEmpty(jjlx)) {
			if ("工程量清单计价".equals(jjlx)) {
				jjlx = "清单计价";
			}
			pdm.setCalcType(jjlx);
		}
		if (!StringUtil.isStringEmptyOrNull(jsms)) {
			pdm.setJsms(jsms);
		}
		// Captured before createNewProject and written back after it, so the import uses the value
		// that came from fillPdm.
		String mateDBName = pdm.getMateDBName();
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return;
		}
		// When BidUtil reports a mismatch between the file's spec and the chosen rule file, any
		// answer other than OK leaves the dialog open.
		if (BidUtil.con17XMLAndCostQuota(wjmc, version, pdm.getRuleFileName())) {
			if (DialogAssistant.openQuestion("招投标文件不是根据17规范导出，使用17费用定额导入后会出现单位工程类别无法匹配，是否继续导入？") != IDialogConstants.OK_ID) {
				return;
			}
		}
		if (!importComposite.createNewProject(pdm)) {
			return;
		}
		pdm.setMateDBName(mateDBName);
		// A simulated listing overrides any calc type set above.
		if (isSListingCalcType) {
			pdm.setCalcType("模拟清单计价");
		}
		if (!importXMLFile(pdm)) {
			pdm = null;
		} else {
			// 记录XML导入的取费方式
			GlobalParamsUtils.saveXMLDefCostType(pdm.isUnitCost() ? "单位工程取费" : "分部工程取费");
		}
		// The dialog closes after both success and failure, and callers tell them apart through
		// getPdm.
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		point.x = point.x < 400 ? 400 : point.x;
		return point;
	}

	/**
	 * 单击确认按钮时导入XML文件
	 *
	 * @param pdm
	 * @return
	 */
	private boolean importXMLFile(ProjectDataModel pdm) {
		boolean result = false;
		// 新建一个项目供构造Project用。
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			Project project = createProject(helper);

			ConvertConfig config = new ConvertConfig();
			config.setAutoSetSubCode(importComposite.isAutoListingCode());
			config.setImportCtrlPrice(importComposite.isImportCtrlPrice());
			config.setAuotoSave(true);
			// 设置XML版本信息
			config.setXmlType(XML_TYPE.getXMLType(wjmc, version));
			config.setApplyQuota(importComposite.isApplyQuota());
			config.setImportZBPolicys(importComposite.isImportZBPolicys());
			config.setBzlb(bzlb);

			result = doImportXML(project, config);
			if (result == true) {
				project.reCalcAllQty();
				project.calc();
				helper.save(false);
				helper.close();
				DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
			} else {
				helper.close();
			}
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);

			//刷新projectExplorer
			WorkbenchMutualUtil.refreshFile(pdm,ApplicationInfo.ApplicationType);
		} catch (IOException e) {
			result = false;
			releaseHelper(helper, pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			result = false;
			releaseHelper(helper, pdm);
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return result;
	}

	private void releaseHelper(ProjectHelper helper, ProjectDataModel pdm) {
		helper.close();
		ProjectHelperManager.getInstance().removeProjectHelper(pdm);
	}

	/**
	 * Hook for subclasses that import by other means. Returning false makes importXMLFile skip the
	 * save.
	 */
	protected boolean doImportXML(Project project, ConvertConfig config) {
		return BidUtil.importXMLFile(project, filePath, config);
	}

	private Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		return helper.initProject(false);
	}

	/**
	 * Uses CommonDialog's custom button bar, which lets createCustomButtonForButtonBar below add
	 * the version label.
	 */
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		super.createCustomButtonForButtonBar(parent);
		// 如果版本存在并且是最新的17规范
		Pattern pattern = Pattern.compile("2017$");
		boolean find = wjmc != null && pattern.matcher(wjmc).find();
		if (!StringUtil.isEmpty(version) && ver2TitleMap.containsKey(version) && find) {
			// 在按钮带上面加上提示信息。
			GridLayout gridLayout = (GridLayout) parent.getLayout();
			// Adds a column to the parent grid so the label gets its own cell, and the label takes
			// any spare width.
			gridLayout.numColumns++;
			Label verLabel = new Label(parent, SWT.NONE);
			verLabel.setText(ver2TitleMap.get(version));
			verLabel.setForeground(ColorUtils.COLOR_RED);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(verLabel);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入XML招标清单");
		super.configureShell(newShell);
	}

	/**
	 * Set in okPressed. It stays null until OK is pressed and is reset to null when the import
	 * fails.
	 */
	private ProjectDataModel pdm;

	public ProjectDataModel getPdm() {
		return pdm;
	}

}
