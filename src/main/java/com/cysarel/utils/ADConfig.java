/*
 * Stores a few device and configuration values in one private SharedPreferences file and reads
 * them back with fixed defaults. The first getInstance call builds the single instance from its
 * context, and later calls ignore their argument. Setters write through a shared editor and return
 * commit's result. getGoogleAdvertisingId returns the stored value at once and starts a background
 * refresh that saves with apply, so a new id is seen only by a later call.
 */
package com.cysarel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class ADConfig {
	private static final String TAG = "ADConfig";
	/**
	 * 本地 sp 的 name，对应本地的
	 * zplay.com.a.xml 文件
	 */
	private static final String SP_NAME = "zplay.com.a";
	private static final String ANDROID_ID = "zplay.com.b";
	private static final String WEBVIEW_USER_AGENT = "zplay.com.c";
	private static final String GOOGLE_ADVERTISING_ID = "zplay.com.d";
	private static final String DOWNLOAD_ID = "zplay.com.e";
	private static final String CONFIG_DEFAULT_RETRY_TIME = "zplay.com.f";
	private static final String CONFIG_NO_AD_RETRY_TIME = "zplay.com.g";
	private SharedPreferences sp;
	/**
	 * Every setter and the background task in getGoogleAdvertisingId share this one editor, so a
	 * commit or apply writes all edits pending on it at that moment.
	 */
	private SharedPreferences.Editor editor;
	private static ADConfig adConfig;
	private Context mCtx;
	
	public static synchronized ADConfig getInstance(Context ctx){
		if(adConfig == null){
			adConfig = new ADConfig(ctx);
		}
		return adConfig;
	}
	
	@SuppressLint("CommitPrefEdits")
	private ADConfig(Context ctx){
		sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
		mCtx = ctx;
	}
	
	boolean setAndroidId(String androidId){
		editor.putString(ANDROID_ID, androidId);
		return editor.commit();
	}
	
	public String getAndroidId(String defValue){
		return sp.getString(ANDROID_ID, defValue);
	}

	public boolean setWebViewUserAgent(String userAgent){
		editor.putString(WEBVIEW_USER_AGENT, userAgent);
		return editor.commit();
	}

	public String getWebViewUserAgent(String defValue){
		return sp.getString(WEBVIEW_USER_AGENT, defValue);
	}

	public boolean setDownloadId(Long id){
		editor.putLong(DOWNLOAD_ID, id);
		return editor.commit();
	}

	public Long getDownloadId(){
		return sp.getLong(DOWNLOAD_ID, 0L);
	}

	boolean setConfigDefaultRetryTime(int defaultRetryTime){
		editor.putInt(CONFIG_DEFAULT_RETRY_TIME, defaultRetryTime);
		return editor.commit();
	}
	
	public int getConfigDefaultRetryTime(){
		return sp.getInt(CONFIG_DEFAULT_RETRY_TIME, 30);//默认是30
	}
	
	boolean setConfigNoAdRetryTime(int noAdRetryTime){
		editor.putInt(CONFIG_NO_AD_RETRY_TIME, noAdRetryTime);
		return editor.commit();
	}
	
	public int getConfigNoAdRetryTime(){
		return sp.getInt(CONFIG_NO_AD_RETRY_TIME, 60);//默认是60
	}
	
	/**
	 * 异步刷新本地保存的广告id，立即返回上一次保存的值
	 */
	String getGoogleAdvertisingId(final String defValue){
		AsyncTaskTool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mCtx);
					// When no info comes back, the key is given null, which SharedPreferences
					// treats as removal, so later reads return their defValue.
					String advertId = null;
					if (idInfo != null) {
						advertId = idInfo.getId();
					}
					editor.putString(GOOGLE_ADVERTISING_ID, advertId);
					editor.apply();
				} catch (Throwable e) {
					PALog.d(TAG, e.getMessage());
				}
			}
		});
		return sp.getString(GOOGLE_ADVERTISING_ID, defValue);
	}
}
