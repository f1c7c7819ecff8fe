/*
 * Reports a load result: a source string or an error code.
 */
package com.cysarel;

/**
 * description: 广告加载结果回调
 */
public interface PlayRequestListener {
    void onSuccess(String src);
    void onFiled(int code, String msg);
}
