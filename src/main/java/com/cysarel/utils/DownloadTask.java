/*
 * Caches an ad's landing page and video page for offline display. doInBackground handles the
 * landing URL first and then the video URL, each through downloadAndSave. That method fetches the
 * HTML, saves every resource URL found in it to the cache directory, rewrites the document to
 * point at the local copies, and stores it as an .html file. The first failure code stops the run,
 * and each successful local path is recorded on the ad. A three-slot array [tag, state,
 * download-end URL] carries the outcome to onPostExecute on the main thread, which reports the URL
 * and sends a preloading event matched to the state.
 */
package com.cysarel.utils;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cysarel.EventsCenter;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdTracker;
import com.cysarel.entity.ZAdsResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public final class DownloadTask extends AsyncTask<AdTracker, Void, String[]> {
    private static final String TAG = "DownloadTask";

    /**
     * Short state codes placed in result slot 1. downloadAndSave also returns them in its slot 0
     * instead of a file path, which is how callers tell a failure from a real path.
     */
    private static final String TAG_STORAGE_FAILED = "tsf";
    private static final String TAG_NETWORK_ERROR = "tne";
    private static final String TAG_TIMEOUT_ERROR = "tte";
    private static final String TAG_OK = "to";

    @Override
    protected String[] doInBackground(AdTracker... params) {
        AdTracker tracker = params[0];
        // The download-end URL is built for DOWNLOAD_ERROR up front, so every early return reports
        // an error. It is replaced only after both pages succeed.
        String[] result = new String[]{tracker.getTag(), TAG_OK, tracker.getAdvertising().getDownloadEnd(ZAdsResponse.DOWNLOAD_ERROR)};

        //check cache dirs
        File cacheDir = new File(tracker.getCachePath());
        if (!cacheDir.exists()) {
            // mkdir creates only the last directory level, so a missing parent also ends here as a
            // storage failure.
            if (!cacheDir.mkdir()) {
                //storage state error...(sdcard not ready or not have access.)
                result[1] = TAG_STORAGE_FAILED;
                return result;
            }
        }
        ZAdsResponse ad = tracker.getAdvertising();

        // 下载开始callback
        AsyncTaskTool.getInstance().reportURL(tracker.getAdvertising().getDownloadStart());

        // The checks below rely on slot 0 of the returned array holding either one of the TAG_
        // codes or the saved .html path.
        String[] landingResult = this.downloadAndSave(cacheDir.getPath(), ad.getLandingPageUrl());
        String landingHtmlSite = landingResult[0];
        if (TextUtils.equals(landingHtmlSite, TAG_STORAGE_FAILED)) {
            result[1] = TAG_STORAGE_FAILED;
            return result;
        } else if (TextUtils.equals(landingHtmlSite, TAG_TIMEOUT_ERROR)) {
            result[1] = TAG_TIMEOUT_ERROR;
            return result;
        } else if (TextUtils.equals(landingHtmlSite, TAG_NETWORK_ERROR)) {
            result[1] = TAG_NETWORK_ERROR;
            return result;
        }
        ad.setLandingPageCachePath(landingHtmlSite);

        String[] playResult = this.downloadAndSave(cacheDir.getPath(), ad.getVideoUrl());
        String playHtmlSite = playResult[0];
        if (TextUtils.equals(playHtmlSite, TAG_STORAGE_FAILED)) {
            result[1] = TAG_STORAGE_FAILED;
            return result;
        } else if (TextUtils.equals(playHtmlSite, TAG_TIMEOUT_ERROR)) {
            result[1] = TAG_TIMEOUT_ERROR;
            return result;
        } else if (TextUtils.equals(playHtmlSite, TAG_NETWORK_ERROR)) {
            result[1] = TAG_NETWORK_ERROR;
            return result;
        }
        ad.setVideoHtmlCachePath(playHtmlSite);

        // 下载结束callback
        result[2] = tracker.getAdvertising().getDownloadEnd(getDownloadState(landingResult[1], playResult[1]));

        return result;
    }

    /**
     * Only success returns before the retry delay is set. Storage, network and any other state
     * first hold off further retries for the configured default time, then send their event.
     */
    @Override
    protected void onPostExecute(String[] strings) {
        //strings[0]=tag
        //strings[1]=state
        String tag = strings[0];
        String state = strings[1];

        // 下载结束callback
        AsyncTaskTool.getInstance().reportURL(strings[2]);

        PALog.d(TAG, "onPostExecute: " + Arrays.toString(strings));

        // 下载成功 SEND EVENT
        if (TextUtils.equals(state, TAG_OK)) {
            EventsCenter.getInstance().sendPreloadingEvent(tag, StatusCode.PRELOAD_FINISHED);
            return;
        }

        //设置重试时间(默认下载失败或异常, 则一段时间内停止重试)
        EventsCenter.getInstance().setRetryDelayed(ADConfig.getInstance(null).getConfigDefaultRetryTime());

        // 文件操作异常 SEND EVENT
        if (TextUtils.equals(state, TAG_STORAGE_FAILED)) {
            EventsCenter.getInstance().sendPreloadingEvent(tag, StatusCode.REQUIRE_STORAGE_PERMISSION);
            return;
        }

        // 下载异常 SEND EVENT
        if (TextUtils.equals(state, TAG_TIMEOUT_ERROR) || TextUtils.equals(state, TAG_NETWORK_ERROR)) {
            EventsCenter.getInstance().sendPreloadingEvent(tag, StatusCode.NETWORK_ERROR);
            return;
        }

        // unknown
        EventsCenter.getInstance().sendPreloadingEvent(tag, StatusCode.UNKNOWN);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Returns {path or TAG_ code, download state}. Slot 0 starts as TAG_NETWORK_ERROR, so a null
     * URL set or a cancellation gives a network error with state DOWNLOAD_ERROR. Slot 1 becomes
     * DOWNLOAD_OK if any resource was fetched, and DOWNLOAD_CACHE if all were already on disk.
     */
    private String[] downloadAndSave(String dir, String docUrl) {
        String filePath = TAG_NETWORK_ERROR;
        String[] result = {filePath, ZAdsResponse.DOWNLOAD_ERROR};

        try {
            //获取html字符串, 并从字符串中解析出资源
            String document = HtmlFetcher.fetchHtml(docUrl);
            Set<String> srcUrls = HtmlFetcher.getUrlsFrom(document);

            Map<String, String> urlMapping = new HashMap<>();
            if (srcUrls == null)
                return result;

            boolean isDownload = false;
            for (String url : srcUrls) {
                if (isCancelled())
                    return result;

                // The md5 of the whole address keeps apart resources that share their last path segment.
                String fileName = StringUtils.md5(url) + "_" + url.substring(url.lastIndexOf("/") + 1);
                File savedFile = new File(dir + File.separator + fileName);
                // Data is written to a .tmp file and renamed only once complete. That way an
                // interrupted transfer never leaves a file at savedFile, which the exists check
                // would treat as a cache hit.
                File downloadFile = new File(savedFile.getAbsolutePath() + ".tmp");
                if (!savedFile.exists()) {
                    isDownload = true;

                    //get content stream
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(1000);
                    // A non-200 reply throws a plain Exception, so the catch at the end maps it to
                    // TAG_NETWORK_ERROR.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("response code " + conn.getResponseCode());
                    }

                    //download to .tmp
                    byte[] buffer = new byte[2048];
                    int len;
                    try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(downloadFile)) {
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                    }
                    conn.disconnect();

                    //check filesize (-1: sent without a length) and rename
                    if (conn.getContentLength() != -1 && downloadFile.length() != conn.getContentLength()) {
                        throw new Exception("connect-length != file length");
                    }
                    if (!downloadFile.renameTo(savedFile)) {
                        throw new Exception("download file rename filed.");
                    }
                } else {
                    PALog.d(TAG, "hit the src: " + fileName);
                }

                urlMapping.put(url, savedFile.getPath());
            }

            if (isCancelled()) {
                return result;
            }

            //写入html字符串
            String resortContent = DownloadTask.getResortHtmlContent(document, urlMapping);
            // The page is cached under md5(docUrl). An existing file is kept as is and not
            // rewritten with the current content.
            filePath = dir + File.separator + StringUtils.md5(docUrl) + ".html";
            File htmlCacheFile = new File(filePath);
            if (!htmlCacheFile.exists()) {
                try (FileWriter fw = new FileWriter(filePath)) {
                    fw.write(resortContent);
                }
            } else {
                PALog.d(TAG, "hit the html doc.");
            }

            result[0] = filePath;
            result[1] = isDownload ? ZAdsResponse.DOWNLOAD_OK : ZAdsResponse.DOWNLOAD_CACHE;

            return result;
        } catch (SocketTimeoutException e) {
            result[0] = TAG_TIMEOUT_ERROR;
            return result;
        } catch (SSLException | UnknownHostException | ProtocolException | SocketException e) {
            result[0] = TAG_TIMEOUT_ERROR;
            return result;
        } catch (IOException e) {
            PALog.d(TAG, e.getMessage());

            //无法读写磁盘
            result[0] = TAG_STORAGE_FAILED;
            return result;
        } catch (Exception e) {
            PALog.d(TAG, e.getMessage());

            //未知异常
            result[0] = TAG_NETWORK_ERROR;
            return result;
        }
    }

    /**
     * Equal states pass through unchanged. Otherwise an error on either side wins, and any other
     * mix, such as DOWNLOAD_OK with DOWNLOAD_CACHE, yields DOWNLOAD_OK.
     */
    private String getDownloadState(String state1, String state2) {
        if (TextUtils.equals(state1, state2)) {
            return state1;
        }

        if (TextUtils.equals(state1, ZAdsResponse.DOWNLOAD_ERROR) || TextUtils.equals(state2, ZAdsResponse.DOWNLOAD_ERROR)) {
            return ZAdsResponse.DOWNLOAD_ERROR;
        }

        return ZAdsResponse.DOWNLOAD_OK;
    }

    private static String getResortHtmlContent(@NonNull String docHtml, Map<String, String> urlMap) {
        String result = docHtml;
        for (String k : urlMap.keySet()) {
            String url = "file://" + urlMap.get(k);
            result = result.replace(k, url);
        }

        return result;
    }
}
