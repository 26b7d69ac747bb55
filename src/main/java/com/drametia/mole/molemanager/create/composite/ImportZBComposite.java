/*
 * Builds the import screen for a bidding project file on top of ImportComposite. It adds a master
 * auto-apply-quota checkbox to the parent's check bar, plus a group holding two exclusive radio
 * buttons and an old-quota checkbox, and keeps their visibility and selection in step with the
 * cost-quota combo. The privilege service and the free-user switch can block the feature or label
 * it as paid. setFilePath stores a path and streams its XML to pass version, project name, city
 * and county to the parent's setters. getConfig then turns the radio and checkbox selections into
 * a ConvertConfig.
 */
package com.drametia.mole.molemanager.create.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.Reader;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * 导入项目界面 招标项目
 */
public class ImportZBComposite extends ImportComposite {

	/**
	 * Master checkbox; the quota group is shown only while this is selected.
	 */
	private Button autoSetQuotaBtn;
	private Button autoSetQuotaBtn_OLD;
	private Group group;
	private Button quotaBtn_17;
	private Button quotaBtn_05;
	/**
	 * Set in createCheckBar; enableAutoSetQuota dereferences it, so privilege checks only work
	 * after createCheckBar has run.
	 */
	private IPrivilegeService service;
	/**
	 * create the composite
	 * @param parent
	 * @param filePath
	 * @param style
	 */
	public ImportZBComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		
		autoLocateCostQuota(CostQuotaNameEnum.XM17.getName());
		setBLZB("投标报价");
		unitCostOnly();
	}
	
	@Override
	protected Composite createCheckBar(Group grpMain) {
		Composite parent = super.createCheckBar(grpMain);
		// Fetched before the enableAutoSetQuota calls at the end of this method, which rely on it.
		service = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		autoSetQuotaBtn = new HButton(parent, SWT.CHECK);
		autoSetQuotaBtn.setText("自动套定额");
		autoSetQuotaBtn.setSelection(true);
		autoSetQuotaBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				/**免费用户暂不支持自动套子目功能**/
				if(isFreeUser()) {
					// Cancelling the event and clearing the selection keeps free users from
					// switching the feature on.
					e.doit = false;
					autoSetQuotaBtn.setSelection(false);
					return;
				}
				// A 17 quota in the combo shows the group with the 17 radio selected and the old
				// checkbox hidden. Any other non-empty quota selects the 05 radio and shows the
				// old checkbox. Unchecking the box hides the group and clears all three.
				String text = cmbCostQuota.getText();
				boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
				// There is no return here, so an empty combo still reaches the branches below,
				// which decide the final state.
				if(StringUtil.isStringEmptyOrNull(text)) {
					group.setEnabled(false);
                    group.setVisible(false);
				}
				if(CostQuotaUtil.is17CostQuota(text)) {
					if(isAutoSetQuota) {
						group.setEnabled(true);
                        group.setVisible(true);
						quotaBtn_17.setSelection(true);
						quotaBtn_05.setSelection(false);
						autoSetQuotaBtn_OLD.setSelection(false);
                        autoSetQuotaBtn_OLD.setVisible(false);
					} else {
						group.setEnabled(false);
                        group.setVisible(false);
						quotaBtn_17.setSelection(false);
						quotaBtn_05.setSelection(false);
						autoSetQuotaBtn_OLD.setSelection(false);
                        autoSetQuotaBtn_OLD.setVisible(false);
					}
				} else {
					if(isAutoSetQuota) {
						group.setEnabled(true);
                        group.setVisible(true);
						quotaBtn_17.setSelection(false);
						quotaBtn_05.setSelection(true);
						quotaBtn_05.setVisible(true);
						autoSetQuotaBtn_OLD.setSelection(false);
                        autoSetQuotaBtn_OLD.setVisible(true);
					} else {
						group.setEnabled(false);
                        group.setVisible(false);
						quotaBtn_17.setSelection(false);
						quotaBtn_05.setSelection(false);
						autoSetQuotaBtn_OLD.setSelection(false);
                        autoSetQuotaBtn_OLD.setVisible(false);
					}
				}
			}
		});
		
		// The listener above reads this group and the buttons below only when clicked, and by then
		// they have been assigned.
		group = new HGroup(parent, SWT.NONE);
		group.setText("定额");
        group.setBounds(10, 10, 300, 100);
		
		quotaBtn_17 = new HButton(group, SWT.RADIO);
		quotaBtn_17.setText("17定额");
        quotaBtn_17.setSelection(true);
        quotaBtn_17.setBounds(10, 20, 70, 20);
		quotaBtn_17.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the two radios opposite. Choosing 17 also clears the old checkbox, which
				// is only kept alongside the 05 radio.
				boolean isAutoSetQuota_17 = quotaBtn_17.getSelection();
				if(isAutoSetQuota_17) {
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				} else {
					quotaBtn_05.setSelection(true);
				}
			}
		});
		
		quotaBtn_05 = new HButton(group, SWT.RADIO);
		quotaBtn_05.setText("05定额");
        quotaBtn_05.setSelection(false);
        quotaBtn_05.setBounds(10, 40, 70, 20);
		quotaBtn_05.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				// Mirror of the 17 radio listener: the 17 radio always ends opposite to this one.
				if(isAutoSetQuota_05) {
					quotaBtn_17.setSelection(false);
				} else {
					 quotaBtn_17.setSelection(true);
				}
			}
		});
		
		autoSetQuotaBtn_OLD = new HButton(group, SWT.CHECK);
        autoSetQuotaBtn_OLD.setText("旧定额");
        autoSetQuotaBtn_OLD.setSelection(false);
        autoSetQuotaBtn_OLD.setBounds(80, 40, 70, 20);
        autoSetQuotaBtn_OLD.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				//免费用户暂不支持自动套子目功能
				if(isFreeUser()) {
					// Same free-user guard as the master checkbox.
					e.doit = false;
					autoSetQuotaBtn_OLD.setSelection(false);
					return;
				}
				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				// The old checkbox may stay selected only while the 05 radio is selected;
				// otherwise it is forced off.
				if(isAutoSetQuota_05) {
					if(autoSetQuotaBtn_OLD.getSelection()) {
						autoSetQuotaBtn_OLD.setSelection(true);
					} else {
						autoSetQuotaBtn_OLD.setSelection(false);
					}
				} else {
					autoSetQuotaBtn_OLD.setSelection(false);
				}
			}
        });
		// If the privilege is denied, each checkbox gets a paid-feature suffix and is cleared. The
		// second block also hides the old checkbox.
		if(!enableAutoSetQuota("自动套定额")) {
			autoSetQuotaBtn_OLD.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
			autoSetQuotaBtn_OLD.setSelection(false);
		}

		if(!enableAutoSetQuota("自动套定额")) {
			autoSetQuotaBtn.setText(autoSetQuotaBtn.getText() + "（会员版付费功能）");
			autoSetQuotaBtn.setSelection(false);
            autoSetQuotaBtn_OLD.setVisible(false);
		}
		
		
		return parent;
	}
	
	/**
	 * Empty override, so this screen adds no control-price button.
	 */
	@Override
	protected void createCtrlPriceButton(Composite composite) {}
	
	@Override
	protected void otherHandle() {
		// Applies the same quota-to-widget mapping as the master checkbox listener, but also sets
		// which radio is enabled. Non-17 quotas first recheck the privilege. An empty combo
		// changes nothing.
		String text = cmbCostQuota.getText();
		boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
		if(StringUtil.isStringEmptyOrNull(text)) {
			return;
		}
		if(CostQuotaUtil.is17CostQuota(text)) {
			if(isAutoSetQuota) {
				group.setEnabled(true);
                group.setVisible(true);
				quotaBtn_17.setSelection(true);
				quotaBtn_05.setEnabled(false);
				quotaBtn_05.setSelection(false);
				autoSetQuotaBtn_OLD.setVisible(false);
			} else {
				group.setEnabled(false);
                group.setVisible(false);
				quotaBtn_17.setSelection(false);
				quotaBtn_05.setEnabled(false);
				quotaBtn_05.setSelection(false);
				autoSetQuotaBtn_OLD.setVisible(false);
			}
		} else {
			// Denied privilege disables the master checkbox and clears all choices, so getConfig
			// then reports no quota application.
			if(!enableAutoSetQuota("自动套定额")) {
				autoSetQuotaBtn.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
				autoSetQuotaBtn.setEnabled(false);
				autoSetQuotaBtn.setSelection(false);
				autoSetQuotaBtn_OLD.setVisible(false);
				quotaBtn_05.setEnabled(false);
				quotaBtn_05.setSelection(false);
				quotaBtn_17.setSelection(false);
			} else {
				if(isAutoSetQuota) {
					group.setEnabled(true);
                    group.setVisible(true);
					quotaBtn_17.setSelection(false);
					// Under a non-17 quota only the 05 radio stays enabled, so the user cannot
					// switch to 17.
					quotaBtn_17.setEnabled(false);
					quotaBtn_05.setEnabled(true);
					quotaBtn_05.setSelection(true);
					autoSetQuotaBtn_OLD.setVisible(true);
				} else {
					group.setEnabled(false);
                    group.setVisible(false);
					quotaBtn_17.setSelection(false);
					quotaBtn_05.setEnabled(false);
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setVisible(false);
				}
			}
		}
	}

	/**
	 * Asks the privilege service whether the named power is usable, passing false as its second
	 * argument.
	 */
	private boolean enableAutoSetQuota(String power) {
		return service.canUseStatus(power, false);
	}

	
	/**
	 * 是否为免费用户
	 */
	private boolean isFreeUser() {
        return FunctionSwitcherFactory.getFuncSwitch().isFreeUser();
	}
	

	
	/**
	 * 获取项目的地市与区县
	 */
	private void initCityNCountry() {
		// Returns quietly for a missing path or file, leaving the parent's fields unchanged.
		if(filePath == null) {
			return;
		}
		if(!new File(filePath).exists()) {
			return;
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing delivers the PRJNAME text as a single event. External entities are disabled
		// for this parse.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			// A null result from the UTF-8 check falls back to GB18030. The reader is opened with
			// any BOM excluded.
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			if(encoding == null) {
				encoding = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			boolean findCity = false, findCountry = false;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					// The root project element's VER attribute selects the default cost quota.
					if ("INVITEBIDDINGPROJECT".equals(reader.getLocalName())) {
						//获取项目文件版本号
						Map<String, String> nodeAttributes = getNodeAttributes(reader);
						String version = nodeAttributes.get("VER");
						//设置默认的项目类型
						if(version != null) {
							setDefalutCostQuota(version);
						}
					} else if ("PRJNAME".equals(reader.getLocalName())) {
						// Steps one event into the element. An empty PRJNAME yields END_ELEMENT,
						// so hasText is false and no name is set.
						reader.next();
						if (reader.hasText()) {
							setPrjName(reader.getText());
						}
					} else if ("CONDSITEM".equals(reader.getLocalName())) {
						Map<String, String> nodeAttributes = getNodeAttributes(reader);
						String attr = nodeAttributes.get("NAME");
						String valueAttr = nodeAttributes.get("VALUE");
						// Only CONDSITEM elements carrying both NAME and VALUE count. Example:
						// NAME 地市 with VALUE X sets the city to X.
						if (attr != null && valueAttr != null) {
							if ("地市".equals(attr)) {
								setCity(valueAttr);
								findCity = true;
							} else if ("区县".equals(attr)) {
								setCountry(valueAttr);
								findCountry = true;
							}
							if (findCity && findCountry) {
								// Stops reading once both city and county are found, so elements
								// after that point are never read.
								break;
							}
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			// A parse error is only printed; values already passed to the setters remain.
			e.printStackTrace();
		} finally {
			// Closed in finally so the file is released after a parse error or an early break.
			IOUtil.close(inputReader);
		}
	}

	/**
	 * 设置项目文件路径
	 * @param filePath 项目路径
	 */
	public void setFilePath(String filePath) {
		// The path is stored even when null or missing; parsing only runs for an existing file.
		this.filePath = filePath;
		if(filePath == null) {
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			return;
		}
		initCityNCountry();
		
	}
	
	/**
	 * 获取项目转换配置对象
	 */
	public ConvertConfig getConfig() {
		// Reads the current button states, so call it after the user finishes. The 05 radio maps
		// to setAutoSetQuota, and the master checkbox is not read directly.
		ConvertConfig convertConfig = new ConvertConfig();
		convertConfig.setAutoSetSubCode(isAutoListingCode());
		convertConfig.setAutoSetQuota_17(quotaBtn_17.getSelection());
		convertConfig.setAutoSetQuota(quotaBtn_05.getSelection());
		convertConfig.setAutoSetQuota_OLD(autoSetQuotaBtn_OLD.getSelection());
		return convertConfig;
	}

}
