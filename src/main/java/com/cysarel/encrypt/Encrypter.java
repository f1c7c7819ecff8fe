/*
 * Hashes device identifiers, turning a null or empty identifier into an empty string instead of a
 * hash.
 */
package com.cysarel.encrypt;

import android.text.TextUtils;

import com.cysarel.utils.StringUtils;

public class Encrypter {

    /**
     * 设备标识的 MD5，未知标识（空）返回 ""
     */
    public static String doMD5Encode(String text) {
        return TextUtils.isEmpty(text) ? "" : StringUtils.md5(text);
    }
}
