/*
 * Entry point of a playable-ad SDK. init builds a process-wide singleton holding the app context
 * and app id. requestCysaRel preloads ads per ad unit until a cache target is met, and
 * presentPlayableAD launches the player activity for a ready ad. Requests run on AsyncTaskTool's
 * pool, and each outcome is posted to EventsCenter as a status event, which then calls the
 * registered per-unit and global listeners. Ad state lives in AdsHandler trackers, keyed by tags
 * derived from the ad unit id. init must run before getInstance returns anything, and destroy
 * drops the singleton again.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.constants.BusinessConstants;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.AdTracker;
import com.cysarel.entity.ZAdsResponse;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.AsyncTaskTool;
import com.cysarel.utils.BuildRequestParams;
import com.cysarel.utils.FileStore;
import com.cysarel.utils.PALog;
import com.cysarel.utils.SystemUtils;
import com.cysarel.utils.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class CysaRel {
    private static final String TAG = "CysaRel";
    /**
     * Set only by init and cleared by destroy, so getInstance returns null before init and after
     * destroy.
     */
    private static CysaRel instance;
    private Context ctx;
    private String appId;
    /**
     * Target number of trackers per ad unit; requestCysaRel requests only the difference between
     * this and the trackers already held.
     */
    private int mCacheCount = 1;
    private boolean enableRequestPermissions;

    public static CysaRel getInstance() {
        return instance;
    }

    /**
     * Repeated calls keep the first instance and its context and only update appId; the version is
     * logged on every call.
     */
    public static synchronized CysaRel init(Context context, String appId) {
        PALog.d(TAG, "version: " + BuildConfig.VERSION_NAME);
        if (instance == null) {
            instance = new CysaRel(context, appId);
        }
        instance.appId = appId;
        return instance;
    }

    private CysaRel(Context context, String appId) {
        ctx = context;
        this.appId = appId;
        // Each construction calls clearCacheDir on the FileStore rooted at the app's files
        // directory.
        FileStore.getInstance(context.getFilesDir().getPath()).clearCacheDir();
        // ADConfig gets its context here before EventsCenter is first built, because
        // EventsCenter's retry-delay field reads ADConfig.getInstance(null) while it is
        // constructed.
        ADConfig.getInstance(context);
        EventsCenter.getInstance();
    }

    public void requestCysaRel(final String adUnitId, @Nullable PlayPreloadingListener listener) {
        requestCysaRel(adUnitId, listener, BuildRequestParams.REQUEST_TYPE_USER);
    }

    /**
     * Listeners are registered before the context and network checks, so the failures reported
     * below still reach them through EventsCenter.
     */
    void requestCysaRel(final String adUnitId, @Nullable PlayPreloadingListener listener, final String requestType) {
        if (enableRequestPermissions) {
            SystemUtils.requestPermissions(ctx);
        }
        if (listener != null) {
            EventsCenter.getInstance().addPreLoadingListener(adUnitId, listener);
        } else {
            Log.e(TAG, "PlayPreloadingListener is null. You will receive nothing unless you set the MultiPreloadingListener.");
        }

        if (ctx == null) {
            EventsCenter.getInstance().sendPreloadingEvent(AdTracker.adUnitId2tag(adUnitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        // A network failure becomes a preload failure event; with auto-load on, EventsCenter then
        // schedules another attempt after its retry delay.
        if (!SystemUtils.isNetWorkAvailable(ctx)) {
            PALog.d(TAG, "network error");
            EventsCenter.getInstance().sendPreloadingEvent(AdTracker.adUnitId2tag(adUnitId), StatusCode.NETWORK_ERROR);
            return;
        }

        // request ads until mCacheCount is reached
        int count = mCacheCount - AdsHandler.getInstance().getTrackerCount(adUnitId);
        // Example: with mCacheCount 2 and one tracker held, count is 1 and one request is made.
        // With count 0 or less nothing is requested, and only a presentable tracker, if there is
        // one, is reported as finished; otherwise no event is sent.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Each request goes through requestAd with the tag derived from adUnitId.
                requestAd(AdTracker.adUnitId2tag(adUnitId), requestType);
            }
        } else {
            // 有可展示的广告
            AdTracker adTracker = AdsHandler.getInstance().getCanPresentTracker(adUnitId);
            if (adTracker != null) {
                EventsCenter.getInstance().sendPreloadingEvent(adTracker.getTag(), StatusCode.PRELOAD_FINISHED);
            }
        }
    }

    public void enableAutoRequestPermissions(boolean enable) {
        enableRequestPermissions = enable;
    }

    /**
     * Runs on the pool thread: builds the request URL, then creates or reuses the tracker for the
     * tag and hands the URL to HttpHandler, which reports back with events.
     */
    private void requestAd(final String tag, final String requestType) {
        AsyncTaskTool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = BuildRequestParams.buildRequestParams(ctx, appId, AdTracker.tag2adUnitId(tag), requestType);
                // A null URL from buildRequestParams is reported as REQUEST_ERROR, which
                // EventsCenter treats as a preload failure.
                if (url == null) {
                    PALog.d(TAG, "request param is null");
                    EventsCenter.getInstance().sendPreloadingEvent(tag, StatusCode.REQUEST_ERROR);
                } else {
                    // track 存在时，只允许有一个 track 在处理 ad 请求（16 表示请求中）
                    AdTracker tracker = AdsHandler.getInstance().getTracker(tag);
                    if (tracker == null) {
                        tracker = new AdTracker(tag);
                        AdsHandler.getInstance().addAdTracker(tracker);
                    } else if (tracker.getAdState() == AdTracker.PRELOADING) {
                        PALog.d(TAG, "ad is loading, wait some seconds please.");
                        return;
                    }
                    // The state is set before the HTTP call starts, so a later requestAd for the
                    // same tag returns early while this one is in flight.
                    tracker.setAdState(AdTracker.PRELOADING);
                    HttpHandler httpHandler = new HttpHandler(ctx, tag);
                    httpHandler.execute(url);
                }
            }
        });
    }

    /**
     * Registers the listener first so that even the errors sent below reach it.
     */
    public void presentPlayableAD(String adUnitId, @Nullable PlayLoadingListener listener) {
        if (listener != null) {
            EventsCenter.getInstance().addLoadingListener(adUnitId, listener);
        } else {
            Log.e(TAG, "PlayLoadingListener is null. You will receive nothing unless you set the MultiLoadingListener.");
        }
        if (ctx == null) {
            EventsCenter.getInstance().sendPresentEvent(AdTracker.adUnitId2tag(adUnitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        AdTracker tracker = AdsHandler.getInstance().getCanPresentTracker(adUnitId);
        // The missing-ad check comes before the network check, so an unpreloaded unit reports
        // PRESENT_ERROR_NOT_PRELOADED even when offline; that code also keeps EventsCenter from
        // sending onAdClosed.
        if (tracker == null) {
            // 当前没有可播放的广告
            EventsCenter.getInstance().sendPresentEvent(AdTracker.adUnitId2tag(adUnitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
        } else if (!SystemUtils.isNetWorkAvailable(ctx)) {
            EventsCenter.getInstance().sendPresentEvent(tracker.getTag(), StatusCode.NETWORK_ERROR);
        } else {
            // The activity receives the tracker's tag, not the ad unit id.
            PlayableADActivity.launch(ctx, tracker.getTag());
        }
    }

    public boolean canPresentAd(String adUnitId) {
        AdTracker tracker = AdsHandler.getInstance().getCanPresentTracker(adUnitId);
        ZAdsResponse adsResponse = null;
        if (tracker != null) {
            adsResponse = tracker.getAdvertising();
        }

        // True only if a presentable tracker exists, holds a response, is not OUT_OF_DATE, and has
        // both the video HTML and landing page cache paths set; tracker is non-null here whenever
        // adsResponse is.
        return adsResponse != null && tracker.getAdState() != AdTracker.OUT_OF_DATE
                && !TextUtils.isEmpty(adsResponse.getVideoHtmlCachePath())
                && !TextUtils.isEmpty(adsResponse.getLandingPageCachePath());
    }

    public void setMultiPreloadingListener(MultiPlayPreloadingListener listener) {
        EventsCenter.getInstance().setMultiPreloadingListener(listener);
    }

    public void setMultiLoadingListener(MultiPlayLoadingListener listener) {
        EventsCenter.getInstance().setMultiLoadingListener(listener);
    }

    /**
     * Also raised from 1 to 2 by EventsCenter when a video starts with auto-load on.
     */
    @Deprecated
    public void setCacheCountPerUnitId(int cacheCountPerUnitId) {
        this.mCacheCount = cacheCountPerUnitId;
    }

    int getCacheCountPerUnitId() {
        return mCacheCount;
    }

    public void setAutoLoadAd(boolean auto) {
        EventsCenter.getInstance().setAutoLoadNextAd(auto);
    }

    /**
     * Turns auto-load off and removes every pending message and delayed runnable of the
     * EventsCenter handler. This includes queued auto-load retries, which would otherwise call
     * getInstance after it returns null.
     */
    public void destroy() {
        setAutoLoadAd(false);
        EventsCenter.getInstance().removeCallbacksAndMessages(null);
        CysaRel.instance = null;
        onDestroy();
    }

    @Deprecated
    public void onDestroy() {

    }

    /**
     * Preview path: an http or https srcId is used directly as the video URL, and any other srcId
     * is fetched as JSON from the source-id host. The result is stored in a tracker with a fixed
     * tag and announced with PRELOAD_BATE_TEST, which makes EventsCenter start its download.
     */
    @Deprecated
    public void requestCysaRel(final PlayPreloadingListener listener, final String srcId) {
        EventsCenter.getInstance();
        if (ctx != null) {
            AsyncTaskTool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ZAdsResponse adsResponse;
                        if (srcId.startsWith("https://") || srcId.startsWith("http://")) {
                            adsResponse = new ZAdsResponse();
                            adsResponse.setVideoUrl(srcId);
                            adsResponse.setLandingPageUrl("https://landing.example/static/2017/09/12/59b763f4ad1fd.html");
                            adsResponse.setClickActionUrl("");
                            EventsCenter.getInstance().addPreLoadingListener("test", listener);
                        } else {
                            String urlName = BusinessConstants.HOST_SRC_ID() + "/" + srcId;
                            URL url = new URL(urlName);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("user_agent", SystemUtils.getUserAgent(ctx));
                            // Both timeouts are 8000 ms, i.e. 8 seconds.
                            conn.setReadTimeout(8000);
                            conn.setConnectTimeout(8000);
                            conn.connect();
                            int code = conn.getResponseCode();
                            if (code == 200) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                // Reads the body in 1024-byte chunks until read returns -1;
                                // try-with-resources closes the stream before disconnect.
                                try (InputStream is = conn.getInputStream()) {
                                    while ((len = is.read(buffer, 0, 1024)) != -1) {
                                        out.write(buffer, 0, len);
                                    }
                                }
                                conn.disconnect();
                                String responseJson = out.toString("UTF-8");
                                PALog.d(TAG, "run: " + responseJson);

                                EventsCenter.getInstance().addPreLoadingListener("test", listener);
                                adsResponse = new ZAdsResponse();
                                // optString yields an empty string for a missing key, so absent
                                // fields do not throw.
                                JSONObject jo = new JSONObject(responseJson);
                                adsResponse.setVideoUrl(jo.optString("video_page_url"));
                                adsResponse.setLandingPageUrl(jo.optString("landing_page_url"));
                                adsResponse.setClickTargetUrl(jo.optString("target_url"));
                            } else {
                                conn.disconnect();
                                // Any status other than 200 fails with code -1, and no tracker is
                                // created.
                                listener.onLoadFailed(-1, "ads id error.");
                                return;
                            }
                            PALog.d(TAG, "run: " + adsResponse.getVideoUrl());
                        }
                        AdTracker adTracker = new AdTracker("test_2uid_test");
                        adTracker.updateAdvertising(adsResponse);
                        AdsHandler.getInstance().addAdTracker(adTracker);
                        EventsCenter.getInstance().sendPreloadingEvent(adTracker.getTag(), StatusCode.PRELOAD_BATE_TEST);
                    } catch (UnknownHostException e) {
                        // An unresolvable host is reported as NETWORK_ERROR; every other
                        // exception, including JSON errors, is reported as -1.
                        PALog.d(TAG, e.getMessage());
                        if (listener != null) {
                            listener.onLoadFailed(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
                        }
                    } catch (Exception e) {
                        PALog.d(TAG, e.getMessage());
                        if (listener != null) {
                            listener.onLoadFailed(-1, "UNKNOWN state");
                        }
                    }
                }
            });
        } else {
            listener.onLoadFailed(-1, "not initial context");
        }

    }

    @Deprecated
    public void presentPlayableAd(PlayLoadingListener listener) {
        EventsCenter.getInstance().addLoadingListener("test", listener);
        // Launches the player for the fixed preview tag written by the deprecated requestCysaRel
        // above, so that request must have finished first.
        PlayableADActivity.launch(ctx, "test_2uid_test");
    }

}
