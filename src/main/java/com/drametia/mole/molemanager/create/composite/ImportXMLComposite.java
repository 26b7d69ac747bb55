/*
 * Builds the XML import panel: setFilePath streams the file's header through setImortCtrlPrice,
 * collecting standard name, version, bid category, calc type, project name and feature items into
 * fields. It then uses them to set the version label, control-price option, cost quota, cost
 * level, city and project name. canComplete adds a version-versus-quota question on top of the
 * base checks, and fillPdm copies the calc type and jsms into the model. setFilePath dereferences
 * importPolicyBtn and verLabel, so createCtrlPriceButton must have created them first.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ImportXMLComposite extends ImportComposite {

	/**
	 * Defaults apply only until a header is parsed; parsing can set version and wjmc to null when
	 * neither attribute spelling is present.
	 */
	private String version = XML_TYPE.XML2017.getVersion(); // XML规范版本
	private String wjmc = XML_TYPE.XML2017.getTitle(); // 执行标准名称
	/**
	 * Filled from TZXM feature items during parsing; these and the header fields are not cleared
	 * before a later setFilePath call.
	 */
	private String costQuotaName = null;
	private String costLevel = null;
	private String jsms = null;
	private String gcmc = null;
	/**
	 * Read by isImportCtrlPrice: a non-empty value that lacks "清单" turns control-price import on.
	 */
	private String fileBZLB;
	private Button applyQuotaBtn;
	private String jjlx;
	private HLabel verLabel;
	/**
	 * Maps the version attribute to the label text; an unknown or null version shows an empty
	 * label.
	 */
	private static Map<String, String> ver2TitleMap = new HashMap<String, String>();

	static {
		ver2TitleMap.put("1.0", "2017导入1.0版本");
		ver2TitleMap.put("1.1", "2017导入1.1版本");
		ver2TitleMap.put("1.2", "2017导入1.2版本");
		ver2TitleMap.put("2.0", "2017导入2.0版本");
		ver2TitleMap.put("2.1", "2017导入2.1版本");
		ver2TitleMap.put("2.2", "2017导入2.2版本");
		ver2TitleMap.put("3.0", "2017导入3.0版本");
	}
	private Button importPolicyBtn;

	public ImportXMLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		setFilePath(filePath);
	}

	@Override
	protected void createCtrlPriceButton(Composite cmpContainer) {
		// The layout is set before the base adds its controls, so they and the boxes below share
		// one four-column grid.
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmpContainer.setLayout(layout);
		super.createCtrlPriceButton(cmpContainer);
		applyQuotaBtn = new HButton(cmpContainer, SWT.CHECK);
		applyQuotaBtn.setText("重套定额");
		applyQuotaBtn.setSelection(true);

		importPolicyBtn = new HButton(cmpContainer, SWT.CHECK);
		importPolicyBtn.setText("按招标政策文件执行");

		verLabel = WidgetFactory.createHLabel(cmpContainer, "", SWT.NONE);
		verLabel.setForeground(ColorUtils.COLOR_RED);

		GridDataFactory.fillDefaults().grab(false, false).applyTo(verLabel);

	}

	public boolean isApplyQuota() {
		// The null check makes this false if asked before the button exists.
		if (applyQuotaBtn != null && applyQuotaBtn.getSelection()) {
			return true;
		}
		return false;
	}

	/**
	 * 是否按招标政策文件执行。 @return true 按招标政策文件执行
	 */
	public boolean isImportZBPolicys() {
		if (importPolicyBtn != null && importPolicyBtn.getSelection()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isImportCtrlPrice() {
		if (!StringUtil.isEmpty(this.fileBZLB) && !fileBZLB.contains("清单")) {
			return true;
		}
		return false;
	}

	public void setFilePath(String filePath) {
		// A null path leaves all fields and widgets unchanged.
		if (filePath == null) {
			return;
		}
		this.filePath = filePath;
		// Parsing runs first because every step below reads the fields it fills.
		setImortCtrlPrice();
		// The policy box is cleared for each new file.
		importPolicyBtn.setSelection(false);
		String ver = ver2TitleMap.get(version);
		if (ver == null) {
			ver = "";
		}
		verLabel.setText(ver);

		// Control-price import is enabled when the category contains the first label, or contains
		// the second label in a simulated-listing file.
		if (fileBZLB != null && (fileBZLB.indexOf("招标控制价") >= 0
				|| (this.isSListingCalcType && fileBZLB.indexOf("最高投标限价") >= 0))) {
			enableImptCtrlPrice();
		}
		//模拟清单计价
		if(isSListingCalcType){
			updateCostQuota();
		}
		// Edition names map 2017 to FJ17, 2016 to FJ16 and 2011 to FJ13; any other name, or null,
		// leaves the quota alone.
		if (XML_TYPE.XML2017.getTitle().equals(wjmc)) {
			autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
		} else if (XML_TYPE.XML2016.getTitle().equals(wjmc)) {
			autoLocateCostQuota(CostQuotaNameEnum.FJ16.getName());
		} else if (XML_TYPE.XML2011.getTitle().equals(wjmc)) {
			autoLocateCostQuota(CostQuotaNameEnum.FJ13.getName());
		}

		setBLZB("投标报价");
		// Runs after the edition mapping, so a quota named in the file's feature items wins.
		if (!StringUtil.isStringEmptyOrNull(costQuotaName)) {
			autoLocateCostQuota(costQuotaName);
		}
		if (!StringUtil.isStringEmptyOrNull(costLevel)) {
			setCostTypeCombSelect(costLevel);
		}
		if (filePath.endsWith(".ZB")) {
			cmbCity.setText("厦门");
			cmbCity.notifyListeners(SWT.Selection, new Event());
		}
		// The header's project name wins; otherwise the file name minus its last extension is
		// used, e.g. "p.v.xml" gives "p.v".
		if (!StringUtil.isStringEmptyOrNull(gcmc)) {
			setPrjName(gcmc);
		} else {
			File file = new File(filePath);
			// A missing file leaves the project name as it was.
			if (!file.exists())
				return;
			String name = file.getName();
			int pos = name.lastIndexOf('.');
			if (pos >= 0) {
				this.setPrjName(name.substring(0, pos));
			} else {
				this.setPrjName(name);
			}
		}
	}

	private void setImortCtrlPrice() {
		if (this.filePath == null) {
			return;
		} else if (!new File(filePath).exists()) {
			return;
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing joins adjacent text into one event; external entities are not resolved.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			// When the detector returns no encoding name, the file is read as GB18030.
			if (encoding == null) {
				encoding = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					// Either root name matches, case-insensitively; version and standard name each
					// accept two attribute spellings.
					if ("GCZJWJ".equalsIgnoreCase(reader.getLocalName()) || "JingJiBiao".equalsIgnoreCase(reader.getLocalName())) {
						Map<String, String> attributes = getNodeAttributes(reader);
						fileBZLB = attributes.get("BZLB");
						version = attributes.get("VER");
						if (version == null)
							version = attributes.get("Ver");
						wjmc = attributes.get("ZXBZMC");
						if (wjmc == null)
							wjmc = attributes.get("WJMC");
						jsms = attributes.get("JSMS");
						gcmc = attributes.get("GCMC");
						jjlx = attributes.get("JJLX");
						// Sets the inherited flag that setFilePath and setCalcType read.
						this.isSListingCalcType = StringUtil.sameStr(jjlx, "模拟清单计价");
					} else if (StringUtil.sameStr("TZXM", reader.getLocalName())) {
						Map<String, String> params = getNodeAttributes(reader);
						String mc = params.get("TZMC");
						// TZMC names the feature and TZNR holds its value; only these two features
						// are kept.
						if (StringUtil.sameStr("费用定额", mc)) {
							costQuotaName = params.get("TZNR");
						} else if ("取费层次".equals(mc)) {
							costLevel = params.get("TZNR");
						}
					}
				} else if (event == XMLStreamReader.END_ELEMENT) {
					// Parsing stops at the end of GCTZ, so the rest of the file is never read;
					// finally still closes the reader.
					if (StringUtil.sameStr("GCTZ", reader.getLocalName())) {
						return;
					}
				}
			}
		} catch (XMLStreamException e) {
			// A parse error keeps whatever fields were read before it.
			e.printStackTrace();
		} finally {
			IOUtil.close(inputReader);
		}
	}

	@Override
	public boolean canComplete() {
		boolean canComplete = super.canComplete();
		if (!canComplete) {
			return false;
		}
		ProjectDataModel pdm = this.getPdm();
		// 检查招投标文件的规范版本与所选费用定额是否匹配，不匹配时询问是否继续
		if (BidUtil.con17XMLAndCostQuota(wjmc, version, pdm.getRuleFileName())) {
			// Only a result of 0 continues the import; any other answer cancels it.
			int id = DialogAssistant.openQuestion("招投标文件不是根据17规范导出，使用17费用定额导入后会出现单位工程类别无法匹配，是否继续导入？");
			if (id != 0)
				return false;
		}
		return true;
	}

	@Override
	public ProjectDataModel fillPdm() {
		ProjectDataModel pdm = super.fillPdm();
		setCalcType(pdm);
		if (!StringUtil.isStringEmptyOrNull(jsms)) {
			pdm.setJsms(jsms);
		}

		return pdm;
	}

	private void setCalcType(ProjectDataModel pdm) {
		// The simulated-listing flag takes precedence over jjlx.
		if (isSListingCalcType) {
			pdm.setCalcType("模拟清单计价");
			return;
		}
		if (!StringUtil.isEmpty(jjlx)) {
			// Rewrites the field itself, so later calls and readers see "清单计价" in place of the
			// long label.
			if ("工程量清单计价".equals(jjlx)) {
				jjlx = "清单计价";
			}
			pdm.setCalcType(jjlx);
		}
	}

	public String getJsms() {
		return jsms;
	}

	public String getWjmc() {
		return wjmc;
	}

	public String getCostQuotaName() {
		return costQuotaName;
	}

	public String getCostLevel() {
		return costLevel;
	}

	public String getVersion() {
		return version;
	}

	public String getFileBZLB() {
		return fileBZLB;
	}

	public void setFileBZLB(String fileBZLB) {
		this.fileBZLB = fileBZLB;
	}
}
