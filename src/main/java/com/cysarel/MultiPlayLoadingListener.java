/*
 * Playback callbacks shared by all ad units: each carries the unit id, and the install-click and
 * close callbacks carry a tag instead.
 */
package com.cysarel;

/**
 * 所有广告位的播放回调
 */
public interface MultiPlayLoadingListener {
    void onVideoStart(String adUnitId);

    void onVideoFinished(String adUnitId);

    void onLandingPageInstallBtnClicked(String tag);

    void cysaRelIncentive(String adUnitId);

    void onAdClosed(String tag);

    void onAdsError(String adUnitId, int code, String msg);
}
