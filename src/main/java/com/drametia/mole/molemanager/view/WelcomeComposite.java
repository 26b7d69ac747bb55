/*
 * Fills the welcome toolbar with three function items, separated by two disabled blank items that
 * the base class widens with spaces, and supplies the background picture. Selecting a function
 * item passes its key and the current shell to LauncherUtil.showLauncherFunc.
 */
package com.drametia.mole.molemanager.view;

import com.drametia.atom.shell.project.monfile.composite.LauncherUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.molemanager.frame.MoleManagerStandalongPlugin;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 
 * <p>Title com.drametia.mole.molemanager.view.WelcomeComposite</p>
 * <p>Description 欢迎界面，显示系统功能</p>
 */
public class WelcomeComposite extends AbstractWelcomeComposite {

	public WelcomeComposite(Composite parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * 
	 * <p>Description:</p>
	 * @param toolBar
	 */
	@Override
	protected void createToolItem(ToolBar toolBar) {

		// Order matters, because the base class counts items as functions alternating with
		// separators.
		createFunToolItem(toolBar, "workspace", "工程台帐", "icons/工程台账.png");
		createSeparateToolItem(toolBar);
		createFunToolItem(toolBar, "recyclebin", "回收站", "icons/回收站.png");
		createSeparateToolItem(toolBar);
		createFunToolItem(toolBar, "setting", "个性设置", "icons/个性设置.png");

	}

	/**
	 * 
	 * <p>Description:获取背景图片</p>
	 * @return
	 */
	@Override
	protected Image getWelcomeBackgroundImage() {
		return ResourceManager.getImage(MoleManagerStandalongPlugin.class, "icons/background.jpg");
	}

	/**
	 * 创建分隔符号 <br> 
	 * <p>Description:</p> 
	 * @param toolBar
	 */
	public static ToolItem createSeparateToolItem(ToolBar toolBar) {
		// No text is set, so the base class recognises this item as a separator; disabling it
		// keeps it from being selected.
		ToolItem itemDown = new ToolItem(toolBar, SWT.NONE);
		itemDown.setEnabled(false);
		return itemDown;
	}

	/**
	 * 创建ToolItem <br>
	 * <p>Description:</p>
	 * @param tb
	 * @param funcName
	 * @param text
	 * @param iconPath
	 */
	private void createFunToolItem(ToolBar tb, String funcName, String text, String iconPath) {

		WidgetFactory.createToolItem(
				tb, 
				text,
				ResourceManager.getImage(WelcomeView.class, iconPath),
	            new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The shell is looked up at click time, while funcName is captured from
						// the call that built this item.
						LauncherUtil.showLauncherFunc(getShell(),funcName);
					}
	            });
	}

 
}
