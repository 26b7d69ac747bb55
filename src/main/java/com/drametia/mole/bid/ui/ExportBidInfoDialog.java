/*
 * Shows a read-only summary after an export, built from the project, list type, path and isFBJ
 * flag that the constructor stores. createDialogArea writes numbered lines: the path, the total
 * from the survey, two rounded fee totals, a supplied-material amount, and counts of main listings
 * and materials from ZTBCheckUtil. The isFBJ flag picks between the FBJ sources and the usual
 * result values, and the list type picks the survey item. The button bar either opens the export
 * path in the system file browser or closes.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * @ClassName: ExportBidInfoDialog
 * @Description: 导出招标清单/预算书文件信息
 */
public class ExportBidInfoDialog extends CommonDialog {
	/**
	 * May be null; the title and the header label both handle that case.
	 */
	private ConvertConfig.BidListType bidListType;

	private String path;

	private Project project;

	/**
	 * When true, the total and the first fee come from FBJ sources instead of the usual ones.
	 */
	private boolean isFBJ;

	/**
	 * 构造方法
	 */
	public ExportBidInfoDialog(Shell parentShell, Project project, ConvertConfig.BidListType bidListType, String path, boolean isFBJ) {
		super(parentShell);
		this.project = project;
		this.path = path;
		this.bidListType = bidListType;
		this.isFBJ = isFBJ;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// With no list type the shell keeps whatever title the superclass set.
		if (bidListType == null) {
			return;
		}
		newShell.setText("成功导出" + bidListType.getName() + "文件");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	/**
	 * Adds the five named values from the FBJCostTab of each SpecListing that getChildrenByClass
	 * returns, skipping null tabs and null values, so the result is 0.0 when nothing is found. For
	 * example, two listings whose tabs hold FBJAQSGF 100 and 50 and none of the other names give
	 * 150.0.
	 */
	protected Double getFBJAQWMF(CostItem item) {
		String[] names = {"FBJAQWMSGF", "FBJAQSGF", "FBJWMSGF", "FBJLSSSF", "FBJHJBHF"};
		double aqwmf = 0d;
		List<SpecListing> specListings = item.getChildrenByClass(SpecListing.class);
		for (SpecListing spe : specListings) {
			FBJCostTab fbjCostTab = spe.getFbjCostTab();
			if (fbjCostTab == null) {
				continue;
			}
			for (String name : names) {
				Double value = fbjCostTab.getValueByName(name);
				if (value != null) {
					aqwmf += value;
				}
			}
		}
		return aqwmf;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;// 边界与父空间的窗口边间距,默认为5像素
		gridLayout.marginHeight = 10;
		cmpContainer.setLayout(gridLayout);

		HLabel lblTop = new HLabel(cmpContainer, SWT.NONE);
		lblTop.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblTop.setText((bidListType == null ? "" : bidListType.getName()) + "文件信息:");
		lblTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		HText txtContent = WidgetFactory.createText(cmpContainer, "", SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		txtContent.setLayoutData(gridData);
		StringBuffer sb = new StringBuffer();
		int rowNum = 1;
		sb.append((rowNum++) + "、导出文件路径 ：" + path + "\r\n");

		Survey survey = project.getSurvey();
		// With isFBJ the fee is the getFBJAQWMF sum over the project; otherwise it is the
		// AQWMSGFHJ result value. Either way it is rounded to 2 decimals.
		double aqwmsgf = isFBJ ? FuncMath.roundFloatTo(getFBJAQWMF(project).doubleValue(), 2) : FuncMath.roundFloatTo(ValueSetUtil.getValue("AQWMSGFHJ", project.getResultValueSet()), 2);
		double zlje = FuncMath.roundFloatTo(ValueSetUtil.getValue("QTZLJEHJ", project.getResultValueSet()), 2);
		// The total is the survey item's text shown as stored, whereas the two fees above go
		// through formatDoubleValue.
		sb.append((rowNum++) + "、工程总造价 ：" + (isFBJ ? SurveyUtil.getSurveyItemValue(survey, "发包价合计") : SurveyUtil.getSurveyItemValue(survey, "总造价")) + "元" + "\r\n");
		sb.append((rowNum++) + "、安全文明施工费 ：" + StringUtil.formatDoubleValue(aqwmsgf) + "元" + "\r\n");
		sb.append((rowNum++) + "、暂列金额 ：" + StringUtil.formatDoubleValue(zlje) + "元" + "\r\n");
		String jgclf = "";
		// Only INVITEBIDLIST_TYPE reads the tax-inclusive item; every other type, null included,
		// reads the other survey item.
		if (bidListType == ConvertConfig.BidListType.INVITEBIDLIST_TYPE) {
			jgclf = SurveyUtil.getSurveyItemValue(survey, "甲供材料费(含税)");
		} else {
			jgclf = SurveyUtil.getSurveyItemValue(survey, "招标甲供材料费");
		}
		// An empty or missing survey value is shown as "0".
		jgclf = StringUtil.isStringEmptyOrNull(jgclf) ? "0" : jgclf;
		sb.append((rowNum++) + "、甲供材料费 ：" + jgclf + "元" + "\r\n");
		sb.append((rowNum++) + "、工程中的主要清单条数 ：" + ZTBCheckUtil.getZYLisitingCnt(project) + "条" + "\r\n");
		// The last line has no line break, so the text does not end with a blank line.
		sb.append((rowNum++) + "、工程中的主要材料条数 ：" + ZTBCheckUtil.getZYMatesCnt(project) + "条");

		txtContent.setText(sb.toString());
		return cmpContainer;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// 1025 is the id given to the default button in createButtonsForButtonBar, and the two
		// values must match. That button opens the path through IOSSupportService and then closes
		// with the OK return code.
		if (buttonId == 1025) {
			ServiceFactory.createService(IOSSupportService.class).openInExplorer(path);
			okPressed();
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			// Any other id falls back to the CommonDialog handling.
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 1025, "打开所在目录", true);
		createButton(parent, IDialogConstants.CLOSE_ID, "关闭(&C)", false);
	}
}
