/*
 * For each line, the key is loaded as the interface and the value is built through its no-argument
 * constructor, both through this class's loader. The pair is then registered at priority 0, so an
 * earlier registration with a higher priority is kept. A line that fails to load, link or
 * construct is logged and skipped, so one bad entry does not stop the rest.
 */
package com.drametia.atom.comm.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.log.HyLogUtil;

import java.io.File;
import java.util.Properties;

/** Registers the services named in SystemData/Services.properties of the install directory ("service interface=implementation class" lines) with the ServiceFactory. */
public class ServiceUtils {

	public static final String SERVICES_FILE = "Services.properties";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void registerServices() {
		Properties properties = PropertyUtil
				.getLocalProperty(new File(SystemPathInfo.getSystemDataFilePath(), SERVICES_FILE).getPath());
		if (properties == null) {
			return;
		}
		ClassLoader loader = ServiceUtils.class.getClassLoader();
		for (String name : properties.stringPropertyNames()) {
			String implName = properties.getProperty(name).trim();
			try {
				Class serviceClass = loader.loadClass(name.trim());
				Object service = loader.loadClass(implName).getDeclaredConstructor().newInstance();
				ServiceFactory.registerService(serviceClass, service);
			} catch (ReflectiveOperationException e) {
				HyLogUtil.logError("service " + name + " not registered: " + e);
			} catch (LinkageError e) {
				HyLogUtil.logError("service " + name + " not registered: " + e);
			}
		}
	}
}
