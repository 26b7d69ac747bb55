/*
 * Content reads its quantities through getQty, getQtyExpr and getAllQty here, and once isSecured
 * is true it writes them back only through the setters, so the fields of Content stop being used.
 * Each value is turned into text, encrypted with AESUtils under the owner's code, and stored under
 * its own key.
 */
package com.drametia.atom.cost.business.content;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.sec.aes.cipher.AESUtils;

import java.security.GeneralSecurityException;

/**
 * Keeps a content's quantities in its extension properties, AES-encrypted with the number of the
 * quota (or mix) it belongs to as key, and reads them back in plain text. A content with these
 * properties takes its quantities from them only.
 */
public class ContentExtendUtil {

	public static final String QTY = "QTY";

	public static final String QTY_EXPR = "QTYEXP";

	public static final String ALL_QTY = "ALLQTY";

	/** The key of a content's quantities: the number (code) of its owner. */
	static String keyOf(Content content) {
		// A content with no owner and one whose owner has no code get the same fallback key.
		IBaseItem owner = content.getOwner();
		String code = owner == null ? null : owner.getCode();
		return code == null ? "" : code;
	}

	public static boolean isSecured(Content content) {
		JSONObject props = content.getExtendProps();
		// Only the QTY key decides; a content that holds just an expression or a total is not
		// treated as secured.
		return props != null && props.containsKey(QTY);
	}

	private static void put(Content content, String prop, String plain) {
		try {
			// A null value is stored as null rather than encrypted; an encryption failure becomes
			// an unchecked IllegalStateException.
			content.setExtendProp(prop, plain == null ? null : AESUtils.encrypt(plain, keyOf(content)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text of a property, or null when it is missing or cannot be read with the owner's number. */
	private static String get(Content content, String prop) {
		JSONObject props = content.getExtendProps();
		String value = props == null ? null : props.getString(prop);
		if (value == null) {
			return null;
		}
		try {
			// A failed decryption gives null, so Content falls back to its own field.
			return AESUtils.decrypt(value, keyOf(content));
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static Double getDouble(Content content, String prop) {
		String text = get(content, prop);
		if (text == null) {
			return null;
		}
		try {
			// Text that decrypts but is not a number also gives null.
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void setQty(Content content, double qty) {
		put(content, QTY, String.valueOf(qty));
	}

	public static Double getQty(Content content) {
		return getDouble(content, QTY);
	}

	public static void setQtyExpr(Content content, String expr) {
		put(content, QTY_EXPR, expr);
	}

	public static String getQtyExpr(Content content) {
		return get(content, QTY_EXPR);
	}

	public static void setAllQty(Content content, double allQty) {
		put(content, ALL_QTY, String.valueOf(allQty));
	}

	public static Double getAllQty(Content content) {
		return getDouble(content, ALL_QTY);
	}
}
