/*
 * Sends every message to the single "com.drametia" logger, info at INFO and errors at SEVERE.
 */
package com.drametia.support.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The program's running log (java.util.logging, configured from Hylog/sLog.properties). */
public class HyLogUtil {

	private static final Logger LOGGER = Logger.getLogger("com.drametia");

	public static void logInfo(String message) {
		LOGGER.log(Level.INFO, message);
	}

	public static void logInfo(Object owner, String message) {
		// Prefixes the owner's simple class name, e.g. "Cipher: done"; a null owner adds no
		// prefix.
		String name = owner == null ? "" : owner.getClass().getSimpleName() + ": ";
		LOGGER.log(Level.INFO, name + message);
	}

	public static void logError(String message) {
		LOGGER.log(Level.SEVERE, message);
	}
}
