/*
 * Serialises SDK status events onto one Handler thread and fans them out to listeners. Callers
 * post preload or present events with a tag and StatusCode, and handleMessage routes them to two
 * internal dispatchers, which call the per-ad-unit listener and then the optional global listener.
 * The preload dispatcher starts DownloadTask for parsed payloads, removes failed trackers and,
 * while auto-load is on, re-requests ads after retryDelayed seconds. The present dispatcher
 * removes played ads, withholds reward callbacks for interstitials and derives onAdClosed. Tracker
 * state is shared with CysaRel through AdsHandler.
 */
package com.cysarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.AdTracker;
import com.cysarel.entity.ZAdsResponse;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.BuildRequestParams;
import com.cysarel.utils.DownloadTask;
import com.cysarel.utils.PALog;
import com.cysarel.utils.ResponseParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件处理类
 */
public class EventsCenter extends Handler {
    private static final String TAG = "EventsCenter";

    // 预加载
    private static final int WHAT_PRELOADING = 0x01;
    // 加载
    private static final int WHAT_LOADING = 0x02;
    // Message extras
    private static final String EXTRA_TAG = "playable.tag";
    private static final String EXTRA_EVENT = "playable.event";

    /**
     * Created lazily and never reset here; as a Handler built with the no-argument constructor, it
     * runs messages on the Looper of the thread that first calls getInstance.
     */
    private static EventsCenter instance;

    /**
     * One listener per ad unit: adding again for the same id replaces the earlier one.
     */
    private Map<String, PlayLoadingListener> mLoadingListeners;
    private Map<String, PlayPreloadingListener> mPreloadingListeners;

    /**
     * Shared switch for both retry-after-failure and load-next-on-video-start; CysaRel.destroy
     * sets it false.
     */
    private boolean autoLoadNextAd = true;
    /**
     * Optional global listeners set through CysaRel; callbacks skip them while null.
     */
    private MultiPlayPreloadingListener mPreloadingListener;
    private MultiPlayLoadingListener mLoadingListener;

    /**
     * In seconds, multiplied by 1000 for postDelayed. The default comes from ADConfig's singleton,
     * which CysaRel's constructor sets up with a context before first building this class.
     */
    private int retryDelayed = ADConfig.getInstance(null).getConfigDefaultRetryTime();

    private EventsCenter() {
        mLoadingListeners = new HashMap<>();
        // the deprecated preview request adds its listener from a pool thread
        mPreloadingListeners = Collections.synchronizedMap(new HashMap<String, PlayPreloadingListener>());
    }

    public static EventsCenter getInstance() {
        if (instance == null) {
            instance = new EventsCenter();
        }
        return instance;
    }

    public void setRetryDelayed(int retryDelayed) {
        this.retryDelayed = retryDelayed;
    }

    /**
     * Posting rather than calling directly moves listener callbacks off the pool threads that
     * report results and onto this handler's thread; tag and status travel in the message Bundle.
     */
    public void sendPreloadingEvent(String tag, StatusCode event) {
        Message msg = obtainMessage();
        msg.what = WHAT_PRELOADING;
        Bundle data = new Bundle();
        data.putString(EXTRA_TAG, tag);
        data.putSerializable(EXTRA_EVENT, event);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * Same as sendPreloadingEvent but routed to the present dispatcher.
     */
    public void sendPresentEvent(String tag, StatusCode event) {
        Message msg = obtainMessage();
        msg.what = WHAT_LOADING;
        Bundle data = new Bundle();
        data.putString(EXTRA_TAG, tag);
        data.putSerializable(EXTRA_EVENT, event);
        msg.setData(data);
        sendMessage(msg);
    }

    void setAutoLoadNextAd(boolean autoLoadNextAd) {
        this.autoLoadNextAd = autoLoadNextAd;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case WHAT_PRELOADING:
                String tag = msg.getData().getString(EXTRA_TAG);
                StatusCode event = (StatusCode) msg.getData().getSerializable(EXTRA_EVENT);
                receivedPreloading(tag, event);
                break;
            case WHAT_LOADING:
                tag = msg.getData().getString(EXTRA_TAG);
                event = (StatusCode) msg.getData().getSerializable(EXTRA_EVENT);
                receivedPresent(tag, event);
                break;
            default:
                break;
        }
    }

