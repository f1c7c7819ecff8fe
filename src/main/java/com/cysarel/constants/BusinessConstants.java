/*
 * Builds endpoint URLs by reading the server system property on every call, so a value set at run
 * time applies to later requests.
 */
package com.cysarel.constants;

/**
 * 服务端地址，均由系统属性 cysarel.server 给出的服务器地址拼成
 */
public final class BusinessConstants {
    public static final String SERVER_PROPERTY = "cysarel.server";
    private static final String DEFAULT_SERVER = "https://ads.example";

    /**
     * Falls back to the default address when the property is unset.
     */
    private static String server() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    // 按素材 id 预览广告
    public static String HOST_SRC_ID() {
        return server() + "/preview";
    }

    // 请求广告
    public static String HOST_AD_REQUEST() {
        return server() + "/ad";
    }
}
