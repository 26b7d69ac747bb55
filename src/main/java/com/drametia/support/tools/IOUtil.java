/*
 * Closes without throwing: null is ignored, and an IOException from close is printed, not
 * propagated.
 */
package com.drametia.support.tools;

import java.io.Closeable;
import java.io.IOException;

/** Quiet closing of streams, readers and writers. */
public class IOUtil {

	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
