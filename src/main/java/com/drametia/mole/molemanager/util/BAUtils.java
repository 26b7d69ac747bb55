/*
 * Decrypts filing files in two layouts, chosen by a 4-byte header. With the first header the rest
 * of the file is a sequence of RSA blocks decrypted with the embedded public key. With the second,
 * a 4-byte length is followed by an RSA-encrypted key string and then SM4-CBC data, whose key and
 * IV are cut from that string. decryptBAFile checks the source, prepares the target's folder,
 * reads the header and dispatches; the result is 0 on success or one of the negative error
 * constants.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.sec.sm.cipher.SM4Utils;
import com.drametia.sec.sm.cipher.Util;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class BAUtils {

    /**
     * Compared with the first four source bytes, which are turned into a String using the platform
     * default charset.
     */
    private static final String FILE_HEADER = "ZJBA";

    private static final String FILE_HEADER2 = "ZJB2";

    private static final String KEY_ALGORITHM = "RSA";

    /**
     * Base64 text of an X.509-encoded RSA public key. It is decoded on each call in
     * decryptByPublicKey and decryptFromBA.
     */
    private static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVBbNJUJzKJqeTp5nidZ9ln2rPH50PRiwEOO+yR/PcyQWRq7nR6l+Sh4Ii0UW/Db6BouSy+bByLkIeZc/8hlRzv7xWhKoIvle2awDQea2xF45RGMrUVd63TxSyV3pfFEPG2VKbl5AHN89NLroiDZ2OqX4NHUrujtvd1LwAO+oSXwIDAQAB";

    /**
     * Ciphertext is consumed in chunks of this many bytes, and each chunk goes through its own
     * doFinal call.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;

    /**
     * Return codes of decryptBAFile; 0 means success, so callers can test for nonzero.
     */
    private static final int ERROR_FILE_NOT_EXIST = -1;

    private static final int ERROR_FILE_FORMAT = -2;

    private static final int ERROR_FAIL_CREAT_DIR = -3;

    private static final int ERROR_FAIL_DECRYPT = -4;

    /**
     * Builds an RSA cipher in decrypt mode from the encoded public key, decrypts the data chunk by
     * chunk and concatenates the plaintexts. decryptFromBA2 uses it to recover the session key
     * string.
     */
    private static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey) throws Exception {
        byte[] keyBytes = Base64Utils.decode(publicKey);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key publicK = keyFactory.generatePublic(x509KeySpec);

        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

        cipher.init(Cipher.DECRYPT_MODE, publicK);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(encryptedData);
        byte[] b = new byte[MAX_DECRYPT_BLOCK];
        while (in.read(b) != -1) {
            // doFinal resets the cipher, so each 128-byte chunk is decrypted independently of the
            // previous one.
            byte[] cache = cipher.doFinal(b);
            out.write(cache);
        }
        in.close();
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    public static int decryptBAFile(File src, File target) {
        if (!FileUtil.fileExist(src)) {
            return ERROR_FILE_NOT_EXIST;
        }
        // A file of 4 bytes or fewer has no payload after the header and is rejected as a format
        // error.
        if (src.length() <= 4) {
            return ERROR_FILE_FORMAT;
        }

        File parentFile = target.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return ERROR_FAIL_CREAT_DIR;
            }
        }

        // Any old target is removed so the decrypted output does not mix with an earlier run.
        if (target.exists()) {
            target.delete();
        }

        InputStream in = null;
        byte[] headerByte = new byte[4];
        String header;

        try {
            in = new FileInputStream(src);
            // Only the header is read here, and the stream is closed in finally; each decoder
            // reopens the source itself.
            in.read(headerByte);

        } catch (FileNotFoundException e) {
            return ERROR_FILE_NOT_EXIST;
        } catch (IOException e) {
            return ERROR_FILE_FORMAT;
        } finally {
            IOUtil.close(in);
        }

        header = new String(headerByte);
        if (FILE_HEADER.equals(header)) {
            return decryptFromBA(src, target);

        } else if (FILE_HEADER2.equals(header)) {
            return decryptFromBA2(src, target);

        } else {
            return ERROR_FILE_FORMAT;
        }
    }

    private static int decryptFromBA(File src, File target) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
        } catch (FileNotFoundException e) {
            return ERROR_FILE_NOT_EXIST;
        }

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(target));
        } catch (FileNotFoundException e) {
            return ERROR_FILE_NOT_EXIST;
        }

        try {
            byte[] keyBytes = Base64Utils.decode(publicKey);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            Key publicK = keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

            cipher.init(Cipher.DECRYPT_MODE, publicK);
            // Skips the 4-byte header so that only ciphertext is fed to the cipher.
            in.skip(4);

            byte[] encodedData = new byte[MAX_DECRYPT_BLOCK];
            byte[] decBytes;
            int read = 0;
            // Each doFinal uses only the bytes actually read. For example, a 260-byte payload is
            // decrypted as chunks of 128, 128 and 4 bytes.
            while ((read = in.read(encodedData)) != -1) {
                decBytes = cipher.doFinal(encodedData, 0, read);
                out.write(decBytes);
            }
            // The finally block still runs after this return, closing both streams and flushing
            // the buffered output to the target.
            return 0;
        } catch (Exception e) {
            HyLogUtil.logError(e.getMessage());
            return ERROR_FAIL_DECRYPT;
        } finally {
            IOUtil.close(in);
            IOUtil.close(out);
        }

    }

    /**
     * Layout: 4-byte header, 4-byte key length, the RSA-encrypted key of that length, then SM4-CBC
     * ciphertext up to the end of the file.
     */
    private static int decryptFromBA2(File srcFile, File targetFile) {
        InputStream in = null;

        String decKey = null;
        // startPos starts at 8 (header plus length field) and grows by the key length to become
        // the offset where the SM4 data begins.
        int startPos = 8;
        try {
            in = new FileInputStream(srcFile);
            in.skip(4);

            byte[] bSize = new byte[4];
            in.read(bSize);
            int size = Util.byteToInt(bSize);
            // Rejects a negative length or one longer than the bytes after the first 8. For
            // example, a 1000-byte file allows a size of at most 992.
            if (size < 0 || size > srcFile.length() - startPos) {
                return ERROR_FILE_FORMAT;
            }
            startPos += size;

            byte[] enckey = new byte[size];
            in.read(enckey);

            byte[] decKeyByte = decryptByPublicKey(enckey, publicKey);
            decKey = Util.byteToString(decKeyByte);

        } catch (FileNotFoundException e) {
            return ERROR_FILE_NOT_EXIST;
        } catch (IOException e) {
            return ERROR_FILE_FORMAT;
        } catch (Exception e) {
            HyLogUtil.logError(e.getMessage());
            return ERROR_FAIL_DECRYPT;
        } finally {
            IOUtil.close(in);
        }

        // Key material is taken from fixed positions of the decrypted string: characters 0 to 15
        // form the SM4 key and characters 48 to 63 the IV. The string therefore has to be at least
        // 64 characters long.
        String key = decKey.substring(0, 16);
        String iv = decKey.substring(48, 64);

        try {
            SM4Utils sm4u = new SM4Utils();
            sm4u.setIv(iv);
            sm4u.setSecretKey(key);
            sm4u.setHexString(false);

            // Decryption starts at startPos, so the header, length and encrypted key are not part
            // of the output.
            sm4u.decryptData_CBC(srcFile, startPos, targetFile);
            return 0;
        } catch (Exception e) {
            HyLogUtil.logError(e.getMessage());
            return ERROR_FAIL_DECRYPT;
        }

    }

}
