/*
 * Gives subclasses the shared helpers for reading an old quota file: trimmed column reads,
 * conversion of old material numbers to current codes, the main-material or equipment test, and
 * the labour, material or machine type of a code. Both number helpers apply the same trailing-mark
 * rule, so dealWithMno and notCalcPercent agree on which numbers are marked.
 */
package com.drametia.mole.query.access.impl;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.service.inf.IFileReader;
import com.drametia.atom.transfer.setting.MateDest;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the transfers that read an old quota file (through an IFileReader) into the H2
 * libraries, with the rules that turn its material numbers into current material codes.
 */
public abstract class AbstractFileTransfer {

	/** Reads the specialty of the file into the library of the destination; gives the messages, "" when all went well. */
	protected abstract String readAccessWriteH2(IFileReader reader, Object specCode, MateDest mateDest);

	/** The column as trimmed text, "" for null. */
	protected String getStringFromResultSet(ResultSet result, String column) throws SQLException {
		String value = result.getString(column);
		return value == null ? "" : value.trim();
	}

	/**
	 * The current code of an old material number: a trailing M (main material) or E (equipment)
	 * mark is dropped, and numbers not starting with F get a 0 appended, e.g. "A12M" gives "A120".
	 */
	protected String dealWithMno(String mno) {
		if (mno == null) {
			return "";
		}
		String code = mno.trim();
		// A single character is never treated as a mark, so "M" stays and becomes "M0". "F5E"
		// gives "F5", and because it starts with F no 0 is added.
		if (code.length() > 1 && isMainOrEquipMark(code.charAt(code.length() - 1))) {
			code = code.substring(0, code.length() - 1);
		}
		// The F test ignores case and runs after any mark has been dropped.
		if (!code.startsWith("F") && !code.startsWith("f")) {
			code = code + "0";
		}
		return code;
	}

	/** Whether the old number is marked as main material or equipment, which takes no part in percentage fees. */
	protected boolean notCalcPercent(String mno) {
		if (mno == null) {
			return false;
		}
		String code = mno.trim();
		return code.length() > 1 && isMainOrEquipMark(code.charAt(code.length() - 1));
	}

	/** The labour, material or machine type of a code: R for labour codes, J for machine codes (J...), C otherwise. */
	protected String dealWithRCJCode(String code) {
		if (code == null) {
			return "C";
		}
		// The labour test comes first, so a code that SystemParam counts as labour is R even when
		// it starts with J.
		if (SystemParam.getInstance().isRGMate(code)) {
			return "R";
		}
		if (code.startsWith("J") || code.startsWith("j")) {
			return "J";
		}
		return "C";
	}

	private static boolean isMainOrEquipMark(char c) {
		return c == 'M' || c == 'm' || c == 'E' || c == 'e';
	}
}
