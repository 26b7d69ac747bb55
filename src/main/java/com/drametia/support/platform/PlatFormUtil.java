/*
 * Finds the workbench directory from a system property or, failing that, by probing the install
 * area and working directory, and caches the probed result. It also strips launcher options from
 * an argument list. It turns an argument array into one line of text and back, so encodeParam and
 * decodeParam must be used as a pair.
 */
package com.drametia.support.platform;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** The running platform: the install (workbench) directory, the machine's architecture, and the encoding of argument arrays handed from a second launch to the running instance. */
public class PlatFormUtil {

	public static final String WORKBENCH_PROPERTY = "drametia.workbench";

	private static final String INVOKE_PREFIX = "HYINVOKE";

	private static final Set<String> PLATFORM_ARGS_WITH_VALUE = new HashSet<String>(Arrays.asList("-os", "-ws",
			"-arch", "-nl", "-product", "-application", "-data", "-configuration", "-launcher", "-name",
			"-startup", "-showsplash", "--launcher.library", "-install", "-user", "-vm", "-feature"));

	private static final Set<String> PLATFORM_FLAGS = new HashSet<String>(Arrays.asList("-clean", "-console",
			"-consoleLog", "-debug", "-dev", "-noSplash", "-noExit", "-refresh", "--launcher.overrideVmargs",
			"--launcher.appendVmargs", "-hdev"));

	/**
	 * Set on the first call that finds the property unset, and guarded by the class lock.
	 */
	private static String resolvedPath;

	public static String getWorkBenchPath() {
		// A non-blank property wins on every call and is never cached, so setting it later still
		// takes effect.
		String path = System.getProperty(WORKBENCH_PROPERTY);
		if (path != null && path.trim().length() > 0) {
			return new File(path.trim()).getAbsolutePath();
		}
		synchronized (PlatFormUtil.class) {
			if (resolvedPath == null) {
				resolvedPath = resolveWorkBenchPath().getAbsolutePath();
			}
			return resolvedPath;
		}
	}

	/**
	 * Probe order: the install area's workbench folder, then the working directory's workbench
	 * folder, then the install area itself when it is a directory. Last comes the working
	 * directory, which is returned even if it does not exist.
	 */
	private static File resolveWorkBenchPath() {
		File installArea = null;
		String location = System.getProperty("osgi.install.area");
		if (location != null && location.trim().length() > 0) {
			installArea = toFile(location.trim());
		}
		File userDir = new File(System.getProperty("user.dir"));
		if (installArea != null && new File(installArea, "workbench").isDirectory()) {
			return new File(installArea, "workbench");
		}
		if (new File(userDir, "workbench").isDirectory()) {
			return new File(userDir, "workbench");
		}
		if (installArea != null && installArea.isDirectory()) {
			return installArea;
		}
		return userDir;
	}

	private static File toFile(String location) {
		if (!location.startsWith("file:")) {
			return new File(location);
		}
		try {
			// URI.create rejects raw spaces, so they are escaped first: file:/opt/my app becomes
			// file:/opt/my%20app and yields /opt/my app. Other illegal characters, or a relative
			// form such as file:dir, fall back to stripping the prefix.
			return new File(URI.create(location.replace(" ", "%20")));
		} catch (IllegalArgumentException e) {
			return new File(location.substring("file:".length()));
		}
	}

	public static boolean isX86_64OS() {
		String arch = System.getProperty("os.arch", "");
		// Any architecture name containing 64 counts, so amd64, x86_64 and aarch64 all give true.
		return arch.contains("64");
	}

	/**
	 * Edits the list in place through its iterator, so the list must support removal; only -vmargs
	 * is matched ignoring case. Example: -data /ws -clean file.txt loses -data, then /ws as its
	 * value, then -clean. file.txt stays because a flag takes no value.
	 */
	public static void removepPlatFormCmdArgs(List<String> args) {
		if (args == null) {
			return;
		}
		Iterator<String> iterator = args.iterator();
		boolean removeValue = false;
		while (iterator.hasNext()) {
			String arg = iterator.next();
			if ("-vmargs".equalsIgnoreCase(arg)) {
				iterator.remove();
				while (iterator.hasNext()) {
					iterator.next();
					iterator.remove();
				}
				return;
			}
			if (PLATFORM_ARGS_WITH_VALUE.contains(arg) || PLATFORM_FLAGS.contains(arg)) {
				iterator.remove();
				removeValue = PLATFORM_ARGS_WITH_VALUE.contains(arg);
			} else if (removeValue && !arg.startsWith("-")) {
				iterator.remove();
				removeValue = false;
			} else {
				removeValue = false;
			}
		}
	}

	/**
	 * URLEncoder turns spaces into +, so encoded arguments never contain a space and decodeParam
	 * can split on single spaces. For example, {"a b","c"} becomes HYINVOKE a+b c. A null argument
	 * is sent as an empty one.
	 */
	public static String encodeParam(String[] args) {
		StringBuilder sb = new StringBuilder(INVOKE_PREFIX);
		if (args != null) {
			for (String arg : args) {
				sb.append(' ').append(encodeParamStr(arg));
			}
		}
		return sb.toString();
	}

	public static boolean isInvokeParam(String text) {
		return text != null && (text.equals(INVOKE_PREFIX) || text.startsWith(INVOKE_PREFIX + " "));
	}

	public static String[] decodeParam(String text) {
		if (!isInvokeParam(text) || text.length() == INVOKE_PREFIX.length()) {
			return new String[0];
		}
		// The -1 limit keeps trailing empty parts, so an empty last argument survives: HYINVOKE x
		// followed by a space decodes to {"x",""}.
		String[] parts = text.substring(INVOKE_PREFIX.length() + 1).split(" ", -1);
		String[] args = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			args[i] = decodeParamStr(parts[i]);
		}
		return args;
	}

	public static String encodeParamStr(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeParamStr(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
