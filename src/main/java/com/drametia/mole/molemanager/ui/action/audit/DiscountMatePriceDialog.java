/*
 * Dialog that applies a material discount (down-float) rate template to a project. It offers a
 * template combo with a link to the template dialog, an adjustment base, and two options. The link
 * opens MatePriceFixMessageDialog and reloads the combo when a different template comes back. On
 * OK, okPressed parses the base, switches the project's price fix file, optionally drops supplied
 * materials, discounts the rest and recalculates before closing.
 */
package com.drametia.mole.molemanager.ui.action.audit;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>类名：DiscountMatePriceDialog</p>
 * <p>详述：材料下浮</p>
 */
public class DiscountMatePriceDialog extends CommonDialog
{
    private Project project;

    private String curPriceFixName;

    private Combo cmbStandard;

    private Link link;

    private Button btnChangeBCP;

    private Button btnApplyJG;

    private Text txtBase;

    /**
     * True when the dialog starts on the user-edit file. It is cleared once another template is
     * picked and never set back, and is passed on to MatePriceFixMessageDialog.
     */
    private boolean init;

    public DiscountMatePriceDialog(Shell parentShell, Project project)
    {
        // Starts from the project's own price fix file name.
        this(parentShell, project, project.getMatePriceFixFileName());
    }

    public DiscountMatePriceDialog(Shell parentShell, Project project, String curPriceFixName)
    {
        super(parentShell);
        this.project = project;
        this.curPriceFixName = curPriceFixName;
        this.init = PriceFixFileHelper.USER_EDIT_FILE.equals(curPriceFixName);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        // Three columns: label, input, then the link or a filler.
        GridLayout layout = new GridLayout(3, false);
        layout.marginTop = 10;
        container.setLayout(layout);

        Label lblName = new HLabel(container, SWT.NONE);
        lblName.setText("选择材料下浮率模板");

        cmbStandard = new Combo(container, SWT.READ_ONLY);
        setComboInput();
        cmbStandard.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmbStandard.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (!PriceFixFileHelper.USER_EDIT_FILE.equals(cmbStandard.getText())) {
                    init = false;
                }
            }
        });

        link = new HLink(container, SWT.NONE);
        link.setText("<a>查看</a>");

        Label lblBase = new HLabel(container, SWT.NONE);
        lblBase.setText("材料审前价调整基数");

        txtBase = new HText(container, SWT.BORDER);
        txtBase.setText("0.8");
        txtBase.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // An empty filler keeps the three-column grid aligned.
        new Label(container, SWT.NONE);

        Label lblInfo = new HLabel(container, SWT.NONE);
        lblInfo.setText("如：0.8代表调整材料价格为下浮率的八折");
        lblInfo.setForeground(ResourceManager.getColor(255, 0, 0));
        // Spans all three columns.
        lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

        btnChangeBCP = new HButton(container, SWT.CHECK);
        btnChangeBCP.setText("半成品改为商品砼");

        btnApplyJG = new HButton(container, SWT.CHECK);
        btnApplyJG.setText("甲供材料不做下浮");
        // Checked by default, so supplied materials are excluded from the discount unless the user
        // unticks it.
        btnApplyJG.setSelection(true);

        new Label(container, SWT.NONE);
        addListener();

        return container;
    }

    /**
     *    设置选择框内容
     */
    private void setComboInput()
    {
        List<String> nameList = PriceFixFileHelper.readPriceFixNameList(project, true);
        cmbStandard.setItems(nameList.toArray(new String[] {}));
        // A null or empty name leaves the combo text empty.
        cmbStandard.setText(StringUtil.isEmpty(curPriceFixName) ? "" : curPriceFixName);
    }

    private void addListener()
    {
        EventUtil.addDigitKeyListener(txtBase);

        link.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                MatePriceFixMessageDialog matePriceFixMessageDialog =
                    new MatePriceFixMessageDialog(
                        getShell(),
                        cmbStandard.getText(),
                        project,
                        init);
                matePriceFixMessageDialog.open();
                String priceFixName = matePriceFixMessageDialog.getPriceFixName();
                // Nothing changes when the returned name equals the current one. Otherwise the
                // list is re-read so a template created in that dialog becomes selectable, and the
                // new name is selected.
                if (StringUtil.sameStr(priceFixName, cmbStandard.getText())) {
                    return;
                }

                curPriceFixName = priceFixName;
                setComboInput();
            }
        });
    }

    @Override
    protected void okPressed()
    {
        // Defaults to 1 when the text is not a number; "abc" or "" give 1, and "0.8" gives 0.8.
        double adjustBase = 1;
        String value = txtBase.getText();
        if (NumberUtil.isDouble(value)) {
            adjustBase = Double.valueOf(value);
        }
        String priceFixName = StringUtil.getStringWetherNull(cmbStandard.getText());
        // The discount is applied before super.okPressed closes the dialog, so widget values are
        // read while they still exist.
        discountMatePrice(priceFixName, adjustBase, btnChangeBCP.getSelection());
        super.okPressed();
    }

    /**
     * 方法名：discountMatePrice<br>
     * 功能：下浮材料价格<br>
     * 参数：@param adjustBase<br>
     * 返回类型：void<br>
     */
    private void discountMatePrice(String priceFixName, double adjustBase, boolean changeBCPType)
    {
        if (project == null || StringUtil.isStringEmptyOrNull(priceFixName)) {
            return;
        }
        // The old type is captured before the file is switched. Without a price fix file, it falls
        // back to is17CostQuota.
        boolean oldFileNewType = project.getPriceFixFile() == null ? project.is17CostQuota() : project.getPriceFixFile().isNewMateType();

        List<MatePriceFix> matePriceFixs = PriceFixFileHelper.readMatePriceFixList(project.getCostQuotaName(), priceFixName);
        project.changeMatePriceFixFile(priceFixName, matePriceFixs);
        // 下浮率文件新老类型是否发生切换
        boolean newFileNewType = project.getPriceFixFile() == null ? project.is17CostQuota() : project.getPriceFixFile().isNewMateType();
        // XOR is true only when the type flips; old true and new false give true.
        boolean needChange = oldFileNewType ^ newFileNewType;

        // Only Material children are kept, so other child types are never discounted.
        List<Material> allMaterials = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);

        if (btnApplyJG.getSelection()) {
            //过滤掉甲供材
            filterJGMates(allMaterials, needChange);
        }
        //下浮材料
        project.discountMatePrice(allMaterials, changeBCPType, adjustBase);
        // Recalculates after the discount so totals reflect the new prices.
        project.calc();
    }

    private void filterJGMates(List<Material> materials, boolean needClearType)
    {
        if (CollectionUtil.isEmpty(materials)) {
            return;
        }
        // Removal goes through the iterator, so the list is not modified behind the loop.
        Iterator<Material> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Material material = iterator.next();
            if (material.isJg()) {
                // Excluded materials keep their old rate unless the file type flipped, in which
                // case the type and rate are reset.
                if (needClearType) {
                    material.setPriceFixType(null);
                    material.setFixRate(0);
                }
                iterator.remove();
            }
        }
    }

    @Override
    protected org.eclipse.swt.graphics.Point getInitialSize()
    {
        return new org.eclipse.swt.graphics.Point(350, 200);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("材料下浮率设置");
    }

}
