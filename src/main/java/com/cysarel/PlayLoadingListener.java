/*
 * Playback callbacks for a single ad unit, so no unit id is passed.
 */
package com.cysarel;

/**
 * 单个广告位的播放回调
 */
public interface PlayLoadingListener {
    void onVideoStart();

    void onVideoFinished();

    void cysaRelIncentive();

    void onLandingPageInstallBtnClicked();

    void onAdClosed();

    void onAdsError(int code, String msg);
}
