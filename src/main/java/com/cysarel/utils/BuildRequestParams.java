/*
 * Collects app, device, screen, network, location and identifier values, plus the given app id, ad
 * unit id and request type, into a map, then joins them into one URL query string. buildGeoParam
 * supplies location only when the app's manifest asks for both location permissions, and ADConfig
 * supplies the advertising id. Errors are logged, not thrown, so callers get a string even when
 * collection fails part way.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.cysarel.BuildConfig;
import com.cysarel.encrypt.Encrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuildRequestParams {
	private static final String TAG = "BuildRequestParams";
	public static final String REQUEST_TYPE_AUTO = "sdk";
	public static final String REQUEST_TYPE_USER = "user";
	
	public static String buildRequestParams(Context ctx, String appId, String adUnitId, String requestType){
		Map<String, String> map = new HashMap<String, String>();
		try {
		    PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
		    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
		    PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		    DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		    int dpi = displayMetrics.densityDpi;
		    int screenWidth = displayMetrics.widthPixels;
		    int screenHeight = displayMetrics.heightPixels;
		    
		    // Built first so the four location values are ready; it returns zeros when the app
		    // does not declare both location permissions.
		    JSONObject object = buildGeoParam(ctx);
		    
		    map.put("app_id", appId);
		    map.put("ad_unit_id", adUnitId);
		    map.put("sdk_version", BuildConfig.VERSION_NAME);//版本号
		    map.put("app_name", packageManager.getApplicationLabel(applicationInfo).toString());
		    map.put("app_version", packageInfo.versionName);
		    map.put("app_bundle_id", ctx.getPackageName());
		    map.put("os_version", SystemUtils.getAndroidVersionName());
		    map.put("device_type", SystemUtils.getDeviceType(ctx));
		    map.put("device_model", SystemUtils.getModel());//获取手机型号
		    map.put("language", SystemUtils.getLanguage());//获取语言
		    map.put("dpi",String.valueOf(dpi));
		    map.put("width",String.valueOf(screenWidth));
		    map.put("height",String.valueOf(screenHeight));
		    map.put("network_connection_type", SystemUtils.getNetEnv(ctx));
		    map.put("orientation", SystemUtils.getScreenMode(ctx));
		    map.put("request_type", requestType);
		    
		    // optDouble gives NaN for a missing key, so if buildGeoParam failed before putting a
		    // value, the parameter is sent as NaN. The fallback of zero is sent as 0.0.
		    map.put("latitude", object.optDouble("latitude")+"");
		    map.put("longitude",  object.optDouble("longitude")+"");
		    map.put("horizontal_accuracy", object.optDouble("horizontal_accuracy")+"");
		    map.put("vertical_accuracy", object.optDouble("vertical_accuracy")+"");

		    //android特有
			map.put("user_agent", SystemUtils.getUserAgent(ctx));//获取userAgent
			map.put("manufacturer", SystemUtils.getManufacture());
			map.put("brand", SystemUtils.getBrand());
			// These identifiers pass through Encrypter.doMD5Encode first; plmn and serial are
			// added as read.
			map.put("mac_address", Encrypter.doMD5Encode(SystemUtils.getMAC(ctx)));
			map.put("imei", Encrypter.doMD5Encode(SystemUtils.getDeviceID(ctx)));
			map.put("imsi", Encrypter.doMD5Encode(SystemUtils.getIMSI(ctx)));
			map.put("android_id", Encrypter.doMD5Encode(SystemUtils.getAndroidID(ctx)));
			map.put("plmn",SystemUtils.getPLMN(ctx));
			// Uses the advertising id saved by an earlier call, or an empty string, because the
			// refresh started here finishes in the background.
			map.put("advertising_id", ADConfig.getInstance(ctx).getGoogleAdvertisingId(""));
		    map.put("serial",SystemUtils.getSerial());
		    // Returning inside the try sends the full map on success. On an exception, the same
		    // join below sends only the keys put before the failure.
		    return buildGetParamsNotEncode(map);
		} catch (Exception e) {
			PALog.d(TAG, e.getMessage());
		}
        // 保证出现问题的时候也能返回已收集到的url参数
        return buildGetParamsNotEncode(map);
    }
	
	/**
     * 从map生成get请求参数串
     */
    private static String buildGetParamsNotEncode(Map<String, String> map) {
        StringBuilder sbBuffer = new StringBuilder();
        // Key order is whatever the HashMap yields, not the order of the puts.
        for (String key : map.keySet()) {
            try {
            	// Values are URL-encoded as UTF-8, and keys are appended as they are; a null value is
            	// sent empty. Java always supports UTF-8.
            	String value = map.get(key);
            	sbBuffer.append(key).append("=").append(URLEncoder.encode(value == null ? "" : value, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
            	PALog.d(TAG, e.getMessage());
            }
        }
        String param = sbBuffer.toString();
        // Drops the last separator: a=1 and b=x y become a=1&b=x+y, and an empty map gives an
        // empty string.
        if (param.endsWith("&")) {
           param =  param.substring(0, param.length() - 1);
        }
        return param;
    }
    
    private static JSONObject buildGeoParam(Context ctx) {
        JSONObject geoJson = new JSONObject();
        try {
            boolean has_coarse_location = false;
            boolean has_fine_location = false;
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = null;
            try {
                String packageName = ctx.getPackageName();
                info = manager.getPackageInfo(packageName,
                        PackageManager.GET_PERMISSIONS);
            } catch (Exception e) {
            	PALog.d(TAG, e.getMessage());
            }
            String[] permissions = null;
            if (info != null) {
                permissions = info.requestedPermissions;
            }
            // requestedPermissions lists what the manifest declares, not what the user granted, so
            // this test can pass when location access is denied at runtime.
            if (permissions != null) {
                for (String p : permissions) {
                    if ("android.permission.ACCESS_COARSE_LOCATION".equals(p)) {
                        has_coarse_location = true;
                    }
                    if ("android.permission.ACCESS_FINE_LOCATION".equals(p)) {
                        has_fine_location = true;
                    }
                }
            }

            // Both permissions must be declared; with only one, all four values are 0.0.
            if (has_fine_location && has_coarse_location) {
                SystemUtils.Location location = SystemUtils.getLocation(ctx);
                geoJson.put("latitude", location.latitude);
                geoJson.put("longitude", location.longitude);
                geoJson.put("horizontal_accuracy", location.horizontal_accuracy);
                geoJson.put("vertical_accuracy", location.vertical_accuracy);
            } else {
                geoJson.put("latitude", 0.0);
                geoJson.put("longitude", 0.0);
                geoJson.put("horizontal_accuracy", 0.0);
                geoJson.put("vertical_accuracy", 0.0);
            }
        } catch (Exception e) {
        	PALog.d(TAG, e.getMessage());
        }
        return geoJson;
    }
}
