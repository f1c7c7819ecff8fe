/*
 * End-to-end tests of each SDK job, built on SdkTestCase's server, preload and present helpers,
 * Recorder event lists and hit waits. Each test starts from CysaRel.init or a preload and drives
 * Android's side by hand: started intents, looper time, dialogs and WebView client calls. It then
 * checks both the host callbacks and the report hits the server logged. Main-looper time is
 * simulated with idleFor, so delayed retries and the close button need no real waiting. Work off
 * the main thread is awaited with waitFor, waitForHit and short sleeps.
 */
package com.cysarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.BuildRequestParams;
import com.cysarel.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job the SDK offers, run from its start as a host app and Android do. */
public class JobsTest extends SdkTestCase {

    /**
     * Leaves a file in the cache folder as an earlier run would, then expects init to delete it
     * and register the returned object as the singleton.
     */
    @Test
    public void initRemovesCachedAdsOfAnEarlierRun() throws Exception {
        // The path sits under playable_cache in the files directory, the folder FileStore uses, so
        // the test passes only if init roots FileStore there.
        File stale = new File(app.getFilesDir(), "playable_cache/0123abcde/page.html");
        // Both steps must succeed, or a missing file would make the later check pass trivially.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());

        CysaRel cysaRel = CysaRel.init(app, "app1");

        assertFalse(stale.exists());
        assertSame(cysaRel, CysaRel.getInstance());
    }

    /**
     * Expects both cached pages, the video page and the landing page, to have their remote script
     * and stylesheet rewritten to local file URLs.
     */
    @Test
    public void preloadCachesBothPagesWithTheirResources() throws Exception {
        Recorder recorder = preload(SERVED);

        assertEquals(asList("loaded"), recorder.events);
        assertTrue(CysaRel.getInstance().canPresentAd(SERVED));
        for (String path : asList(readyTracker().getAdvertising().getVideoHtmlCachePath(),
                readyTracker().getAdvertising().getLandingPageCachePath())) {
            String page = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            String dir = new File(path).getParent();
            // A cached resource is named by the MD5 of its full remote URL plus "_" and the last
            // path segment, e.g. <md5>_ad.js, in the page's own folder.
            String script = StringUtils.md5(server.address() + "/res/ad.js") + "_ad.js";
            assertTrue(page.contains("src=\"file://" + dir + "/" + script + "\""));
            assertTrue(page.contains("href=\"file://" + dir + "/" + StringUtils.md5(server.address() + "/res/ad.css") + "_ad.css\""));
            // No reference to the server may be left in either page.
            assertFalse(page.contains(server.address()));
            assertTrue(new File(dir, script).isFile());
        }
        // Download reports arrive asynchronously, so the end report is awaited; by then the start
        // report must already be logged.
        waitForHit("download_end:" + SERVED + ":ok");
        assertTrue(server.hits().contains("download_start:" + SERVED));
    }

    /**
     * Expects the events start, finished, reward and closed, in that order. The WebView must
     * switch to the cached landing page after the mediationEnd step, and the close step must
     * finish the activity.
     */
    @Test
    public void presentPlaysVideoThenLandingPageThenRewardsAndCloses() throws Exception {
        Recorder recorder = preload(SERVED);
        PlayableADActivity activity = present(recorder);

        js(activity, "mediationStart");
        js(activity, "mediationEnd");
        // The landing page must be loaded from its cached file path.
        assertEquals("file://" + readyTracker().getAdvertising().getLandingPageCachePath(),
                shadowOf(webView(activity)).getLastLoadedUrl());
        js(activity, "closeWebView");

        assertEquals(asList("loaded", "start", "finished", "reward", "closed"), recorder.events);
        assertTrue(activity.isFinishing());
        // Each playback step must also be reported to the server.
        for (String hit : asList("video_start", "video_end", "landing_presented", "landing_dismissed")) {
            waitForHit(hit + ":" + SERVED);
        }
    }

    /**
     * Expects a view intent for the target package's market details page, the install callback,
     * and both click reports.
     */
    @Test
    public void installButtonOpensTheMarketPageOfTheTargetPackage() throws Exception {
        Recorder recorder = preload(SERVED);
        PlayableADActivity activity = present(recorder);
        js(activity, "mediationEnd");

        js(activity, "goInstallApp");

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.playable", market.getDataString());
        assertTrue(recorder.events.contains("install"));
        waitForHit("click:" + SERVED);
        waitForHit("click_action:" + SERVED);
    }

