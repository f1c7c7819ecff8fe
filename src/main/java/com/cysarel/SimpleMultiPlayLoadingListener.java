/*
 * Implements MultiPlayLoadingListener with empty callback bodies, so a subclass can override only
 * the ad events it needs, each keyed by an ad unit id or tag.
 */
package com.cysarel;

public class SimpleMultiPlayLoadingListener implements MultiPlayLoadingListener {

    @Override
    public void onVideoStart(String adUnitId) {

    }

    @Override
    public void onVideoFinished(String adUnitId) {

    }

    @Override
    public void onLandingPageInstallBtnClicked(String tag) {

    }

    @Override
    public void cysaRelIncentive(String adUnitId) {

    }

    @Override
    public void onAdClosed(String tag) {

    }

    @Override
    public void onAdsError(String adUnitId, int code, String msg) {

    }
}
