/*
 * Shows a "工程模板" group with one check button per unit project listed for a cost quota, and
 * converts the ticked buttons to and from a ';'-separated string. changeUnitPrjType rebuilds the
 * buttons, selectUnitPrj reads the ticked ones and initUnitPrj ticks them from a stored string.
 * The button list is shared by all three, so changeUnitPrjType must run before initUnitPrj, or
 * there are no buttons to tick.
 */
package com.drametia.mole.molemanager.create.dialog;

import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UnitTempletaComposite extends HComposite {

	/**
	 * Buttons in the order getUnitProject returned their texts; replaced on each changeUnitPrjType
	 * call.
	 */
	private List<Button> btnUnitPrjList = new ArrayList<Button>();

	private HGroup hGroup;

	public UnitTempletaComposite(Composite parent, int style) {
		super(parent, style);
		hGroup = WidgetFactory.createGroup(this, "工程模板", 4, true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(hGroup);
	}

	/**
	 * 根据项目类型切换控件
	 * 
	 * @param costQuota
	 */
	public void changeUnitPrjType(String costQuota) {
		// Old buttons are disposed and the list cleared, so the list never holds disposed widgets
		// from an earlier quota.
		Control[] controls = hGroup.getChildren();
		if (controls != null && controls.length > 0) {
			for (Control control : controls) {
				control.dispose();
			}
		}
		btnUnitPrjList.clear();
		List<String> unitPrjs = CostQuotaVerManager.getUnitProject(costQuota);
		// On an empty list the group stays empty, so selectUnitPrj then returns "" and initUnitPrj
		// does nothing.
		if (CollectionUtil.isEmpty(unitPrjs)) {
			DialogAssistant.openInfomation("费用模板内容错误，请重新安装软件。");
			return;
		}
		for (String pType : unitPrjs) {
			Button button = WidgetFactory.createCheckButton(hGroup, pType, null);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(button);
			btnUnitPrjList.add(button);
		}
		// Relayout is needed after replacing children, or the new buttons are not placed.
		hGroup.layout();
	}

	/**
	 * 
	 * 返回单位工程;分隔
	 * 
	 * @return
	 */
	public String selectUnitPrj() {
		if (CollectionUtil.isEmpty(btnUnitPrjList)) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String result = "";
		for (Button btn : btnUnitPrjList) {
			if (btn.getSelection()) {
				sb.append(btn.getText()).append(';');
			}
		}
		// Example: with "A" and "C" ticked the buffer is "A;C;" and the trailing separator is cut,
		// giving "A;C".
		result = sb.toString();
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public void initUnitPrj(String units) {
		if (StringUtil.isEmpty(units) || CollectionUtil.isEmpty(btnUnitPrjList)) {
			return;
		}
		// Only the whole string is trimmed. Each part is matched against button texts. Parts that
		// match no button are ignored, and buttons are only ever ticked here, never cleared.
		String[] unitList = units.trim().split(";");
		if (CollectionUtil.isEmpty(unitList)) {
			return;
		}

		for (String unit : unitList) {
			for (Button btn : btnUnitPrjList) {
				if (StringUtil.sameStr(btn.getText(), unit)) {
					btn.setSelection(true);
					// Only the first button with matching text is ticked for each unit.
					break;
				}
			}
		}
	}

}
