/*
 * Preload outcome for a single ad unit; a failure carries a code and a message.
 */
package com.cysarel;

/**
 * 单个广告位的预加载结果回调
 */
public interface PlayPreloadingListener {
    void onLoadFinished();

    void onLoadFailed(int code, String msg);
}
