/*
 * As an IOException it is checked, so it can pass through any method that already declares
 * IOException.
 */
package com.drametia.mole.sl.convert;

import java.io.IOException;

/** Raised when a quantity-takeoff (.sl) file cannot be read; the import treats it as a read failure. */
public class SLImportException extends IOException {
	private static final long serialVersionUID = 1L;

	public SLImportException(String message) {
		super(message);
	}
}
