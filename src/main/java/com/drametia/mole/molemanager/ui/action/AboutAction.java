package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.workbench.WorkbenchIntenalUtil;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 关于action
 * 
 *
 */
public class AboutAction implements IWorkbenchWindowActionDelegate
{
    public void dispose()
    {
    	
    }

    public void run(IAction action)
    {
        // SWT.NO_TRIM gives a shell without title bar or border, parented to the display's
        // currently active shell, so the image is the whole visible window.
        final Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.NO_TRIM);
        final Image image = WorkbenchIntenalUtil.getBackgroudImage(this.getClass(), "about");
        // NO_BACKGROUND stops SWT from clearing the canvas before painting; the image is drawn at
        // 0,0 over the full area, so clearing first would only cause flicker.
        Canvas background = new Canvas(shell, SWT.NO_BACKGROUND);
        ImageData id = image.getImageData();
        // Shell and canvas both take the image's pixel size, which is why the fixed text
        // coordinates below line up with the image.
        shell.setSize(id.width, id.height);
        background.setSize(id.width, id.height);
        background.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                GC gc = e.gc;
                gc.drawImage(image, 0, 0);
                gc.setFont(ResourceManager.getFont("微软雅黑", 14, SWT.NORMAL));
                gc.setForeground(ResourceManager.getColor(51, 51, 51));
                if (ApplicationInfo.ApplicationSubName != null)
                {
                    gc.drawText(ApplicationInfo.ApplicationSubName, 310, 50, true);
                }
                // When no application version is available, it falls back to the default version
                // of a fixed plugin id, so the version text always has a source.
                VersionInfo instance = ApplicationInfo.fetchAppVersoin();
                if (instance == null)
                {
                    String pluginId = "com.drametia.mole.molemangerv3";
                    instance = ApplicationInfo.getDefaultVersion(pluginId);
                }
                String verInfo = instance.getFullInfo();
                gc.setFont(ResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
                // The final true argument draws text with a transparent background so the image
                // shows through behind each string.
                gc.drawText(verInfo, 125, 80, true);
                gc.drawText("官网：http://www.company.example\n\n邮箱：service@company.example\n\n电话：0000-0000000\n\n传真：0000-0000001", 125, 150, true);
                gc.setFont(ResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
                gc.drawText(GlobalParams.COPYRIGHT_YEAR, 308, 363, true);
            }
        });
        // Closing on focus loss makes the popup vanish when the user clicks another window.
        background.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                super.focusLost(e);
                shell.close();
            }
        });
        background.addMouseListener(new MouseAdapter()
        {
            public void mouseDown(MouseEvent e)
            {
                shell.close();
            }
        });
        // Centering uses the image size, matching the size already given to the shell.
        shell.setLocation(DialogUtil.getCenterInitialLocation(new Point(id.width, id.height)));
        shell.open();
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    public void init(IWorkbenchWindow window)
    {
    }
}
