/*
 * Sends one ad request for an ad unit tag on the caller's thread and turns the HTTP outcome into a
 * single preload event for EventsCenter. On 200 the body is stored as payload text on the unit's
 * AdTracker from AdsHandler. On 204, meaning no ad, a retry is scheduled after ADConfig's no-ad
 * delay. Other statuses and all exceptions become error events, and every execute call ends in
 * exactly one sendPreloadingEvent, sent after any payload is stored.
 */
package com.cysarel.utils.http;

import android.content.Context;

import com.cysarel.EventsCenter;
import com.cysarel.constants.BusinessConstants;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.AdTracker;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.PALog;
import com.cysarel.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 发送广告请求（在后台线程调用），结果以预加载事件发给 EventsCenter
 */
public class HttpHandler {
    private static final String TAG = "HttpHandler";
    private final Context mCtx;
    private final String mTag;

    public HttpHandler(Context ctx, String tag) {
        mCtx = ctx;
        mTag = tag;
    }

    /**
     * @param params BuildRequestParams 生成的请求参数
     */
    public void execute(String params) {
        StatusCode event;
        try {
            // params is appended after '?' unchanged, so it must already be URL-encoded.
            HttpURLConnection conn = (HttpURLConnection) new URL(BusinessConstants.HOST_AD_REQUEST() + "?" + params).openConnection();
            conn.setRequestProperty("User-Agent", SystemUtils.getUserAgent(mCtx));
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                is.close();
                // The tracker is looked up by tag; when there is none the body is dropped, but the
                // success event is still sent.
                AdTracker tracker = AdsHandler.getInstance().getTracker(mTag);
                if (tracker != null) {
                    tracker.setPayloadText(out.toString("UTF-8"));
                }
                event = StatusCode.PRELOAD_PAYLOAD_SUCCESS;
            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                // 无广告：按服务端下发的无广告间隔重试
                EventsCenter.getInstance().setRetryDelayed(ADConfig.getInstance(mCtx).getConfigNoAdRetryTime());
                event = StatusCode.PRELOAD_NO_AD;
            } else {
                PALog.d(TAG, "ad request failed: " + code);
                event = StatusCode.REQUEST_ERROR;
            }
            conn.disconnect();
        } catch (IOException e) {
            PALog.d(TAG, "ad request network error", e);
            event = StatusCode.NETWORK_ERROR;
        } catch (Exception e) {
            PALog.d(TAG, "ad request error", e);
            event = StatusCode.REQUEST_ERROR;
        }
        EventsCenter.getInstance().sendPreloadingEvent(mTag, event);
    }
}
