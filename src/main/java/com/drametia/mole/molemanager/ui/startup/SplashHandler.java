/*
 * Sets up the splash screen: it builds the application sub name, places the progress bar from the
 * product's startup progress rectangle, and paints the version string horizontally centred near
 * the bottom of the image. The paint listener reads version data on every repaint, falling back to
 * a default version for a fixed plugin id when none is fetched.
 */
package com.drametia.mole.molemanager.ui.startup;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.branding.IProductConstants;
import org.eclipse.ui.splash.BasicSplashHandler;

public class SplashHandler extends BasicSplashHandler {
	
	public void readVersionInfo() {
		ApplicationInfo.buildApplicationSubName();
	}

	@Override
	public void init(final Shell splash) {
		super.init(splash);
		// Runs before the paint listener is added, so ApplicationSubName is already built when the
		// version is first drawn.
		readVersionInfo();
		String progressRectString = null;
		IProduct product = Platform.getProduct();
		if (product != null) {
			progressRectString = product.getProperty(IProductConstants.STARTUP_PROGRESS_RECT);
		}
		// Without a product or without the property, the bar uses x 10, y 10, width 660, height
		// 15.
		Rectangle progressRect = StringConverter.asRectangle(progressRectString, new Rectangle(10, 10, 660, 15));
		setProgressRect(progressRect);
		setForeground(new RGB(0, 0, 0));
		getContent().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setForeground(getForeground());
				VersionInfo info = ApplicationInfo.fetchAppVersoin();
				// When no version is fetched, the default version for this plugin id is used
				// instead.
				if (info == null) {
					String pluginId = "com.drametia.mole.molemangerv3";
					info = ApplicationInfo.getDefaultVersion(pluginId);
				}
				String version = info.getSimpleVersion();
				e.gc.setFont(ResourceManager.getFont("微软雅黑", 14, SWT.NONE));
				if (version != null) {
					// A version such as "3.1" is shown as "v3.1"; a value already starting with
					// "v" stays as it is.
					if (!version.startsWith("v")) {
						version = new StringBuilder("v").append(version).toString();
					}
					if (ApplicationInfo.ApplicationSubName != null) {
						// The sub name is put in front, so "v3.1" becomes the sub name followed by
						// "v3.1".
						version = new StringBuilder(ApplicationInfo.ApplicationSubName).append(version).toString();
					}
					Point textExtent = e.gc.textExtent(version);
					// Centres within a fixed width of 660 at y 300; text 100 pixels wide starts at
					// x = (660 - 100) / 2 = 280.
					e.gc.drawText(version, (660 - textExtent.x) / 2, 300, true);
				}
			}
		});
	}

}
