/*
 * MD5 helpers: encryptMD5 hashes raw bytes, crypt hashes a string's UTF-8 bytes, and toHex turns
 * the digest bytes into upper-case hex text. FileIOUtils.getFileMd5 uses toHex as well.
 */
package com.telvonix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具
 */
public class TPFMd5 {

    /**
     * Digit table indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return the raw 16-byte MD5 digest of data
     */
    public static byte[] encryptMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so the checked exception is wrapped
            // as unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the UTF-8 bytes of str as 32 upper-case hex digits (callers lower-case it where
     * they need to). A null str is hashed as the empty string.
     */
    public static String crypt(String str) {
        byte[] digest = encryptMD5((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
        return toHex(digest);
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift carries into negative bytes: for 0xA7
            // (-89), >> 4 gives -6 and & 0x0F gives 10, so the output is 'A' and then '7'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
