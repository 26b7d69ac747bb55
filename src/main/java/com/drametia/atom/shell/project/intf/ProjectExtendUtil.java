/*
 * Keeps one static list of extensions, built lazily. The first getExtendIntfs call instantiates
 * the class attribute of each contribution and keeps those that implement IProjectExtendIntf.
 * register appends further instances. iniActionSet and switchManager loop over a copy, so an
 * extension may register another during the loop without a concurrent modification error.
 */
package com.drametia.atom.shell.project.intf;

import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The project shell's extension modules: those registered in code and those contributed to the
 * extension point {@link #EXTENSION_POINT_ID} (attribute "class").
 */
public class ProjectExtendUtil {

	public static final String EXTENSION_POINT_ID = "com.drametia.atom.shell.projectExtend";

	private static List<IProjectExtendIntf> extendIntfs;

	public static synchronized void register(IProjectExtendIntf extendIntf) {
		List<IProjectExtendIntf> intfs = getExtendIntfs();
		// contains uses equals, so registering the same instance twice adds it once.
		if (!intfs.contains(extendIntf)) {
			intfs.add(extendIntf);
		}
	}

	/**
	 * A contribution whose class fails to load is printed and skipped; an object of another type
	 * is dropped. Without a platform registry the list starts empty.
	 */
	public static synchronized List<IProjectExtendIntf> getExtendIntfs() {
		if (extendIntfs == null) {
			extendIntfs = new ArrayList<IProjectExtendIntf>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
					try {
						Object object = element.createExecutableExtension("class");
						if (object instanceof IProjectExtendIntf) {
							extendIntfs.add((IProjectExtendIntf) object);
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return extendIntfs;
	}

	public static void iniActionSet() {
		// Base UI extension actions are set up before each project extension sets up its own
		// action set.
		BaseUIFuncExtendUtil.iniExtendActionModel();
		for (IProjectExtendIntf extendIntf : new ArrayList<IProjectExtendIntf>(getExtendIntfs())) {
			extendIntf.iniAuditActionSet();
		}
	}

	public static void switchManager(IEventHandler handler, ToolBar toolBar) {
		for (IProjectExtendIntf extendIntf : new ArrayList<IProjectExtendIntf>(getExtendIntfs())) {
			extendIntf.switchManager(handler, toolBar);
		}
	}
}