    /**
     * The close button starts hidden and is shown after the configured delay.
     */
    @Test
    public void forceCloseAsksFirstAndEndsWithoutReward() throws Exception {
        Recorder recorder = preload(SERVED);
        PlayableADActivity activity = present(recorder);
        View closeButton = ((ViewGroup) webView(activity).getParent()).getChildAt(2);
        assertEquals(View.GONE, closeButton.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // force_close_button: 5
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        closeButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "Continue" only dismisses the dialog, and the ad keeps running.
        click(dialog, "Continue");
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The second click reuses the same dialog variable, so this relies on the same dialog
        // being shown again.
        closeButton.performClick();
        click(dialog, "Close");

        // A forced close gives only the closed event, with no start, finished or reward.
        assertEquals(asList("loaded", "closed"), recorder.events);
        assertTrue(activity.isFinishing());
        waitForHit("force_close:" + SERVED);
    }

    /**
     * On the video page, back goes through WebView history and is consumed. On the landing page,
     * back is consumed without going back or finishing.
     */
    @Test
    public void backKeyGoesBackWithinPagesButNeverLeavesTheLandingPage() throws Exception {
        PlayableADActivity activity = present(preload(SERVED));
        WebView webView = webView(activity);
        // Robolectric loads no page, so the finished callback for the cached video page is
        // delivered by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "file://" + readyTracker().getAdvertising().getVideoHtmlCachePath());
        shadowOf(webView).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        js(activity, "mediationEnd");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The count stays at 1: no goBack happens on the landing page, even though history says it
        // could.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /**
     * Expects a message naming the error type, and the handler to be cancelled whichever button is
     * pressed.
     */
    @Test
    public void certificateErrorIsShownAndThePageIsNotLoaded() throws Exception {
        PlayableADActivity activity = present(preload(SERVED));
        WebView webView = webView(activity);
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("ad", "ca", "20200101000000Z", "20210101000000Z");

        // Each button gets its own error and its own dialog.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                    new SslError(SslError.SSL_EXPIRED, certificate, "https://ads.example/"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The certificate has expired. The page is not loaded.", shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // One cancel per button, and never a proceed.
        assertEquals(asList("cancel", "cancel"), answers);
    }

    /**
     * Only a completed download whose id matches the one stored in ADConfig produces an APK
     * install intent; id 8 is ignored.
     */
    @Test
    public void receiverInstallsOnlyTheSdksOwnDownload() {
        ADConfig.getInstance(app).setDownloadId(7L);
        PlayableReceiver receiver = new PlayableReceiver();

        receiver.onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 8L));
        assertNull(shadowOf(app).getNextStartedActivity());

        receiver.onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Multi listeners must receive every unit's events even when each request passes a null
     * listener.
     */
    @Test
    public void multiListenersHearEveryUnit() throws Exception {
        CysaRel cysaRel = CysaRel.init(app, "app1");
        cysaRel.setAutoLoadAd(false);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        cysaRel.setMultiPreloadingListener(new MultiPlayPreloadingListener() {
            @Override
            public void onLoadFinished(String adUnitId) {
                heard.add("loaded " + adUnitId);
            }

            @Override
            public void onLoadFailed(String adUnitId, int code, String msg) {
                heard.add("failed " + adUnitId + " " + code);
            }
        });
        cysaRel.setMultiLoadingListener(new SimpleMultiPlayLoadingListener() {
            @Override
            public void cysaRelIncentive(String adUnitId) {
                heard.add("reward " + adUnitId);
            }
        });

        cysaRel.requestCysaRel(SERVED, null);
        cysaRel.requestCysaRel(UNSERVED, null);
        // One load and one failure are expected; their order depends on network timing, so they
        // are checked with containsAll.
        waitFor(() -> heard.size() == 2);
        // No per-unit listener is given here, so the reward must reach the multi listener as the
        // third event.
        PlayableADActivity activity = present(null);
        js(activity, "closeWebView");

        // 2004 is PRELOAD_NO_AD's code.
        assertTrue(heard.containsAll(asList("loaded " + SERVED, "failed " + UNSERVED + " 2004")));
        assertEquals("reward " + SERVED, heard.get(2));
    }

    /**
     * A no-ad answer schedules a retry 60 seconds later while auto-load is on. Turning auto-load
     * off stops further retries but not one already scheduled.
     */
    @Test
    public void autoLoadAsksAgainAfterTheNoAdDelayOnlyWhileOn() throws Exception {
        CysaRel cysaRel = CysaRel.init(app, "app1");
        Recorder recorder = new Recorder();
        cysaRel.requestCysaRel(UNSERVED, recorder);
        waitFor(() -> !recorder.events.isEmpty());

        // At 59 simulated seconds only the first request has reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59)); // no-ad retry: 60 s
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(server.hits(), "ad:" + UNSERVED));
        cysaRel.setAutoLoadAd(false); // the retry already set still runs, its failure sets none
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The retry fires at 61 seconds in total, and its failure reaches the recorder as the
        // second event.
        waitFor(() -> recorder.events.size() == 2);

        // Another 61 seconds without auto-load adds no request, so the count stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(200);
        assertEquals(2, Collections.frequency(server.hits(), "ad:" + UNSERVED));
    }

