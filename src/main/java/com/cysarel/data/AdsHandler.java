/*
 * Keeps one shared registry of ad trackers and looks them up by exact tag, or by the ad unit id
 * that AdTracker.tag2adUnitId cuts from each tag. The instance methods are synchronized on the
 * handler, so none of them changes the set while another is iterating it. destroy empties the set
 * and drops the instance, and the next getInstance builds a new, empty one.
 */
package com.cysarel.data;

import android.text.TextUtils;

import com.cysarel.entity.AdTracker;
import com.cysarel.entity.ZAdsResponse;

import java.util.HashSet;
import java.util.Set;

public class AdsHandler {
	/**
	 * AdTracker does not override equals or hashCode, so the set compares trackers by object.
	 * Adding the same tracker twice keeps one entry. Two trackers with equal tags both stay, and
	 * tag lookups return whichever one the iteration meets first.
	 */
	private Set<AdTracker> mAdTrackers;
	private static AdsHandler instance;

	private AdsHandler() {
		mAdTrackers = new HashSet<AdTracker>();
	}

	public static synchronized AdsHandler getInstance() {
		if (instance == null)
			instance = new AdsHandler();

		return instance;
	}

	/**
	 * 添加广告容器
	 * @param adTracker 广告Tracker
	 */
	public synchronized void addAdTracker(AdTracker adTracker){
        if (adTracker != null) {
            mAdTrackers.add(adTracker);
        }
	}

	/**
	 * 传入的tag（容器的唯一id），获取其广告内容
	 * @param tag 容器唯一id
	 * @return 广告内容
	 */
	public synchronized ZAdsResponse getAdvertising(String tag) {
		for (AdTracker adTracker : mAdTrackers) {
		    if (TextUtils.equals(tag, adTracker.getTag())) {
		    	return adTracker.getAdvertising();
		    }
		}

		return null;
	}

	/**
	 * 删除容器
	 * @param tag 容器唯一id
	 * @return 操作结果
	 */
	public synchronized boolean removeAdTracker(String tag){
		AdTracker targetTracker = getTracker(tag);

		if (targetTracker == null)
			return false;

		return mAdTrackers.remove(targetTracker);
	}
	
	/**
	 * 根据容器唯一id获取指定的的容器
	 * @param tag 容器唯一id
	 * @return 广告数据容器
	 */
	public synchronized AdTracker getTracker(String tag) {
		for (AdTracker adTracker : mAdTrackers) {
		    if (TextUtils.equals(tag, adTracker.getTag())) {
		    	return adTracker;
		    }
		}

		return null;
	}
	
	/**
	 * 获取一个准备就绪可以展示的容器
	 * @param slot 广告位id
	 * @return 广告数据容器
	 */
	public synchronized AdTracker getCanPresentTracker(String slot) {
		for (AdTracker targetTracker : mAdTrackers) {
			// A tag such as unitA_2uid_1a2b3c4d yields unitA. A tag that does not split into
			// exactly two parts yields an empty id, which matches only an empty slot.
			if (TextUtils.equals(slot, AdTracker.tag2adUnitId(targetTracker.getTag()))
					&& targetTracker.getAdState() == AdTracker.PRELOAD_SUCCESSFUL) {
				return targetTracker;
			}
		}
		return null;
	}

	/**
     * 取得某广告位下容器的数量
     * @param slot 广告位id
     * @return 容器数量
     */
    public synchronized int getTrackerCount(String slot) {
        int count = 0;
        for (AdTracker adTracker : mAdTrackers) {
            String adUnitId = AdTracker.tag2adUnitId(adTracker.getTag());
            if (TextUtils.equals(slot, adUnitId)) {
                count++;
            }
        }

        return count;
    }
    
	public synchronized void destroy() {
		mAdTrackers.clear();
		instance = null;
	}
}
