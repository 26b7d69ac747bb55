/*
 * Holds one WordDocument at a time: openDocument closes any previous one first, and every other
 * document call goes through getDocument, which throws IllegalStateException until a document is
 * open. find scans the document's plain text, replaceAllText reuses find to turn wildcard matches
 * into literal replacements, and close may be called repeatedly.
 */
package com.drametia.runtime.windows.ole;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for driving Microsoft Word: opens a .doc/.docx, finds and replaces text and saves it, with Apache POI. */
public class MSWordManager {

	private boolean visible;

	private WordDocument document;

	private int position = 0;

	public MSWordManager(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Loads both POI document classes without initializing them; a missing class or a linkage
	 * error gives false.
	 */
	public static boolean installedWordApplication() {
		try {
			Class.forName("org.apache.poi.hwpf.HWPFDocument", false, MSWordManager.class.getClassLoader());
			Class.forName("org.apache.poi.xwpf.usermodel.XWPFDocument", false, MSWordManager.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void openDocument(String path) throws Exception {
		close();
		document = new WordDocument(new File(path));
		position = 0;
	}

	private WordDocument getDocument() {
		if (document == null) {
			throw new IllegalStateException("no document open");
		}
		return document;
	}

	public List<String> find(String text, boolean wildcards) {
		String content = getDocument().getText();
		String regex = wildcards ? wildcardToRegex(text) : Pattern.quote(text);
		Matcher matcher = Pattern.compile(regex).matcher(content);
		List<String> found = new ArrayList<String>();
		// Starts at position, clamped to the text length; openDocument and moveStart are the only
		// writers, both setting it to 0.
		int from = Math.min(position, content.length());
		while (matcher.find(from)) {
			// Each distinct matched text is kept once, in first-seen order, so replaceAllText
			// replaces it only once.
			if (!found.contains(matcher.group())) {
				found.add(matcher.group());
			}
			// An empty match ends where it starts, so the scan steps one character further to
			// avoid looping forever.
			from = matcher.end() > matcher.start() ? matcher.end() : matcher.end() + 1;
			if (from > content.length()) {
				break;
			}
		}
		return found;
	}

	private static String wildcardToRegex(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash makes the next character literal, e.g. "\*" matches a real asterisk; a
			// trailing backslash matches itself.
			if (c == '\\' && i + 1 < text.length()) {
				sb.append(Pattern.quote(String.valueOf(text.charAt(++i))));
			} else if (c == '*') {
				// Matches the shortest run within one line: "a*c" on "abcbc" finds "abc".
				sb.append("[^\\n\\r]*?");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	public void moveStart() {
		position = 0;
	}

	public boolean replaceAllText(String find, String replace, boolean wildcards) {
		WordDocument doc = getDocument();
		if (!wildcards) {
			// True when WordDocument.replaceAll reports at least one change; an empty search text
			// gives 0 and so false.
			return doc.replaceAll(find, replace) > 0;
		}
		boolean replaced = false;
		for (String match : find(find, true)) {
			replaced |= doc.replaceAll(match, replace) > 0;
		}
		return replaced;
	}

	public boolean save(String path) throws Exception {
		getDocument().save(new File(path));
		return new File(path).isFile();
	}

	public void close() {
		if (document != null) {
			document.close();
			document = null;
		}
	}
}
