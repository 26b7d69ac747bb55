/*
 * Writes and reads one length-prefixed text per call on a socket's data streams, so SMClient and
 * SMServer agree on the frame.
 */
package com.drametia.support.sharememeory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Framing of the channel's texts: a length (-1 for none) followed by the UTF-8 bytes. */
final class SMChannel {

	private SMChannel() {
	}

	static void write(DataOutputStream out, String text) throws IOException {
		if (text == null) {
			out.writeInt(-1);
		} else {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		// The streams are buffered, so the flush is what sends the frame before the socket is read
		// or closed.
		out.flush();
	}

	static String read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
