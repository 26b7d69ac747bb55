/*
 * Shows a dialog where the user enters a server address and port, can test a connection to that
 * server, and saves both values to SericeIp.properties in the Expand folder under the user data
 * path. createDialogArea first builds the widgets and then fills them from the saved file. The
 * test button joins the two fields into "address:port" and asks an IExpandService created by
 * ServiceFactory to test the connection. Pressing OK checks that both fields are non-empty, writes
 * the file and then closes the dialog.
 */
package com.drametia.mole.expand.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * 大单元对照造价服务器设置
 *
 */
public class ExpandServiceConfigDialog extends CommonDialog
{
    /**
     * Created in createConfigPart and then read by loading, testing, validation and saving, so
     * these stay null until createDialogArea has run.
     */
    private HText txtServiceAddr;
    
    private HText txtPort;
    /**
     * 构造
     * @param parentShell
     */
    public ExpandServiceConfigDialog(Shell parentShell)
    {
        super(parentShell);
    }
    
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));
        
        // Widgets must exist before initServiceInfor, because it writes the loaded values straight
        // into the two text fields.
        createConfigPart(container);
        
        initServiceInfor();
        
        return container;
    }
    
    /**
     * @功能: 初始化取数服务器信息
     */
    private void initServiceInfor()
    {
        Properties parameters = new Properties();
        // No separator is added before "Expand", so the folder sits directly on whatever string
        // getUserDataFilePath returns; okPressed builds the same path, so both must change
        // together.
        String path = SystemPathInfo.getUserDataFilePath() + "Expand" + "/SericeIp.properties";
        File file = new File(path);
        if (!file.exists())
        {
            // With no saved file, both fields start blank and no message is shown.
            return;
        }
        try
        {
            parameters.load(new FileInputStream(file));
            String ip = parameters.getProperty("IP");
            String port = parameters.getProperty("PORT");
            // The values come from the IP and PORT keys, the same keys okPressed writes.
            txtServiceAddr.setText(ip);
            txtPort.setText(port);
        }
        catch (FileNotFoundException e)
        {
            // Read errors are only printed, and the dialog still opens with whatever fields were
            // filled.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * @功能: 创建配置信息区域
     */
    private void createConfigPart(Composite parent)
    {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_BOTH));
        group.setText("服务器设置");
        
        //ip和port 设置区
        Composite container = new Composite(group, SWT.NONE);
        // Three columns per row: caption, input field, and a red asterisk marking the field as
        // required.
        container.setLayout(new GridLayout(3, false));
        GridData gridData;
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        container.setLayoutData(gridData);
        //ip设置区域
        HLabel lbl = new HLabel(container, SWT.NONE);
        lbl.setText("地址");
        txtServiceAddr = new HText(container, SWT.BORDER);
        txtServiceAddr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lbl = new HLabel(container, SWT.NONE);
        lbl.setText("*");
        lbl.setForeground(ColorUtils.COLOR_RED);
        
        //port设置区
        lbl = new HLabel(container, SWT.NONE);
        lbl.setText("端口");
        txtPort = new HText(container, SWT.BORDER);
        txtPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lbl = new HLabel(container, SWT.NONE);
        lbl.setText("*");
        lbl.setForeground(ColorUtils.COLOR_RED);
        
        //测试连接按钮区
        lbl = new HLabel(container, SWT.NONE);
        lbl.setText("例如");
        // The nested composite takes the input column of the last row, holding the sample address
        // and the test button side by side; that row's third column stays empty.
        container = new Composite(container, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 2;
        container.setLayout(layout);
        lbl = new HLabel(container, SWT.NONE);
        lbl.setText("192.168.101.23:9090");
        lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        WidgetFactory.createButton(container, "测试连接", new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e)
            {
                doTestConnection();
            }
        });
        
    }
    
    /**
    * @功能: 执行测试连接功能
    */
    protected void doTestConnection()
    {
        IExpandService expandService = ServiceFactory.createService(IExpandService.class);
        String url = txtServiceAddr.getText().trim() + ":" + txtPort.getText().trim();
        expandService.setServiceHostURL(url);
        // The outcome is only reported in a message box; nothing is saved by testing.
        boolean flag = expandService.testConnection();
        if (flag)
        {
            openInformation("连接成功！");
            return;
        }
        openInformation("连接失败！");
    }
    
    /**
     * @功能: 保存设置
     */
    protected void okPressed()
    {
        // On a failed check the dialog stays open so the user can correct the input.
        if (!validate())
        {
            return;
        }
        
        // 大单元存储目录必须存在才能操作
        String path = SystemPathInfo.getUserDataFilePath() + "Expand";
        if (StringUtil.isStringEmptyOrNull(path))
        {
            return;
        }
        
        File file = new File(path);
        if (!file.exists())
        {
            file.mkdirs();
        }
        path = path + "/" + "SericeIp.properties";
        file = new File(path);
        try
        {
            Properties prop = new Properties();
            if (!file.exists())
            {
                FileUtil.createDir(path);
                // A new file starts with TimeOut set to "100".
                prop.setProperty("TimeOut", "100");
            }
            else
            {
                // TimeOut
                prop.load(new FileInputStream(file));
                String time = prop.getProperty("TimeOut");
                if (StringUtil.isStringEmptyOrNull(time))
                {
                    time = "100";
                }
                // The properties are rebuilt from scratch, so only TimeOut survives from the old
                // file and any other keys in it are dropped on save.
                prop = new Properties();
                prop.setProperty("TimeOut", time);
            }
            // ip
            prop.setProperty("IP", txtServiceAddr.getText().trim());
            // PORT
            prop.setProperty("PORT", txtPort.getText().trim());
            // Overwrites the whole file with TimeOut, IP and PORT.
            prop.store(new FileOutputStream(file), "Expand Service Config");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Runs even after a caught write error, so the dialog closes whether or not saving worked.
        super.okPressed();
    }
    
    /**
    * @功能: 检验
    * @return
    */
    private boolean validate()
    {
        // Input is trimmed first, so an address or port of only spaces counts as empty.
        String ip = txtServiceAddr.getText().trim();
        String port = txtPort.getText().trim();
        
        if (StringUtil.isStringEmptyOrNull(ip))
        {
            openInformation("请输入服务器地址！");
            return false;
        }
        
        if (StringUtil.isStringEmptyOrNull(port))
        {
            openInformation("请输入端口号！");
            return false;
        }
        return true;
    }
    
    protected org.eclipse.swt.graphics.Point getInitialSize()
    {
        // Fixed starting size in pixels: 350 wide, 220 high.
        org.eclipse.swt.graphics.Point point = new org.eclipse.swt.graphics.Point(350, 220);
        return point;
    }
    
    protected void configureShell(Shell newShell)
    {
        newShell.setText("华衡造价业务系统服务器设置");
        super.configureShell(newShell);
    }
}
