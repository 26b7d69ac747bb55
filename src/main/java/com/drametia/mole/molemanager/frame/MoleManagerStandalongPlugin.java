package com.drametia.mole.molemanager.frame;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.util.persistent.ProjectExtendItemsPersist;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.mole.commonservice.CommonServicePlugin;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.project.common.persist.ProjectExtendPersist;
import com.drametia.mole.reportctrl.frame.ReportCtrlPlugin;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MoleManagerStandalongPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.drametia.mole.molemangerv3"; //$NON-NLS-1$

	// The shared instance
	private static MoleManagerStandalongPlugin plugin;

	// The activators of the parts joined into this bundle
	private Plugin[] partPlugins = new Plugin[] { new CommonServicePlugin(), new BidbasicPlugin(), new ReportCtrlPlugin() };
	
	/**
	 * The constructor
	 */
	public MoleManagerStandalongPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The base class starts before the instance is published through getDefault.
		super.start(context);
		plugin = this;
		
		//注册持久化处理类加载器
		PersistentUtil.registerClassLoader(ReportCtrlPlugin.class.getClassLoader());
		PersistentUtil.registerClassLoader(AtomShellPlugin.class.getClassLoader());
		ProjectExtendPersist.addPersist(ProjectExtendItemsPersist.class);
		
		//注册项目打开格式
		FileExtension.FILETER_NAMES.add(FileExtension.getFileFilterName());
		FileExtension.FILETER_NAMES.add("招标清单 (*.ZB)");
		FileExtension.FILETER_NAMES.add("XML招标清单(.xml)");
		FileExtension.FILETER_NAMES.add("海迈算量工程文件(.sl)");
		FileExtension.FILETER_NAMES.add("海迈爽算交换文件 (*.ss)");
		FileExtension.FILETER_NAMES.add("清华斯维尔算量工程(*.jgk)");
		
		// FILETER_EXTS must stay index-aligned with FILETER_NAMES: the i-th name describes the
		// i-th pattern. Both lists are appended to on every start call.
		FileExtension.FILETER_EXTS.add(FileExtension.getFileFilter());
		FileExtension.FILETER_EXTS.add("*.ZB");
		FileExtension.FILETER_EXTS.add("*.xml");
		FileExtension.FILETER_EXTS.add("*.sl");
		FileExtension.FILETER_EXTS.add("*.ss");
		FileExtension.FILETER_EXTS.add("*.jgk");

		for (Plugin partPlugin : partPlugins) {
			partPlugin.start(context);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null during shutdown.
		plugin = null;
		for (Plugin partPlugin : partPlugins) {
			partPlugin.stop(context);
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MoleManagerStandalongPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// path is resolved relative to this bundle, identified by PLUGIN_ID.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
