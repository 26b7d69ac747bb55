/*
 * desCryptFile lets openEnvelope unwrap an XML envelope or pass the raw bytes through, checks the
 * header, reads the IV and streams the rest through AES/CBC into a new temp .xml file. It returns
 * that file's path on success and an error message otherwise, so callers must tell the two strings
 * apart. A failed decryption deletes the partial temp file. desCryptStr decrypts one Base64 text
 * and returns an empty string on any failure.
 */
package com.drametia.sec.documnet.cipher;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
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
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Decryption of exchange documents. A document is the header "DMCF", a 16-byte IV and the content in AES/CBC/PKCS5 under the MD5 digest of the handler's key; an XML envelope (an EQD file) carries such a document as Base64 in its DATA element. Texts are Base64 of AES/ECB under the EQD handler's key. */
public class Cipher {

	public static final byte[] HEADER = { 'D', 'M', 'C', 'F' };

	private static final String TEXT_KEY = "TEst08CipherHandler";

	/**
	 * Shared by both decrypt methods; the 16-byte MD5 digest gives an AES-128 key.
	 */
	static SecretKeySpec getKey(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	public String desCryptFile(String key, String filePath) {
		File src = new File(filePath);
		if (!src.isFile()) {
			return "文件不存在：" + src.getName();
		}
		InputStream file = null;
		InputStream in = null;
		OutputStream out = null;
		File target = null;
		try {
			file = new BufferedInputStream(new FileInputStream(src));
			in = openEnvelope(file);
			byte[] header = new byte[HEADER.length];
			byte[] iv = new byte[16];
			// Files shorter than 20 bytes or not starting with HEADER are rejected before
			// decrypting; an envelope without usable DATA yields an empty stream and fails here as
			// well.
			if (in.read(header) != HEADER.length || !Arrays.equals(header, HEADER) || in.read(iv) != iv.length) {
				return "文件格式不正确，无法解密：" + src.getName();
			}
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			File dir = new File(SystemPathInfo.getSystemTmpFilePath());
			dir.mkdirs();
			// Each call creates a new uniquely named dec*.xml in the system temp directory, which
			// the caller then owns.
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
			// doFinal checks the padding, so a wrong key usually fails here, and failed deletes
			// the temp file.
			out.write(cipher.doFinal());
			return target.getPath();
		} catch (IOException e) {
			return failed(target, "文件读取失败：" + src.getName());
		} catch (GeneralSecurityException e) {
			return failed(target, "文件解密失败：" + src.getName());
		} finally {
			IOUtil.close(in);
			IOUtil.close(file);
			IOUtil.close(out);
		}
	}

	/** The document inside an XML envelope, or the stream itself when it is no envelope. */
	private static InputStream openEnvelope(InputStream in) throws IOException, GeneralSecurityException {
		// Peeks at the first bytes, then rewinds so that the parser or the caller still reads from
		// the start.
		in.mark(8);
		int first = in.read();
		// Skips byte-order-mark bytes and whitespace; an empty stream gives -1, which is passed
		// through and fails the header check.
		while (first == 0xEF || first == 0xBB || first == 0xBF || Character.isWhitespace(first)) {
			first = in.read();
		}
		in.reset();
		if (first != '<') {
			return in;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A DOCTYPE now makes parsing throw SAXException, which ends in the empty stream
			// below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct children of the root are searched, by case-insensitive name, and the
				// first DATA element wins.
				if (node instanceof Element && "DATA".equalsIgnoreCase(node.getNodeName())) {
					return new ByteArrayInputStream(Base64Utils.decode(node.getTextContent().trim()));
				}
			}
			return new ByteArrayInputStream(new byte[0]);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new GeneralSecurityException(e);
		} catch (org.xml.sax.SAXException e) {
			return new ByteArrayInputStream(new byte[0]);
		} catch (IllegalArgumentException e) {
			return new ByteArrayInputStream(new byte[0]);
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
			// A null text throws NullPointerException, which is not caught; bad Base64 or a wrong
			// key gives an empty string.
			return new String(cipher.doFinal(Base64Utils.decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return "";
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