    /**
     * The query has 30 key=value pairs. Unavailable values still appear, e.g. "imei=" with an
     * empty value, and "latitude=0.0" without a fix.
     */
    @Test
    public void requestSendsTheDeviceParameters() {
        CysaRel.init(app, "app1");
        List<String> params = asList(BuildRequestParams.buildRequestParams(app, "app1", SERVED, "user").split("&"));

        assertEquals(30, params.size());
        assertTrue(params.containsAll(asList("app_id=app1", "ad_unit_id=" + SERVED, "app_version=2.0.5",
                "app_bundle_id=com.cysarel", "device_model=" + android.os.Build.MODEL, "imei=", "latitude=0.0")));

        // an app without a version name
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        // A null versionName must give an empty app_version and leave the count at 30.
        params = asList(BuildRequestParams.buildRequestParams(app, "app1", SERVED, "user").split("&"));
        assertEquals(30, params.size());
        assertTrue(params.containsAll(asList("app_version=", "ad_unit_id=" + SERVED)));
    }

    /**
     * With a host Activity as the context and auto permission requests on, a request prompts for
     * READ_PHONE_STATE and still sends the ad request.
     */
    @Test
    public void autoRequestPermissionsAsksTheHostActivity() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CysaRel cysaRel = CysaRel.init(host, "app1");
        cysaRel.setAutoLoadAd(false);
        cysaRel.enableAutoRequestPermissions(true);

        cysaRel.requestCysaRel(UNSERVED, null);

        assertTrue(Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.READ_PHONE_STATE));
        waitForHit("ad:" + UNSERVED);
    }

    /**
     * destroy must clear the singleton and drop the pending retry; a later init then starts a
     * fresh instance.
     */
    @Test
    public void destroyDropsTheInstanceThePendingRetryAndAutoLoad() throws Exception {
        CysaRel first = CysaRel.init(app, "app1");
        Recorder failed = new Recorder();
        first.requestCysaRel(UNSERVED, failed);
        waitFor(() -> !failed.events.isEmpty());
        first.destroy();
        assertNull(CysaRel.getInstance());
        // the retry set before destroy() must not run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        CysaRel second = CysaRel.init(app, "app1");
        // init after destroy must build a new instance instead of returning the old one.
        assertNotSame(first, second);
        Recorder recorder = new Recorder();
        second.requestCysaRel(UNSERVED, recorder);
        waitFor(() -> !recorder.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(200);
        // Across both instances and 122 simulated seconds, only two requests for the unit may
        // reach the server.
        assertEquals(2, Collections.frequency(server.hits(), "ad:" + UNSERVED));
    }

    /**
     * For a preview, the listener comes first and the source id second. An unknown id fails with
     * code -1, and a known one loads and plays.
     */
    @Test
    public void previewBySourceIdLoadsAndPresents() throws Exception {
        CysaRel cysaRel = CysaRel.init(app, "app1");
        cysaRel.setAutoLoadAd(false);
        Recorder unknown = new Recorder();
        cysaRel.requestCysaRel(unknown, "no_such_src");
        Recorder recorder = new Recorder();
        cysaRel.requestCysaRel(recorder, SERVED);
        waitFor(() -> !recorder.events.isEmpty() && !unknown.events.isEmpty());

        cysaRel.presentPlayableAd(recorder);
        Intent started = shadowOf(app).getNextStartedActivity();
        PlayableADActivity activity = Robolectric.buildActivity(PlayableADActivity.class, started).setup().get();
        js(activity, "mediationStart");

        assertEquals(asList("failed -1"), unknown.events);
        assertEquals(asList("loaded", "start"), recorder.events);
    }

    /**
     * Clicks the dialog view showing the given text, then drains the looper so the click's posted
     * effects, such as dismissal, happen before the assertions.
     */
    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
