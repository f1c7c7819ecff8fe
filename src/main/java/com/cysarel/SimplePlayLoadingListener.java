/*
 * Implements PlayLoadingListener with empty callback bodies, letting a subclass override just the
 * playback, reward, install, close or error events it cares about.
 */
package com.cysarel;

/**
 * 播放回调简单实现
 */
public class SimplePlayLoadingListener implements PlayLoadingListener {

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoFinished() {

    }

    @Override
    public void cysaRelIncentive() {

    }

    @Override
    public void onLandingPageInstallBtnClicked() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdsError(int code, String msg) {

    }
}
