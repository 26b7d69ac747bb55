/*
 * Checks two services that read workbench system data. Starting the plugin over a copy of the
 * shipped fall-effect data makes the fall-effect lookups answer. The material code map service
 * reads old-to-new codes from a db4o file that the test writes itself. Each test passes its
 * temporary workbench through a system property, and the after-each hook clears that property and
 * closes every map store.
 */
package com.drametia.mole.commonservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.drametia.mole.commonservice.falleffect.FallEffectProc;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.matecode.MaterialCodeMap;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.support.platform.PlatFormUtil;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class CommonServiceJobsTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearWorkbench() {
		// Closes all stores before the property is cleared, so no db4o file opened by one test
		// stays open into the next.
		MaterialCodeMapService.closeAll();
		System.clearProperty(PlatFormUtil.WORKBENCH_PROPERTY);
	}

	/**
	 * Dynamic proxies give the smallest context that start needs. The context answers getBundle
	 * with the bundle proxy, and the bundle answers getSymbolicName with the plugin id. Every
	 * other method returns null.
	 */
	private static BundleContext context() {
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getSymbolicName") ? CommonServicePlugin.PLUGIN_ID : null;
					}
				});
		return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getBundle") ? bundle : null;
					}
				});
	}

	@Test
	void thePluginStartLoadsTheShippedFallEffectDataForTheEqdImport() throws Exception {
		File workbench = dir.toFile();
		// The source path is relative, so the test must run with the project directory as its
		// working directory.
		FileUtils.copyDirectory(new File("workbench/SystemData/降效"), new File(workbench, "SystemData/降效"));
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		CommonServicePlugin plugin = new CommonServicePlugin();

		// start loads the fall-effect data from the workbench set above, which is why the copy and
		// the property come first.
		plugin.start(context());

		assertSame(plugin, CommonServicePlugin.getDefault());
		assertEquals("TJ02", FallEffectService.getFallEffect("TJ02").getSpec());
		FallEffectProc proc = new FallEffectProc();
		// Keys combine a spec and a code with a bar, as in TJ02|0010.
		assertEquals("建筑物檐高", proc.getConditionName("TJ02|0010"));
		assertEquals("无", proc.getOptionName("TJ02|0000"));
	}

	@Test
	void oldMaterialCodesAreLookedUpInTheCodeMapStore() {
		File workbench = dir.toFile();
		new File(workbench, "SystemData").mkdirs();
		System.setProperty(PlatFormUtil.WORKBENCH_PROPERTY, workbench.getPath());
		// The map is stored with db4o directly, then committed and closed before the service opens
		// the same file.
		ObjectContainer db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(),
				new File(workbench, "SystemData/FJXMLCodeMap.db").getPath());
		MaterialCodeMap map = new MaterialCodeMap();
		map.setOldCode("01010101");
		map.setNewCode("0101010101");
		db.store(map);
		db.commit();
		db.close();

		// Three cases: an old code that is found, an unknown code, and an unknown store file; the
		// last two give null.
		assertEquals("0101010101", MaterialCodeMapService.queryMapCode("01010101", "FJXMLCodeMap.db"));
		assertNull(MaterialCodeMapService.queryMapCode("09999999", "FJXMLCodeMap.db"));
		assertNull(MaterialCodeMapService.queryMapCode("01010101", "missing.db"));
	}
}
