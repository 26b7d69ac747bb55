package com.drametia.mole.commonservice;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.support.tools.FileUtil;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CommonServicePlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.drametia.mole.commonservice"; //$NON-NLS-1$

	// The shared instance
	private static CommonServicePlugin plugin;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The shared instance is set before the file is opened, so getDefault() already returns
		// this plug-in while openDB4OFile runs.
		super.start(context);
		plugin = this;
                
                 openDB4OFile();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
          // The shared instance is cleared first, so getDefault() returns null from the start of
          // shutdown onward.
          plugin = null;
          super.stop(context);
          closeDB4OFile();
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static CommonServicePlugin getDefault() {
		return plugin;
	}
        
        private void openDB4OFile(){
           // The path is the "SystemData" folder under the workbench area path plus one more
           // segment, and it is handed to FallEffectService to open.
           String filePath = FileUtil.build(SystemPathInfo.getAreaWorkBenchPath(), new String[]{"SystemData", "\u964d\u6548"}).getPath();
           FallEffectService.openFallEffectFile(filePath);
        }
        
        private void closeDB4OFile(){
        }

}
