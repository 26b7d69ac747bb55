/*
 * Turns the key and IV strings into bytes, as UTF-8 or, when hexString is set, as hex, so the
 * setters must run before decrypting. decryptData_ECB decrypts each 16-byte block of a Base64 text
 * on its own. decryptData_CBC skips a header, reads the rest of the file into memory and chains
 * the blocks by hand. Both strip the padding through unpaddedLength.
 */
package com.drametia.sec.sm.cipher;

import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** SM4 decryption (PKCS7 padding) of Base64 texts in ECB mode and of files in CBC mode. The key and IV are 16 characters, or 32 hex digits when hexString is set. */
public class SM4Utils {

	private static final int BLOCK = 16;

	private String secretKey = "";

	private String iv = "";

	private boolean hexString = false;

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public void setHexString(boolean hexString) {
		this.hexString = hexString;
	}

	private byte[] toBytes(String text) {
		return hexString ? Util.hexStringToBytes(text) : text.getBytes(StandardCharsets.UTF_8);
	}

	public String decryptData_ECB(String cipherText, String charset) throws UnsupportedEncodingException {
		SM4 sm4 = new SM4(toBytes(secretKey));
		byte[] data = Base64Utils.decode(cipherText);
		// Empty data or a length that is not a multiple of 16 is rejected, e.g. 20 bytes.
		if (data.length == 0 || data.length % BLOCK != 0) {
			throw new IllegalArgumentException("SM4 data is not whole blocks");
		}
		byte[] plain = new byte[data.length];
		for (int off = 0; off < data.length; off += BLOCK) {
			sm4.decryptBlock(data, off, plain, off);
		}
		return new String(plain, 0, unpaddedLength(plain), charset);
	}

	public void decryptData_CBC(File src, int startPos, File target) throws IOException {
		SM4 sm4 = new SM4(toBytes(secretKey));
		byte[] chain = toBytes(iv);
		if (chain.length != BLOCK) {
			throw new IllegalArgumentException("SM4 IV must be 16 bytes");
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			long skipped = 0;
			// skip may skip fewer bytes than asked, so it loops; 0 or less means the file ended
			// inside the header.
			while (skipped < startPos) {
				long n = in.skip(startPos - skipped);
				if (n <= 0) {
					throw new IOException("file shorter than its header");
				}
				skipped += n;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				data.write(buffer, 0, read);
			}
			byte[] bytes = data.toByteArray();
			if (bytes.length == 0 || bytes.length % BLOCK != 0) {
				throw new IOException("SM4 data is not whole blocks");
			}
			byte[] plain = new byte[bytes.length];
			for (int off = 0; off < bytes.length; off += BLOCK) {
				sm4.decryptBlock(bytes, off, plain, off);
				// XORs with the previous cipher block, the IV for the first: with 48 bytes, block
				// 0 uses iv, block 1 uses bytes 0-15 and block 2 uses bytes 16-31.
				for (int i = 0; i < BLOCK; i++) {
					plain[off + i] ^= chain[i];
				}
				// A fresh array each time, so the array returned by toBytes(iv) is never changed.
				chain = new byte[BLOCK];
				System.arraycopy(bytes, off, chain, 0, BLOCK);
			}
			out = new BufferedOutputStream(new FileOutputStream(target));
			out.write(plain, 0, unpaddedLength(plain));
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	private static int unpaddedLength(byte[] plain) {
		// The last byte gives the pad length, 1 to 16, and every pad byte must equal it: three
		// trailing 0x03 bytes trim 3, while a last byte of 0 or 17 throws.
		int pad = plain[plain.length - 1] & 0xFF;
		if (pad < 1 || pad > BLOCK) {
			throw new IllegalArgumentException("bad SM4 padding");
		}
		for (int i = plain.length - pad; i < plain.length; i++) {
			if ((plain[i] & 0xFF) != pad) {
				throw new IllegalArgumentException("bad SM4 padding");
			}
		}
		return plain.length - pad;
	}
}
