/*
 * Event codes grouped by number: 2000 to 2004 for preload, 3000 to 3003 for presentation, 4001 for
 * presenting without a preload, and 5000 to 5004 for errors.
 */
package com.cysarel.constants;

/**
 * 事件状态码，toString() 为回调给接入方的信息
 */
public enum StatusCode {
    PRELOAD_FINISHED(2000, "preload finished"),
    PRELOAD_PAYLOAD_SUCCESS(2001, "ad payload received"),
    PRELOAD_BATE_TEST(2002, "preview ad received"),
    PRELOAD_NO_AD(2004, "no ad"),
    PRESENT_VIDEO_START(3000, "video start"),
    PRESENT_VIDEO_FINISHED(3001, "video finished"),
    PRESENT_SUCCESSFUL(3002, "present successful"),
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(3003, "install button clicked"),
    PRESENT_ERROR_NOT_PRELOADED(4001, "ad not preloaded"),
    UNKNOWN(5000, "UNKNOWN state"),
    CONTEXT_UNINITIALIZED(5001, "not initial context"),
    NETWORK_ERROR(5002, "network error"),
    REQUEST_ERROR(5003, "request error"),
    REQUIRE_STORAGE_PERMISSION(5004, "storage not available");

    /**
     * Public so callers can pass the number on; JobsTest expects 2004 as the failure code for a
     * unit that gets no ad.
     */
    public final int code;
    private final String msg;

    StatusCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return msg;
    }
}
