/*
 * getClasses lists class resource names under a package, first through the OSGi bundle behind the
 * loader and otherwise through the loader's file and jar resources. It then loads each name and
 * leaves anonymous classes out. The field and method helpers search the superclass chain with
 * access checks lifted. invokeMethod picks a public method by the runtime types of its arguments,
 * which is how ISMCallback runs service methods.
 */
package com.drametia.support.tools;

import com.drametia.support.log.HyLogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;
import org.osgi.framework.wiring.BundleWiring;

/** Reflection helpers: classes of a package (in a bundle or on a classpath), fields, methods. */
public class ClassUtil {

	public static List<Class<?>> getClasses(ClassLoader loader, String packageName, boolean recursive) {
		Set<String> names = new LinkedHashSet<String>();
		String path = packageName.replace('.', '/');
		if (loader instanceof BundleReference) {
			collectBundleClassNames(((BundleReference) loader).getBundle(), path, recursive, names);
		}
		// The classpath walk runs only when the bundle gave no names, as for a loader that is not
		// a bundle loader.
		if (names.isEmpty()) {
			collectClassPathNames(loader, path, recursive, names);
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			// Names come in first-seen order without duplicates. A class that cannot be found or
			// linked is logged and left out rather than failing the whole scan.
			try {
				classes.add(loader.loadClass(name));
			} catch (ClassNotFoundException e) {
				HyLogUtil.logError("class not loaded: " + name);
			} catch (LinkageError e) {
				HyLogUtil.logError("class not loaded: " + name + " " + e);
			}
		}
		return classes;
	}

	private static void collectBundleClassNames(Bundle bundle, String path, boolean recursive, Set<String> names) {
		if (bundle == null) {
			return;
		}
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null) {
			int options = BundleWiring.LISTRESOURCES_LOCAL | (recursive ? BundleWiring.LISTRESOURCES_RECURSE : 0);
			Collection<String> resources = wiring.listResources(path, "*.class", options);
			if (resources != null) {
				for (String resource : resources) {
					addClassName(resource, names);
				}
			}
		}
		if (!names.isEmpty()) {
			return;
		}
		// Fallback for bundles whose wiring lists nothing: each class entry is searched for the
		// package path anywhere inside it, so classes under a prefix folder are found. Example:
		// /bin/com/x/A.class with path com/x gives resource com/x/A.class and rest A.class, which
		// is kept. A rest of sub/B.class is kept only when recursive.
		Enumeration<URL> entries = bundle.findEntries("/", "*.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String entry = entries.nextElement().getPath();
			int index = entry.indexOf("/" + path + "/");
			if (index < 0) {
				continue;
			}
			String resource = entry.substring(index + 1);
			String rest = resource.substring(path.length() + 1);
			if (recursive || rest.indexOf('/') < 0) {
				addClassName(resource, names);
			}
		}
	}

	private static void collectClassPathNames(ClassLoader loader, String path, boolean recursive, Set<String> names) {
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				// File URLs are percent-decoded so a folder with spaces is found. Jar URLs are
				// read through their JarFile, and other protocols are ignored.
				if ("file".equals(url.getProtocol())) {
					collectFolder(new File(URLDecoder.decode(url.getFile(), "UTF-8")), path, recursive, names);
				} else {
					URLConnection connection = url.openConnection();
					if (connection instanceof JarURLConnection) {
						collectJar(((JarURLConnection) connection).getJarFile(), path, recursive, names);
					}
				}
			}
		} catch (IOException e) {
			HyLogUtil.logError("classes of " + path + " not listed: " + e.getMessage());
		}
	}

	private static void collectFolder(File folder, String path, boolean recursive, Set<String> names) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					// The resource name is built from the package path plus file names, so it
					// stays relative to the class root.
					collectFolder(file, path + "/" + file.getName(), recursive, names);
				}
			} else {
				addClassName(path + "/" + file.getName(), names);
			}
		}
	}

	private static void collectJar(JarFile jar, String path, boolean recursive, Set<String> names) {
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName();
			// The trailing slash keeps package com/x from matching com/xy. Directory entries pass
			// here but addClassName drops them because they lack .class.
			if (!name.startsWith(path + "/")) {
				continue;
			}
			String rest = name.substring(path.length() + 1);
			if (recursive || rest.indexOf('/') < 0) {
				addClassName(name, names);
			}
		}
	}

	private static void addClassName(String resource, Set<String> names) {
		if (!resource.endsWith(".class")) {
			return;
		}
		String name = resource.substring(0, resource.length() - ".class".length());
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		name = name.replace('/', '.');
		int inner = name.lastIndexOf('$');
		// A $ followed by a digit marks an anonymous or local class: com/x/A$1.class is dropped,
		// while com/x/A$Inner.class becomes com.x.A$Inner.
		if (inner >= 0 && inner + 1 < name.length() && Character.isDigit(name.charAt(inner + 1))) {
			return;
		}
		names.add(name);
	}

	private static Field findField(Class<?> cls, String fieldName) {
		// The nearest declaration wins, so a field hidden by a subclass field is never reached.
		while (cls != null) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
		return null;
	}

	public static Object getFieldValue(String fieldName, Object obj) {
		// Null comes back both for a missing field and for a field holding null;
		// CollectionUtil.readField tells them apart with hasField.
		Field field = obj == null ? null : findField(obj.getClass(), fieldName);
		if (field == null) {
			return null;
		}
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean setValue(Object obj, String fieldName, Object value) {
		Field field = obj == null ? null : findField(obj.getClass(), fieldName);
		if (field == null) {
			return false;
		}
		try {
			field.set(obj, value);
			return true;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unlike invokeMethod by name, this also finds non-public methods, but it needs the exact
	 * parameter types.
	 */
	public static Method findMethod(Class<?> cls, String methodName, Class<?>[] paramTypes) {
		while (cls != null) {
			try {
				Method method = cls.getDeclaredMethod(methodName, paramTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				cls = cls.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * An exception thrown inside the call, or an access error, is logged and gives null, the same
	 * as a method returning null or void. An argument mismatch still throws
	 * IllegalArgumentException.
	 */
	public static Object invokeMethod(Object target, Method method, Object[] params) {
		try {
			return method.invoke(target, params);
		} catch (IllegalAccessException e) {
			HyLogUtil.logError(method.getName() + ": " + e.getMessage());
		} catch (InvocationTargetException e) {
			HyLogUtil.logError(method.getName() + ": " + e.getTargetException());
		}
		return null;
	}

	public static Object invokeMethod(Object target, String methodName, Object[] params) {
		Object[] args = params == null ? new Object[0] : params;
		// getMethods covers public methods, inherited ones included, in no fixed order. So when
		// two overloads accept the same arguments, for instance both with a null argument, either
		// may run. No match, or a null target, throws.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
				return invokeMethod(target, method, args);
			}
		}
		throw new IllegalArgumentException("no method " + methodName + " for " + args.length + " arguments in "
				+ target.getClass().getName());
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = wrap(types[i]);
			// Null fits only a reference parameter. Otherwise the boxed type must match: an
			// Integer fits int or Integer but not long, since no widening is done.
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		// void is the only primitive left at this point.
		return Void.class;
	}
}
