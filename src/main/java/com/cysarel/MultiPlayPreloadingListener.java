/*
 * Preload outcome for any ad unit, reported with that unit's id.
 */
package com.cysarel;

/**
 * 所有广告位的预加载结果回调
 */
public interface MultiPlayPreloadingListener {
    void onLoadFinished(String adUnitId);

    void onLoadFailed(String adUnitId, int code, String msg);
}
