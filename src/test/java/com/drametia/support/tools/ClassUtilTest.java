/*
 * Checks the package scan in ClassUtil, first on the test class path with and without subpackages,
 * then inside an OSGi bundle whose class loader is not the application's. It also calls a method
 * and sets and reads a field by name on Tuple and Tuples.
 */
package com.drametia.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ClassUtilTest {

	@Test
	void thePackagesClassesAreFoundOnTheClassPath() {
		// Tuple and Tuples sit directly in the scanned package, so they are found without
		// recursion.
		List<Class<?>> classes = ClassUtil.getClasses(ClassUtilTest.class.getClassLoader(), "com.drametia.support.tuple", false);
		assertTrue(classes.contains(Tuple.class));
		assertTrue(classes.contains(Tuples.class));
		// Without recursion the scan of the parent package must not reach its tuple subpackage;
		// the next call, with recursion, must.
		List<Class<?>> flat = ClassUtil.getClasses(ClassUtilTest.class.getClassLoader(), "com.drametia.support", false);
		assertFalse(flat.contains(Tuple.class));
		List<Class<?>> deep = ClassUtil.getClasses(ClassUtilTest.class.getClassLoader(), "com.drametia.support", true);
		assertTrue(deep.contains(Tuple.class));
	}

	@Test
	void aMethodIsCalledByNameWithBoxedArguments() {
		Tuples<String, Integer> tuples = Tuples.create();
		// The arguments come as an Object array of boxed values, and add is expected to be found
		// by its name and the two arguments.
		ClassUtil.invokeMethod(tuples, "add", new Object[] { "a", Integer.valueOf(1) });
		assertEquals(Integer.valueOf(1), tuples.get(0).right());
		Tuple<String, Integer> tuple = Tuple.of("a", 1);
		// The field right is reached by name; true reports that it was set.
		assertTrue(ClassUtil.setValue(tuple, "right", Integer.valueOf(5)));
		assertEquals(Integer.valueOf(5), ClassUtil.getFieldValue("right", tuple));
		// For the name subCode null is expected, so the lookup must not throw.
		assertEquals(null, ClassUtil.getFieldValue("subCode", tuple));
	}

	@Test
	void thePackagesClassesAreFoundInsideARunningBundle(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("scan.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 makes the jar an OSGi R4 bundle, which must carry a symbolic
		// name to install.
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "test.scan");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		for (String name : new String[] { "Tuple", "Tuples" }) {
			String entry = "com/drametia/support/tuple/" + name + ".class";
			out.putNextEntry(new JarEntry(entry));
			// The leading slash makes the path absolute, so the class file is read from the test
			// class path, not relative to this package.
			InputStream in = ClassUtilTest.class.getResourceAsStream("/" + entry);
			in.transferTo(out);
			in.close();
			out.closeEntry();
		}
		out.close();

		Map<String, String> config = new HashMap<String, String>();
		// Storage goes under the temporary folder and is cleaned on first init, so no bundle cache
		// from an earlier run is reused.
		config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory that ServiceLoader finds, so an OSGi framework must be
		// on the test class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			Bundle bundle = framework.getBundleContext().installBundle(jar.toURI().toString());
			// The bundle has no imports, so it loads Tuple from its own jar, and this gives the
			// bundle's loader, the one ClassUtil must scan.
			ClassLoader loader = bundle.loadClass("com.drametia.support.tuple.Tuple").getClassLoader();
			List<Class<?>> classes = ClassUtil.getClasses(loader, "com.drametia.support.tuple", false);
			// Exactly the two copied classes are expected, each from the bundle's loader; a class
			// found through the application loader fails the identity check.
			assertEquals(2, classes.size());
			for (Class<?> cls : classes) {
				assertTrue(cls.getClassLoader() == loader, cls.getName());
			}
		} finally {
			// Framework.stop returns before stopping completes, so waitForStop waits up to 10
			// seconds before JUnit deletes the storage folder.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
