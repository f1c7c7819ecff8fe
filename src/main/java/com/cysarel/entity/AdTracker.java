package com.cysarel.entity;

import android.text.TextUtils;

import com.cysarel.utils.FileStore;
import com.cysarel.utils.StringUtils;

import java.io.File;
import java.util.UUID;

/**
 * 每一个视频广告的容器
 */
public class AdTracker {
	/**
	 * State codes read by getAdState(). A new tracker starts at 0, which matches none of them.
	 */
	public static final int PRELOADING = 0x0010;
	public static final int PRELOAD_SUCCESSFUL = 0x0011;
	public static final int PRELOAD_FAILED = 0x0012;
	public static final int OUT_OF_DATE = 0x0020;
	
	private final String tag;
	private ZAdsResponse mAdInfo;
	private String mPayloadText;
	private int mAdState;

	public AdTracker(String tag) {
		this.tag = tag;
		this.mAdInfo = new ZAdsResponse();
	}

	/**
	 * 获取容器id
	 * @return 广告容器id
	 */
	public String getTag() {
		return tag;
	}
	
	/**
	 * 获取广告信息体
	 * @return 广告信息体
	 */
	public ZAdsResponse getAdvertising() {
		return mAdInfo;
	}

	/**
	 * 获取本地的缓存地址
	 * @return 本地缓存路径
	 */
	public String getCachePath() {
		// Trackers with the same video URL resolve to the same cache directory.
		return FileStore.getInstance(null).getCacheDir() + File.separator + dirFromAdvertisingPage();
	}

	private String dirFromAdvertisingPage() {
		// Without a video URL the literal text "null" is hashed, so all such trackers share one
		// directory.
		String path = "null";
		if (mAdInfo != null
		        && !TextUtils.isEmpty(mAdInfo.getVideoUrl())) {
			path = mAdInfo.getVideoUrl();
		}
		return StringUtils.md5(path).substring(0, 9);
	}
	
	/**
	 * 更新广告内容信息
	 * @param advertising 广告数据
	 */
	public void updateAdvertising(ZAdsResponse advertising) {
		this.mAdInfo = advertising;
	}
	
	/**
	 * 设置广告payload内容
	 * @param payloadText payload内容
	 */
	public void setPayloadText(String payloadText) {
		this.mPayloadText = payloadText;
	}
	
	/**
	 * 获取广告payload内容
	 * @return payload内容
	 */
	public String getPayloadText() {
		return this.mPayloadText;
	}
	
	/**
	 * 设置广告容器状态
	 * @param state 状态码
	 */
	public void setAdState(int state) {
		this.mAdState = state;
	}
	
	/**
	 * 获取广告容器状态
	 * @return 状态码
	 */
	public int getAdState() {
		return this.mAdState;
	}

	/**
	 * 从tag中取得adunitid
	 *
	 * @param tag 容器 id
	 * @return AdUnitid
	 */
	public static String tag2adUnitId(String tag) {
	    // Example: "slot1_2uid_1a2b3c4d" gives "slot1". A tag with no separator, two separators,
	    // or nothing after the separator gives "".
	    String[] result = tag.split("_2uid_");
		if (result.length != 2)
			return "";

		return result[0];
	}

	/**
	 * 将id和 8位的uuid组装成tag
	 *
	 * @param adUnitId id
	 * @return 容器 id
	 */
	public static String adUnitId2tag(String adUnitId) {
		// Appends the first 8 characters of a random UUID. An adUnitId that already contains
		// "_2uid_" cannot be read back by tag2adUnitId.
		return adUnitId + "_2uid_" + UUID.randomUUID().toString().substring(0, 8);
	}
}
