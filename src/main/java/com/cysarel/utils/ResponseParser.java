/*
 * Builds a ZAdsResponse from the ad server's JSON. The "video" and "landing_page" objects are read
 * through getJSONObject, so a missing one throws and the whole call returns null. Each tracker
 * list is read as a string, parsed as an array and added item by item. The "tracker" and
 * "interval" sections sit in their own try blocks, so their absence leaves the response intact.
 * Interval values are written into the ADConfig singleton rather than the response.
 */
package com.cysarel.utils;

import android.text.TextUtils;

import com.cysarel.entity.ZAdsResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {

    private static final String TAG = "ResponseParser";

    public static ZAdsResponse parseResponseJson(String json) {
        ZAdsResponse zAdsResponse = new ZAdsResponse();
        try {
            JSONObject rootObj = new JSONObject(json);
            // Any exception up to the inner try blocks, such as a tracker field that is not an
            // array, discards the whole response.
            JSONObject videoObj = rootObj.getJSONObject("video");
            JSONObject landingObj = rootObj.getJSONObject("landing_page");

            String url = videoObj.optString("url");
            zAdsResponse.setVideoUrl(url);

            String video_start_playing_trackers = getArrayJson(videoObj, "video_start_playing_trackers");
            JSONArray ja = new JSONArray(video_start_playing_trackers);
            for (int i = 0; i < ja.length(); i++) {
                zAdsResponse.addVideoStartPlayingTracker(ja.getString(i));
            }

            String clickTracks = getArrayJson(videoObj, "click_trackers");
            ja = new JSONArray(clickTracks);
            for (int i = 0; i < ja.length(); i++) {
                zAdsResponse.addClickTracker(ja.getString(i));
            }

            String video_ended_playing_trackers = getArrayJson(videoObj, "video_ended_playing_trackers");
            ja = new JSONArray(video_ended_playing_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addVideoEndedPlayingTracker(ja.getString(i));

            // optInt gives 0 when a countdown is absent, while force_close_button defaults to -1.
            int showCloseBtn = videoObj.optInt("show_close_button_countdown");
            zAdsResponse.setShowCloseBtn(showCloseBtn);

            int showStoreBtn = videoObj.optInt("show_install_button_countdown");
            zAdsResponse.setShowGotoStoreBtn(showStoreBtn);

            int showForceCloseBtn = videoObj.optInt("force_close_button", -1);
            zAdsResponse.setShowForceCloseBtn(showForceCloseBtn);

            String pageUrl = landingObj.optString("url");
            zAdsResponse.setLandingPageUrl(pageUrl);

            String landing_page_presented_trackers = getArrayJson(landingObj, "landing_page_presented_trackers");
            ja = new JSONArray(landing_page_presented_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addLandingPagePresentedTracker(ja.getString(i));

            String landing_page_dismissed_trackers = getArrayJson(landingObj, "landing_page_dismissed_trackers");
            ja = new JSONArray(landing_page_dismissed_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addLandingPageDismissedTracker(ja.getString(i));

            String click_to_action = landingObj.optString("click_to_action");
            // An absent click_to_action makes optString return "", which JSONObject cannot parse,
            // so this field must be present for any response to be returned.
            JSONObject click = new JSONObject(click_to_action);
            zAdsResponse.setClickAction(click.optString("action"));
            zAdsResponse.setClickActionUrl(click.optString("url"));
            zAdsResponse.setAppName(click.optString("app_name"));
            zAdsResponse.setClickTargetUrl(click.optString("target_url"));

            String download_start_trackers = getArrayJson(landingObj, "download_start_trackers");
            ja = new JSONArray(download_start_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addDownloadStartTracker(ja.getString(i));

            String download_finished_trackers = getArrayJson(landingObj, "download_finished_trackers");
            ja = new JSONArray(download_finished_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addDownloadFinishedTracker(ja.getString(i));

            String app_launched_trackers = getArrayJson(landingObj, "app_launched_trackers");
            ja = new JSONArray(app_launched_trackers);
            for (int i = 0; i < ja.length(); i++)
                zAdsResponse.addAppLaunchedTracker(ja.getString(i));

            // Failures here are swallowed. Fields set before the failing one are kept, and later
            // ones in this section stay unset.
            try {
                JSONObject tracker = rootObj.getJSONObject("tracker");

                String downloadStart = tracker.optString("download_start");
                zAdsResponse.setDownloadStart(downloadStart);

                String downloadEnd = tracker.optString("download_end");
                zAdsResponse.setDownloadEnd(downloadEnd);

                String forceClose = tracker.optString("force_close");
                zAdsResponse.setForceClose(forceClose);
            } catch (Exception e) {
            }

            try {
                JSONObject interval = rootObj.getJSONObject("interval");
                // If "interval" exists but a key is missing, optInt yields 0 and that 0 is still
                // stored in ADConfig.
                int noContentRetry = interval.optInt("no_content");
                ADConfig.getInstance(null).setConfigNoAdRetryTime(noContentRetry);

                int defaultRetry = interval.optInt("default");
                ADConfig.getInstance(null).setConfigDefaultRetryTime(defaultRetry);
            } catch (Exception e) {
            }

        } catch (Exception e) {
            PALog.d(TAG, "json parse error");
            zAdsResponse = null;
        }
        return zAdsResponse;
    }

    /**
     * Returns the field's text form, or "[]" when the object is null or the field is absent or
     * empty, so the callers' loops then run zero times.
     */
    private static String getArrayJson(JSONObject jsonOb, String name) {
        String result = "[]";
        if (jsonOb == null)
            return result;

        result = jsonOb.optString(name);
        if (TextUtils.isEmpty(result))
            result = "[]";

        return result;
    }
}