    private void receivedPreloading(String tag, StatusCode event) {
        switch (event) {
            // The downloaded payload text is parsed into a response; a null parse result counts as
            // a failure.
            case PRELOAD_PAYLOAD_SUCCESS:
                AdTracker adTracker = AdsHandler.getInstance().getTracker(tag);
                ZAdsResponse adsResponse = ResponseParser.parseResponseJson(adTracker.getPayloadText());
                if (adsResponse != null) {
                    adTracker.updateAdvertising(adsResponse);
                    // Each tracker gets its own DownloadTask on the shared thread-pool executor
                    // instead of the serial default, so several ads can download at once.
                    DownloadTask downloadTask = new DownloadTask();
                    // 并发下载
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adTracker);
                } else {
                    multiPreloadingListener.onLoadFailed(tag, event.code, event.toString());
                }
                break;
            case PRELOAD_FINISHED:
                multiPreloadingListener.onLoadFinished(tag);
                break;
            // Preview trackers already hold a response, so only the download is started; any
            // exception here is dropped.
            case PRELOAD_BATE_TEST:
                try {
                    adTracker = AdsHandler.getInstance().getTracker(tag);
                    DownloadTask downloadTask = new DownloadTask();
                    // 并发下载
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adTracker);
                } catch (Exception e) {
                    // ignore
                }
                break;
            default:
                // Every other preload status, such as NETWORK_ERROR or REQUEST_ERROR, is treated
                // as a failure.
                multiPreloadingListener.onLoadFailed(tag, event.code, event.toString());
                break;
        }
    }

    private void receivedPresent(String tag, StatusCode event) {
        switch (event) {
            case PRESENT_VIDEO_START:
                multiLoadingListener.onVideoStart(tag);
                break;
            case PRESENT_VIDEO_FINISHED:
                multiLoadingListener.onVideoFinished(tag);
                break;
            case PRESENT_SUCCESSFUL:
                multiLoadingListener.cysaRelIncentive(tag);
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                multiLoadingListener.onLandingPageInstallBtnClicked(tag);
                break;
            default:
                // Every unlisted present status is passed on as an ad error with its code.
                multiLoadingListener.onAdsError(tag, event.code, event.toString());
                break;
        }
    }

    /**
     * Translates tags back to ad unit ids and notifies the per-unit listener before the global
     * one.
     */
    private MultiPlayPreloadingListener multiPreloadingListener = new MultiPlayPreloadingListener() {
        @Override
        public void onLoadFinished(String tag) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayPreloadingListener listener = mPreloadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onLoadFinished();
            }

            // 修改 track 的预加载状态
            AdTracker adTracker = AdsHandler.getInstance().getTracker(tag);
            // Marks the tracker ready before the global listener runs.
            adTracker.setAdState(AdTracker.PRELOAD_SUCCESSFUL);

            if (mPreloadingListener != null) {
                mPreloadingListener.onLoadFinished(adUnitId);
            }
        }

        @Override
        public void onLoadFailed(String tag, int code, String message) {
            // 删除无效 ad
            AdTracker adTracker = AdsHandler.getInstance().getTracker(tag);
            // Removing the tracker lets the retry create a fresh one; otherwise requestAd would
            // return early on a tracker still marked PRELOADING.
            if (adTracker != null) {
                removeAd(tag);
            }

            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayPreloadingListener listener = mPreloadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onLoadFailed(code, message);
            }

            if (mPreloadingListener != null) {
                mPreloadingListener.onLoadFailed(adUnitId, code, message);
            }

            // 延迟 retryDelayed 秒后重新请求广告
            if (autoLoadNextAd) {
                PALog.d(TAG, "Auto load ad.");
                // Example: with retryDelayed 5, the re-request runs 5000 ms later on this
                // handler's thread, using the unit's stored listener and REQUEST_TYPE_AUTO. A unit
                // that keeps failing is retried at this interval until auto-load is turned off.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CysaRel.getInstance().requestCysaRel(adUnitId, mPreloadingListeners.get(adUnitId), BuildRequestParams.REQUEST_TYPE_AUTO);
                    }
                }, retryDelayed * 1000);

            }
        }
    };

    private MultiPlayLoadingListener multiLoadingListener = new MultiPlayLoadingListener() {

        @Override
        public void onVideoStart(String tag) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onVideoStart();
            }
            if (mLoadingListener != null) {
                mLoadingListener.onVideoStart(adUnitId);
            }

            // 广告开始播放时请求新的广告
            if (autoLoadNextAd) {
                // Raising the cache target from 1 to 2 makes requestCysaRel fetch one more ad
                // while the playing one still holds a tracker; a target of 2 minus 1 held tracker
                // gives one request.
                if (CysaRel.getInstance().getCacheCountPerUnitId() == 1) {
                    CysaRel.getInstance().setCacheCountPerUnitId(2);
                }
                CysaRel.getInstance().requestCysaRel(adUnitId, mPreloadingListeners.get(adUnitId), BuildRequestParams.REQUEST_TYPE_AUTO);
                PALog.d(TAG, "Auto load ad.");
            }
        }

        @Override
        public void onVideoFinished(String tag) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onVideoFinished();
            }
            if (mLoadingListener != null) {
                mLoadingListener.onVideoFinished(adUnitId);
            }
        }

        // The close-button flag must be read before removeAd, since the tracker and its
        // advertising are gone afterwards.
        @Override
        public void cysaRelIncentive(String tag) {
            // 显示关闭按钮的为插屏广告，不回调奖励
            boolean isInterstitial = AdsHandler.getInstance().getAdvertising(tag).getShowCloseBtn() > 0;

            // 移除已经播放完成的 ad
            removeAd(tag);

            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            // Interstitials skip both reward callbacks but still get onAdClosed.
            if (!isInterstitial && listener != null) {
                listener.cysaRelIncentive();
            }
            if (!isInterstitial && mLoadingListener != null) {
                mLoadingListener.cysaRelIncentive(adUnitId);
            }

            // 调用 adClosed() 回调
            onAdClosed(tag);
        }

        @Override
        public void onLandingPageInstallBtnClicked(String tag) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onLandingPageInstallBtnClicked();
            }
            // 不在 multiLoading 中回调这个结果
        }

        @Override
        public void onAdClosed(String tag) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onAdClosed();
            }
            // 不在 multiLoading 中回调这个结果
        }

        @Override
        public void onAdsError(String tag, int code, String message) {
            String adUnitId = AdTracker.tag2adUnitId(tag);
            // adUnitId 的回调
            PlayLoadingListener listener = mLoadingListeners.get(adUnitId);
            if (listener != null) {
                listener.onAdsError(code, message);
            }
            if (mLoadingListener != null) {
                mLoadingListener.onAdsError(adUnitId, code, message);
            }

            // PRESENT_ERROR_NOT_PRELOADED means nothing was shown, so no close is reported; every
            // other error also closes the ad.
            if (StatusCode.PRESENT_ERROR_NOT_PRELOADED.code != code) {
                // 调用 adClosed() 回调
                onAdClosed(tag);
            }
        }
    };

    /**
     * Does nothing when no tracker exists for the tag.
     */
    private void removeAd(String tag) {
        AdTracker adTracker = AdsHandler.getInstance().getTracker(tag);
        if (adTracker != null) {
            AdsHandler.getInstance().removeAdTracker(tag);
        }
    }

    void setMultiPreloadingListener(MultiPlayPreloadingListener listener) {
        mPreloadingListener = listener;
    }

    void setMultiLoadingListener(MultiPlayLoadingListener listener) {
        mLoadingListener = listener;
    }

    void addLoadingListener(String adUnitId, PlayLoadingListener listener) {
        mLoadingListeners.put(adUnitId, listener);
    }

    /**
     * Replaces any listener already stored for the id; auto-load retries read it back from here.
     */
    void addPreLoadingListener(String adUnitId, PlayPreloadingListener listener) {
        mPreloadingListeners.put(adUnitId, listener);
    }
}
