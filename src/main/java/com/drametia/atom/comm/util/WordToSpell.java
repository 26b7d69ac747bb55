/*
 * The whole conversion is delegated to PinyinHelper.strToAlpha, with nothing done here.
 */
package com.drametia.atom.comm.util;

import com.drametia.support.pinyin.PinyinHelper;

/** The spelling code (pinyin initials) of a name, used for quick search. */
public class WordToSpell {

	public static String getFirstLetter(String word) {
		return PinyinHelper.strToAlpha(word);
	}
}
