package com.drametia.sec.documnet.cipher;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decryption of exchange documents. A document is the header "DMCF", a 16-byte IV and the content in AES/CBC/PKCS5 under the MD5 digest of the handler's key. Texts are Base64 of AES/ECB under the EQD handler's key. */
public class Cipher {

	public static final byte[] HEADER = { 'D', 'M', 'C', 'F' };

	private static final String TEXT_KEY = "TEst08CipherHandler";

	static SecretKeySpec getKey(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	public String desCryptFile(String key, String filePath) {
		File src = new File(filePath);
		if (!src.isFile()) {
			return "文件不存在：" + src.getName();
		}
		InputStream in = null;
		OutputStream out = null;
		File target = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			byte[] header = new byte[HEADER.length];
			byte[] iv = new byte[16];
			if (in.read(header) != HEADER.length || !Arrays.equals(header, HEADER) || in.read(iv) != iv.length) {
				return "文件格式不正确，无法解密：" + src.getName();
			}
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			File dir = new File(SystemPathInfo.getSystemTmpFilePath());
			dir.mkdirs();
			target = File.createTempFile("dec", ".xml", dir);
			out = new BufferedOutputStream(new FileOutputStream(target));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				byte[] part = cipher.update(buffer, 0, read);
				if (part != null) {
					out.write(part);
				}
			}
			out.write(cipher.doFinal());
			return target.getPath();
		} catch (IOException e) {
			return failed(target, "文件读取失败：" + src.getName());
		} catch (GeneralSecurityException e) {
			return failed(target, "文件解密失败：" + src.getName());
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	private static String failed(File target, String message) {
		if (target != null) {
			target.delete();
		}
		return message;
	}

	public String desCryptStr(String encrypted) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getKey(TEXT_KEY));
			return new String(cipher.doFinal(Base64Utils.decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return "";
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
