/*
 * Shows a subclass-supplied background picture scaled to the composite, with a toolbar of
 * subclass-supplied items. Each resize rescales the picture, drops the toolbar a third of the way
 * down and pads blank separator items with spaces so the function items spread across the width.
 */
package com.drametia.mole.molemanager.view;

import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * <p>Description 欢迎界面基类，显示背景图片和功能菜单</p>
 */
public abstract class AbstractWelcomeComposite extends Composite {
    private ToolBar toolBar;

    /**
     * The scaled copy currently set as background, which is owned here and disposed when replaced
     * or when the composite is disposed.
     */
    private Image scaledBackgroundImage;

    public AbstractWelcomeComposite(Composite parent, int style) {
        super(parent, style);

        // Rebuilds the background and layout on every size change, then re-lays out so the new top
        // margin takes effect.
        this.addListener(SWT.Resize, e -> {
            AbstractWelcomeComposite welcomeComposite = (AbstractWelcomeComposite) e.widget;
            Rectangle clientArea = welcomeComposite.getClientArea();
            this.setWelcomeComposite(welcomeComposite, clientArea);
            welcomeComposite.layout();
        });
        this.addListener(SWT.Dispose, e -> {
            if (scaledBackgroundImage != null && !scaledBackgroundImage.isDisposed()) {
                scaledBackgroundImage.dispose();
            }
        });
        // Runs the abstract createToolItem from inside this constructor, before any subclass
        // constructor body.
        createToolBar(this);
    }

    /**
     * <p>Description:创建ToolBar</p><br>
     *
     * @param parent
     */
    private void createToolBar(Composite parent) {
        toolBar = WidgetFactory.createToolBar(parent, false, SWT.FLAT);
        toolBar.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
        GridData layoutData = new GridData(SWT.CENTER, SWT.TOP, true, true);
        toolBar.setLayoutData(layoutData);
        /**
         * 创建ToolItem <br>
         */
        createToolItem(toolBar);
    }

    /**
     * <p>Description:创建的蘑菇的菜单 </p>
     *
     * @param toolBar
     */
    protected abstract void createToolItem(ToolBar toolBar);

    /**
     * <p>Description:获取背景图片</p>
     *
     * @return
     */
    protected abstract Image getWelcomeBackgroundImage();

    private void setWelcomeComposite(AbstractWelcomeComposite welcomeComposite, Rectangle clientArea) {
        Image image = getWelcomeBackgroundImage();
        ImageData imageData = image.getImageData();
        // With a zero width or height the unscaled picture is used.
        if (clientArea.width != 0 && clientArea.height != 0) {
            imageData = imageData.scaledTo(clientArea.width, clientArea.height);
        }
        image = new Image(this.getShell().getDisplay(), imageData);
        welcomeComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        welcomeComposite.setBackgroundImage(image);
        // The old copy is freed only after the new one is set, so the composite never holds a
        // disposed image.
        if (scaledBackgroundImage != null && !scaledBackgroundImage.isDisposed()) {
            scaledBackgroundImage.dispose();
        }
        scaledBackgroundImage = image;
        GridLayout glThis = new GridLayout();
        glThis.marginWidth = 0;
        glThis.marginHeight = 0;
        // The top margin is one third of the height, e.g. 900 px gives 300.
        glThis.marginTop = Math.round(clientArea.height * 0.33333334F);
        this.setText2SeparateToolItem(clientArea);
        welcomeComposite.setLayout(glThis);
    }

    /**
     * <p>Description:用空格填充分隔项，使功能项均匀分布</p>
     *
     * @param clientArea
     */
    private void setText2SeparateToolItem(Rectangle clientArea) {
        if (toolBar == null)
            return;
        // Counts function items, assuming they alternate with separators: 5 items give (5+1)/2 =
        // 3.
        int itemCount = (toolBar.getItemCount() + 1) / 2;
        int width = clientArea.width - itemCount * 70;
        int marginWidth = clientArea.width * 300 / 1400;
        /** 1400是整体宽度 */
        /** 300 是左右空格的宽度和 */

        int separatecount = Math.round((width - marginWidth) / (itemCount * 9));
        /** 9 是空格的宽度 */
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < separatecount; i++) {
            sb.append(" ");
        }
        for (ToolItem ti : toolBar.getItems()) {
            // Only blank items are separators, and the padding stays blank after trim, so the same
            // items are refilled on each resize.
            if (ti.getText().trim().equals("")) {
                ti.setText(sb.toString());
            }
        }
    }
}
