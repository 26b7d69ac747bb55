/*
 * Writes and reads the encrypted body of a project file. On save, the given header is written
 * unchanged, then a fresh 16-byte random IV, then the zip encrypted with AES in counter mode under
 * a key hashed from a fixed string. On read, a header of known length is skipped, the IV is taken,
 * and the rest is decrypted into a zip. Every version gets the same cipher instance and a new
 * CompressManager, because the ver arguments are never consulted.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.support.zip.CompressManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Gives the cipher and the compressor of a project-file version. */
public class ProjectCryptManager {
	/**
	 * One stateless instance is shared by all callers, and each call builds its own Cipher.
	 */
	private static final IProjectCrypt PROJECT_CRYPT = new AESProjectCrypt();

	public static IProjectCrypt getProjectCrypt(String ver) {
		return PROJECT_CRYPT;
	}

	public static CompressManager getCompressService(String ver) {
		return new CompressManager();
	}

	/** AES in counter mode; the random IV is written in front of the encrypted zip. */
	private static class AESProjectCrypt implements IProjectCrypt {
		private static final String TRANSFORMATION = "AES/CTR/NoPadding";
		private static final String KEY_SOURCE = "com.drametia.mole.projectfile";
		private static final int IV_LENGTH = 16;

		@Override
		public void encryptProject(byte[] header, File zipFile, File projectFile) throws IOException {
			byte[] iv = new byte[IV_LENGTH];
			// A new random IV is drawn for every save, so separate saves under the same key do not
			// start from the same counter.
			new SecureRandom().nextBytes(iv);
			File parent = projectFile.getAbsoluteFile().getParentFile();
			// The parent folder is created first because FileOutputStream fails when the folder is
			// missing.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			InputStream in = new BufferedInputStream(new FileInputStream(zipFile));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(projectFile));
			try {
				// The header and IV go out in clear, and only what passes through cipherOut is
				// encrypted, so a reader can parse the header and take the IV before decrypting.
				out.write(header);
				out.write(iv);
				OutputStream cipherOut = new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE, iv));
				copy(in, cipherOut);
				// Closing the cipher stream finishes the cipher and flushes and closes out. In
				// counter mode without padding, the ciphertext is exactly as long as the zip.
				cipherOut.close();
			} finally {
				in.close();
				out.close();
			}
		}

		@Override
		public void decryptProjectContent(File projectFile, int start, File zipFile) throws IOException {
			InputStream in = new BufferedInputStream(new FileInputStream(projectFile));
			try {
				// start is the header length that ProjectContentService.readHeader computes, so
				// after the skip the stream sits on the IV.
				skipFully(in, start);
				byte[] iv = new byte[IV_LENGTH];
				readFully(in, iv);
				File parent = zipFile.getAbsoluteFile().getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(zipFile));
				try {
					// Everything after the IV, up to the end of the file, is decrypted into the
					// zip.
					copy(new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, iv)), out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}

		private Cipher createCipher(int mode, byte[] iv) throws IOException {
			try {
				// The key is the first 16 bytes of the SHA-256 of the fixed source string, which
				// makes it AES-128, and both encryption and decryption derive the same key.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes("UTF-8"));
				byte[] key = new byte[16];
				System.arraycopy(digest, 0, key, 0, key.length);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				return cipher;
			} catch (GeneralSecurityException e) {
				// A missing algorithm or a rejected key or IV reaches callers as an IOException,
				// with the cause kept.
				throw new IOException(e.getMessage(), e);
			}
		}

		private static void copy(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}

		private static void skipFully(InputStream in, long count) throws IOException {
			long left = count;
			while (left > 0) {
				long skipped = in.skip(left);
				// skip may return 0 before the end of the stream, so one byte is read to tell a
				// stall from end of file. End of file throws, and otherwise that byte counts as
				// skipped.
				if (skipped <= 0) {
					if (in.read() == -1) {
						throw new IOException("工程文件不完整");
					}
					skipped = 1;
				}
				left -= skipped;
			}
		}

		private static void readFully(InputStream in, byte[] buffer) throws IOException {
			int offset = 0;
			while (offset < buffer.length) {
				int len = in.read(buffer, offset, buffer.length - offset);
				// A file that ends before all 16 IV bytes are read fails here instead of being
				// decrypted with a short IV.
				if (len == -1) {
					throw new IOException("工程文件不完整");
				}
				offset += len;
			}
		}
	}
}
