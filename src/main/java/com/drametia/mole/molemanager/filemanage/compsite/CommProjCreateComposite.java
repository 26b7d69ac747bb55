/*
 * Builds the input form for creating a project: a limited name field, a code field, paired city
 * and county combos, a cost-template combo and a cost-level combo, each placed in a
 * caller-supplied grid composite and kept in a field. The constructor calls initMateDB, which
 * loads the area, tax, organisation and gravel options and fills two lookup maps before any
 * widgets exist. When a city is chosen, the county combo is refilled and a cost template is picked
 * by city name. A selection event is then sent to the template combo, whose listener maps the
 * template text to a material library name in defMateDB. createCostQuota must run before a city is
 * selected or autoLocateCostQuota is called, because both use cmbCostQuota.
 */
package com.drametia.mole.molemanager.filemanage.compsite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CommProjCreateComposite extends HComposite
{
    /**
     * Maps the default area returned by the privilege service to a template item; only the Xiamen
     * entry exists, so every other area falls back in autoLocateCostQuota.
     */
    private Map<String, String> autoLocateMap = new HashMap<String, String>();
    /**
     * Maps cost-template text to a material library name; a template missing from this map leaves
     * defMateDB null.
     */
    private Map<String, String> mateDBRuleFileMap = new HashMap<String, String>();
    protected List<Option> areaList;
    protected Option orgTypeOption;
    protected List<Option> taxTypeList;
    protected Option screeType;
    protected String defMateDB; //材料库
    protected Combo cmbCostQuota;
    protected Combo cmbCostLevel;
    protected Combo cmbCity;
    protected Combo cmbCounty;

    /**
     * Field initializers run before the constructor body, so the getter sees a null field and
     * creates the service here.
     */
    protected ICostQuotaFileService costQuotaFileService = getCostQuotaFileService();

    protected Text txtName;
    protected Text txtCode;
    protected ProjectDataModel pdm;
    protected List<String> lstRuleFile; //取费模板

    protected static final String tiptext = "请输入工程名称";

    /**
     * Fills the combo with the service's template names in order, selects the first and lets each
     * selection update defMateDB.
     */
    protected void createCostQuota(Composite middle) {
        Label lblRuleFile = new Label(middle, SWT.NONE);
        lblRuleFile.setText("取费模板");
        lblRuleFile.setForeground(ColorUtils.COLOR_BLUE);

        cmbCostQuota = new Combo(middle, SWT.READ_ONLY);

        //取得所有的规则文件
        lstRuleFile = costQuotaFileService.getCostQuotaFiles();
        // With a null or empty list the combo stays empty and unselected, so getText is empty and
        // the map lookup yields null.
        if (lstRuleFile != null && lstRuleFile.size() > 0) {
            for (int i = 0; i < lstRuleFile.size(); i++) {
                cmbCostQuota.add(lstRuleFile.get(i));
            }
            cmbCostQuota.select(0);
            cmbCostQuota.setVisibleItemCount(10);
        }
        cmbCostQuota.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
        // This listener runs both on user selection and when the city listener calls
        // notifyListeners.
        cmbCostQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                locateMateDBByRule();
            }
        });
    }

    /**
     * Needs createPrjName to have run first, since txtName is only assigned there.
     */
    public void focusControl() {
        txtName.setFocus();
        txtName.selectAll();
    }

    protected void createCostType(Composite middle) {
        Label costTypeLabel = new Label(middle, SWT.NONE);
        costTypeLabel.setText("　取费层次");
        costTypeLabel.setForeground(ColorUtils.COLOR_BLUE);

        cmbCostLevel = new Combo(middle, SWT.READ_ONLY);
        cmbCostLevel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
        //取费类型 begin
        Option costTypeOption = SystemOption.getOptionList("概况信息").getOptionByName("取费层次");
        if (costTypeOption != null) {
            cmbCostLevel.removeAll();

            for (OptionItem oi : costTypeOption.getOptionItemList()) {
                cmbCostLevel.add(oi.getName());
            }
            cmbCostLevel.select(0);
        }
        //取费类型 end
    }

    public CommProjCreateComposite(Composite parent)
    {
        super(parent, SWT.NONE);
        initMateDB();
    }

    protected void createPrjName(Composite container)
    {
        Label lblName = new Label(container, SWT.NONE);
        lblName.setText("工程名称");

        txtName = new Text(container, SWT.BORDER);
        // Caps names at 120 characters; the tooltip lists the characters that file names cannot
        // contain.
        txtName.setTextLimit(120);
        txtName.setToolTipText("文件名不能包含以下任何字符\n\\/:*?\"<>|");
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 5, 1));
        buildTxtPrjNameEvent(txtName);

        Label lblNotify = new Label(container, SWT.NONE);
        lblNotify.setText("*  ");
        lblNotify.setForeground(ResourceManager.getColor(255, 0, 0));
    }

    protected void createPrjCode(Composite middle)
    {
        Label lblCode = new Label(middle, SWT.NONE);
        lblCode.setText("工程编号");

        txtCode = new Text(middle, SWT.BORDER);
        txtCode.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
    }

    protected void createPrjArea(Composite middle)
    {
        Label lblArea = new Label(middle, SWT.NONE);
        lblArea.setText("　地    区");

        cmbCity = new Combo(middle, SWT.READ_ONLY);
        cmbCity.setVisibleItemCount(10);
        cmbCity.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // The selection index matches an areaList position because cities are added in
                // areaList order further below.
                Option o = areaList.get(cmbCity.getSelectionIndex());

                if (o.getOptionItemList() != null) {
                    cmbCounty.removeAll();

                    for (OptionItem oi : o.getOptionItemList()) {
                        cmbCounty.add(oi.getName());
                    }

                    cmbCounty.select(0);
                    // Sends a synthetic selection so any listeners on the county combo react as if
                    // the first county had been picked.
                    cmbCounty.notifyListeners(SWT.Selection, new Event());
                }

                String curCity = cmbCity.getText();
                // Xiamen selects the Xiamen 17 template and every other city selects the Fujian 17
                // one; if that text is not an item, the current selection is kept.
                if ("厦门".equals(curCity)) {
                    selectByText(cmbCostQuota, "厦门(17费用定额)");
                }
                else {
                    selectByText(cmbCostQuota, "福建(17费用定额)");
                }
                // Firing the event runs locateMateDBByRule, so defMateDB follows the template that
                // was just chosen.
                cmbCostQuota.notifyListeners(SWT.Selection, new Event());
            }
        });
        GridDataFactory.fillDefaults().hint(90, SWT.DEFAULT).applyTo(cmbCity);

        cmbCounty = new Combo(middle, SWT.READ_ONLY);
        cmbCounty.setVisibleItemCount(10);

        cmbCounty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Only the first city with a non-null item list fills the county combo; start stays 0
        // while that list is empty. For cities A(null), B[x,y], C[z], the counties are x and y.
        // Neither combo gets a selection here.
        if (areaList != null) {
            int start = 0;
            for (Option o : areaList) {
                cmbCity.add(o.getName());
                if (o.getOptionItemList() != null && start == 0) {
                    for (OptionItem oi : o.getOptionItemList()) {
                        cmbCounty.add(oi.getName());
                        start++;
                    }
                }
            }
        }
    }

    private void buildTxtPrjNameEvent(Text text)
    {
        text.setMessage(tiptext);
        text.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e)
            {
                // Cancels the keystroke when FileUtil.legalityInput rejects the typed character,
                // so it never reaches the field.
                e.doit = FileUtil.legalityInput(Character.toString(e.character));
            }
        });
    }

    /**
     * Creates the service on first use and reuses it afterwards.
     */
    private ICostQuotaFileService getCostQuotaFileService() {
        if (costQuotaFileService == null) {
            costQuotaFileService = ServiceFactory.createService(ICostQuotaFileService.class);
        }
        return costQuotaFileService;
    }

    /**
     * Eight template entries are added: the 08, 13 and 16 templates map to the base Xiamen or
     * Fujian libraries, and the 17 templates map to the 17 variants. Repeated calls overwrite the
     * same keys.
     */
    public void initMateDB() {
        OptionList optionList = SystemOption.getOptionList("工程信息");
        autoLocateMap.put("厦门", "厦门(17费用定额)");
        mateDBRuleFileMap.put("厦门(清单08)", MateDest.MateDB.XMMATERIAL.getName());
        mateDBRuleFileMap.put("福建(清单08)", MateDest.MateDB.FJMATERIAL.getName());
        mateDBRuleFileMap.put("厦门(清单13)", MateDest.MateDB.XMMATERIAL.getName());
        mateDBRuleFileMap.put("福建(清单13)", MateDest.MateDB.FJMATERIAL.getName());
        mateDBRuleFileMap.put("厦门(16费用定额)", MateDest.MateDB.XMMATERIAL.getName());
        mateDBRuleFileMap.put("福建(16费用定额)", MateDest.MateDB.FJMATERIAL.getName());
        mateDBRuleFileMap.put("厦门(17费用定额)", MateDest.MateDB.XMMATERIAL17.getName());
        mateDBRuleFileMap.put("福建(17费用定额)", MateDest.MateDB.FJMATERIAL17.getName());
        if (optionList != null) {
            areaList = optionList.getOptionListByType("city");
            taxTypeList = optionList.getOptionListByType("taxType");
            //组织方式
            orgTypeOption = SystemOption.getOptionList("概况信息").getOptionByName("编制类型");
            //碎石
            screeType = SystemOption.getOptionList("概况信息").getOptionByName("碎砾石");
        }
        else {
            // In this branch areaList and taxTypeList stay null, so createPrjArea adds no cities
            // or counties.
            DialogAssistant.openInfomation("系统未找到相关配置文件，请重新安装软件解决这个问题。");
        }
    }

    /**
     * Call this after any change to the template combo; an empty combo or an unmapped template
     * sets defMateDB to null.
     */
    protected void locateMateDBByRule() {
        String text = cmbCostQuota.getText();
        defMateDB = mateDBRuleFileMap.get(text);
    }

    /**
     * If the default area is Xiamen, the Xiamen 17 template is chosen; any other area, including
     * null, gives "福建(17费用定额)". SWT's select does not send a selection event, so
     * locateMateDBByRule is called directly.
     */
    protected void autoLocateCostQuota() {
        IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        String dbName = autoLocateMap.get(service.getDefaultArea());
        if (dbName == null) {
            dbName = "福建(17费用定额)";
        }
        selectByText(cmbCostQuota, dbName);
        locateMateDBByRule();
    }

    /**
     * Looks for the first item equal to text; a null or missing text leaves the current selection
     * unchanged.
     */
    private void selectByText(Combo combo, String text) {
        if (text == null)
            return;
        int index = -1;
        String[] items = combo.getItems();
        for (int pos = 0; pos < items.length; ++pos) {
            if (text.equals(items[pos])) {
                index = pos;
                break;
            }
        }
        if (index >= 0)
            combo.select(index);
    }

    /**
     * Returns an empty string when the combo has no selection.
     */
    public String getCmbCostQuotaText() {
        return this.cmbCostQuota.getText();
    }
}
