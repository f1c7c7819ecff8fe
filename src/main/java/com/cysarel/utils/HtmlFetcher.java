/*
 * Downloads an ad page over HTTP and pulls out the absolute http(s) resource URLs it references.
 * fetchHtml gives the page text or null, and getUrlsFrom passes that null on unchanged.
 */
package com.cysarel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取广告页面，并找出页面加载的资源地址
 */
public class HtmlFetcher {
    private static final String TAG = "HtmlFetcher";
    // src="http(s)://..." 以及 <link ... href="http(s)://..."> (样式表等)
    private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"'](https?://[^\"'\\s>]+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Takes href only inside a <link> tag, so anchor links are left out; the lazy [^>]*? keeps the
     * match within a single tag.
     */
    private static final Pattern LINK_HREF = Pattern.compile("<link\\b[^>]*?\\bhref\\s*=\\s*[\"'](https?://[^\"'\\s>]+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * @return 页面文本，服务端未返回 200 时为 null
     */
    public static String fetchHtml(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 8 seconds, so a stalled server fails with an IOException instead of
        // blocking the caller.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        try {
            // Any status other than 200, including 204, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                PALog.d(TAG, "fetch html failed: " + conn.getResponseCode() + " " + url);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            // Bytes are collected first and decoded once as UTF-8, so a multi-byte character split
            // across two 2048-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // Runs after the early null return and after exceptions too.
            conn.disconnect();
        }
    }

    /**
     * @return 页面加载的绝对 http(s) 资源地址，页面为 null 时返回 null
     */
    public static Set<String> getUrlsFrom(String html) {
        if (html == null) {
            return null;
        }
        // A set drops duplicates, so a URL found twice or by both patterns appears once, and no
        // order is kept.
        Set<String> urls = new HashSet<>();
        for (Pattern pattern : new Pattern[]{SRC, LINK_HREF}) {
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                urls.add(matcher.group(1));
            }
        }
        return urls;
    }
}
