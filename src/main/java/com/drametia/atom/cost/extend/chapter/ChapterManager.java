/*
 * Holds the chapter code lengths for the listing library and for the system ('S') and user ('C')
 * material libraries. They start from built-in defaults, and loadProperties replaces them from the
 * listing, material.S and material.C keys of a classpath resource. The getNextLength methods give
 * the code length of the next chapter level after a given length.
 */
package com.drametia.atom.cost.extend.chapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Code lengths of the chapter levels of the listing and material libraries, read from chapter.properties. */
public class ChapterManager {

	private static final String PROPERTIES_FILE = "/com/drametia/atom/cost/extend/chapter/chapter.properties";

	private static ChapterManager instance = new ChapterManager();

	private int[] listingLengths = new int[] { 2, 4, 6 };
	private int[] systemMateLengths = new int[] { 2, 4 };
	private int[] userMateLengths = new int[] { 2, 4 };

	public static ChapterManager getInstance() {
		return instance;
	}

	/**
	 * Keeps the defaults if the resource is missing or fails to load, and a blank key keeps that
	 * list's default. A non-numeric entry throws NumberFormatException out of this method, after
	 * any lists parsed before it have already been replaced.
	 */
	public void loadProperties() {
		InputStream in = ChapterManager.class.getResourceAsStream(PROPERTIES_FILE);
		if (in == null) {
			return;
		}
		Properties properties = new Properties();
		try {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		listingLengths = parseLengths(properties.getProperty("listing"), listingLengths);
		systemMateLengths = parseLengths(properties.getProperty("material.S"), systemMateLengths);
		userMateLengths = parseLengths(properties.getProperty("material.C"), userMateLengths);
	}

	private static int[] parseLengths(String text, int[] defLengths) {
		if (text == null || text.trim().length() == 0) {
			return defLengths;
		}
		// "2, 4, 6" becomes {2, 4, 6}; each entry is trimmed.
		String[] parts = text.split(",");
		int[] lengths = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			lengths[i] = Integer.parseInt(parts[i].trim());
		}
		return lengths;
	}

	/**
	 * Returns the first entry greater than length, or -1 when there is none: with {2, 4, 6}, 3
	 * gives 4, 4 gives 6 and 6 gives -1. Entries must be ascending for this to be the next level.
	 */
	private static int nextLength(int[] lengths, int length) {
		for (int l : lengths) {
			if (l > length) {
				return l;
			}
		}
		return -1;
	}

	public int getNextLengthOfListing(int length) {
		return nextLength(listingLengths, length);
	}

	/**
	 * Any sourceType other than 'C' uses the system lengths.
	 */
	public int getNextLengthOfMate(int length, char sourceType) {
		return nextLength(sourceType == 'C' ? userMateLengths : systemMateLengths, length);
	}
}
