/*
 * Collects device, system, network and location facts for the ad request. Most getters guard or
 * catch their own failure, so a missing permission or service yields "", "none" or zeros instead
 * of an exception. Identifiers come from TelephonyManager, WifiManager, Settings and Build, and
 * the Android ID is cached in ADConfig after its first read. requestPermissions only prompts an
 * Activity on Android 6.0 or later and does not wait for the answer, so getters called right after
 * it may still return empty values.
 */
package com.cysarel.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.cysarel.utils.location.LocationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 读取设备、系统与网络信息；返回的字符串不为 null，无权限时为 ""
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class SystemUtils {
    private static final String TAG = "SystemUtils";
    private static final int PERMISSION_REQUEST_CODE = 0x2005;
    private static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Holder for the request's location fields. All fields stay 0 without a fix, and
    // vertical_accuracy also stays 0 below Android 8.0.
    public static class Location {
        public double latitude;
        public double longitude;
        public double horizontal_accuracy;
        public double vertical_accuracy;
    }

    /**
     * 向 Activity 申请尚未授予的运行时权限，其他 Context 不处理
     */
    public static void requestPermissions(Context ctx) {
        // Only an Activity can show the prompt, and runtime permissions exist only from Android
        // 6.0 (M).
        if (!(ctx instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : RUNTIME_PERMISSIONS) {
            // Only permissions not yet granted are requested, so when all are granted no prompt
            // appears.
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ((Activity) ctx).requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    public static boolean isNetWorkAvailable(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        // A null active network, for example in airplane mode, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static String getUserAgent(Context ctx) {
        try {
            // WebSettings can throw where no WebView is available; the http.agent property is the
            // fallback, and "" is returned if that is unset too.
            return nonNull(WebSettings.getDefaultUserAgent(ctx));
        } catch (Exception e) {
            PALog.d(TAG, "default user agent not available", e);
            return nonNull(System.getProperty("http.agent"));
        }
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidVersionName() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public static String getDeviceType(Context ctx) {
        // Masks the size bits out of screenLayout. LARGE and XLARGE count as tablet, while SMALL,
        // NORMAL and UNDEFINED count as phone.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getModel() {
        return nonNull(Build.MODEL);
    }

    public static String getLanguage() {
        return nonNull(Locale.getDefault().getLanguage());
    }

    public static String getNetEnv(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        // Returns "none" when disconnected; any connected type other than wifi, ethernet included,
        // is reported as mobile.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getScreenMode(Context ctx) {
        // Any orientation other than landscape, undefined included, counts as portrait.
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public static String getManufacture() {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getBrand() {
        return nonNull(Build.BRAND);
    }

    public static String getMAC(Context ctx) {
        try {
            // The catch also covers a null WifiManager or null connection info, which would
            // otherwise throw a NullPointerException.
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return nonNull(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceID(Context ctx) {
        try {
            // getDeviceId throws a SecurityException without READ_PHONE_STATE; that case and a
            // null manager both give "". JobsTest expects "imei=" with an empty value.
            return nonNull(getTelephonyManager(ctx).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context ctx) {
        try {
            return nonNull(getTelephonyManager(ctx).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPLMN(Context ctx) {
        try {
            return nonNull(getTelephonyManager(ctx).getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 首次读取后保存在 ADConfig 中
     */
    public static String getAndroidID(Context ctx) {
        ADConfig config = ADConfig.getInstance(ctx);
        // An empty stored value counts as not cached, so an empty ID from Settings is read again
        // on the next call.
        String androidId = config.getAndroidId("");
        if (TextUtils.isEmpty(androidId)) {
            androidId = nonNull(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            config.setAndroidId(androidId);
        }
        return androidId;
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        try {
            // From Android 8.0 Build.getSerial needs READ_PHONE_STATE and throws without it; older
            // versions read the static field instead.
            return nonNull(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 尚无定位结果时各项为 0
     */
    public static Location getLocation(Context ctx) {
        Location result = new Location();
        // Uses LocationHandler's last known location; without one, the zeroed holder is returned.
        android.location.Location location = LocationHandler.getLocHandler().getLastKnownLocation(ctx);
        if (location != null) {
            result.latitude = location.getLatitude();
            result.longitude = location.getLongitude();
            result.horizontal_accuracy = location.getAccuracy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result.vertical_accuracy = location.getVerticalAccuracyMeters();
            }
        }
        return result;
    }

    private static NetworkInfo getActiveNetworkInfo(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager gives null, which callers treat as disconnected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static TelephonyManager getTelephonyManager(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String nonNull(String value) {
        // Shared guard that keeps every returned string non-null.
        return value == null ? "" : value;
    }
}
