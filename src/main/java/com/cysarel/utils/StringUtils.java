/*
 * MD5 helper; JobsTest also expects it in the names of cached resource files.
 */
package com.cysarel.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * @return 32 位小写十六进制 MD5
     */
    public static String md5(String text) {
        try {
            // String.valueOf makes a null text hash as the four characters "null" instead of
            // throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, and %02x pads, so
                // every byte gives two digits, e.g. 0x0a gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
