/*
 * Checks the SDK's rules one by one, each on fresh state from SdkTestCase. Helpers with no I/O are
 * called directly: tag encoding, response parsing, HTML resource scanning, the tracker registry
 * and request parameters. Preload, download, present and install run end to end against the local
 * AdServer. Flow tests assert the exact order of events a Recorder collected and wait for tracker
 * hits the server records, because the SDK reports from background threads through the main
 * looper. Most flow tests turn auto-load off, so a finished ad does not trigger a further request
 * that would add events or ad hits.
 */
package com.cysarel;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.AdTracker;
import com.cysarel.entity.ZAdsResponse;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.BuildRequestParams;
import com.cysarel.utils.DownloadTask;
import com.cysarel.utils.HtmlFetcher;
import com.cysarel.utils.ResponseParser;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends SdkTestCase {

    @Test
    public void tagCarriesTheAdUnitIdOnly() {
        // A tag made for a unit decodes back to that unit, yet two tags made for the same unit
        // differ, so a tag names one ad instance while still carrying its unit.
        String tag = AdTracker.adUnitId2tag("slot_1");
        assertEquals("slot_1", AdTracker.tag2adUnitId(tag));
        assertFalse(tag.equals(AdTracker.adUnitId2tag("slot_1")));
        // Strings not produced by adUnitId2tag, such as a bare unit id, decode to an empty string
        // rather than null.
        assertEquals("", AdTracker.tag2adUnitId("slot_1"));
        assertEquals("", AdTracker.tag2adUnitId("a_2uid_b_2uid_c"));
    }

    @Test
    public void responseParserReadsKeysWithDefaultsAndRejectsBadAnswers() {
        // The config singleton is taken before parsing; the later assertions show the parser
        // writes retry intervals into this same instance.
        ADConfig config = ADConfig.getInstance(app);
        ZAdsResponse ad = ResponseParser.parseResponseJson("{\"video\":{\"url\":\"v\",\"click_trackers\":[\"c1\",\"c2\"]},"
                + "\"landing_page\":{\"url\":\"l\",\"click_to_action\":{\"action\":\"builtin_system\",\"target_url\":\"t\"}}}");
        assertEquals("v", ad.getVideoUrl());
        assertEquals("l", ad.getLandingPageUrl());
        assertEquals(asList("c1", "c2"), ad.getClickTrackers());
        // Absent keys take defaults: an absent tracker list reads as empty, the force-close-button
        // setting as -1, the close-button countdown as 0 and the force-close tracker as null.
        assertTrue(ad.getVideoStartPlayingTrackers().isEmpty());
        // builtin_system in click_to_action.action makes isBuiltinSystem true, and target_url is
        // read from that same object.
        assertTrue(ad.isBuiltinSystem());
        assertEquals("t", ad.getClickTargetUrl());
        assertEquals(-1, ad.getShowForceCloseBtn());
        assertEquals(0, ad.getShowCloseBtn());
        assertNull(ad.getForceClose());
        // No answer so far had an interval key, so the no-ad retry time still reads 60.
        assertEquals(60, config.getConfigNoAdRetryTime());

        // The smallest accepted answer has video and a landing_page that holds click_to_action,
        // and all three may be empty objects; its interval object updates the config, here
        // no_content 90 and default 15.
        ResponseParser.parseResponseJson("{\"video\":{},\"landing_page\":{\"click_to_action\":{}},"
                + "\"interval\":{\"no_content\":90,\"default\":15}}");
        assertEquals(90, config.getConfigNoAdRetryTime());
        assertEquals(15, config.getConfigDefaultRetryTime());

        // A body that is not JSON, one without landing_page and one whose landing_page lacks
        // click_to_action all give null instead of a partial ad.
        assertNull(ResponseParser.parseResponseJson("not json"));
        assertNull(ResponseParser.parseResponseJson("{\"video\":{}}"));
        assertNull(ResponseParser.parseResponseJson("{\"video\":{},\"landing_page\":{}}"));
    }

    @Test
    public void htmlFetcherFindsAbsoluteResourceAddresses() {
        // Only http and https addresses in link href, script src and img src are kept, whether
        // single or double quoted; the relative img src and the anchor href are not collected.
        String html = "<link rel=\"stylesheet\" href=\"http://h/a.css\"><script src=\"https://h/b.js\"></script>"
                + "<img src='http://h/c.png'><img src=\"local.png\"><a href=\"http://h/page\">x</a>";
        // The result is compared as a set, so order is not checked.
        assertEquals(new HashSet<>(asList("http://h/a.css", "https://h/b.js", "http://h/c.png")), HtmlFetcher.getUrlsFrom(html));
        // Null HTML gives null, not an empty set.
        assertNull(HtmlFetcher.getUrlsFrom(null));
    }

    @Test
    public void adsHandlerFindsReadyAdsAndCountsPerUnit() {
        AdsHandler handler = AdsHandler.getInstance();
        // Unit a gets two trackers, one still loading and one loaded; unit b gets one, and one
        // more tracker has a tag that holds no unit.
        AdTracker loading = new AdTracker(AdTracker.adUnitId2tag("a"));
        loading.setAdState(AdTracker.PRELOADING);
        AdTracker ready = new AdTracker(AdTracker.adUnitId2tag("a"));
        ready.setAdState(AdTracker.PRELOAD_SUCCESSFUL);
        AdTracker other = new AdTracker(AdTracker.adUnitId2tag("b"));
        other.setAdState(AdTracker.PRELOAD_SUCCESSFUL);
        for (AdTracker tracker : asList(loading, ready, other, new AdTracker("malformed"))) {
            handler.addAdTracker(tracker);
        }

        // Only a tracker in PRELOAD_SUCCESSFUL state for the asked unit is presentable. The count
        // for a includes the loading one, so it is 2; b's tracker and the malformed tag are not
        // counted.
        assertSame(ready, handler.getCanPresentTracker("a"));
        assertEquals(2, handler.getTrackerCount("a"));
        // Removal by tag reports true. Unit a then holds only the loading tracker, which is not
        // presentable, so the lookup gives null, as it does for unit c, which never had one.
        assertTrue(handler.removeAdTracker(ready.getTag()));
        assertNull(handler.getCanPresentTracker("a"));
        assertNull(handler.getCanPresentTracker("c"));
    }

    @Test
    public void cacheCountKeepsSeveralAdsAndReusesCachedFiles() throws Exception {
        // The first preload gives one loaded event and one tracker; raising the per-unit cache
        // count to 2 lets a second request fill a second place, reported to the same recorder.
        Recorder recorder = preload(SERVED);
        CysaRel.getInstance().setCacheCountPerUnitId(2);
        CysaRel.getInstance().requestCysaRel(SERVED, recorder);
        waitFor(() -> recorder.events.size() == 2);

        assertEquals(asList("loaded", "loaded"), recorder.events);
        assertEquals(2, AdsHandler.getInstance().getTrackerCount(SERVED));
        // The download_end tracker shows the first download fetched its files (state ok) and the
        // second found them cached (state cache).
        waitForHit("download_end:" + SERVED + ":ok");
        waitForHit("download_end:" + SERVED + ":cache");
    }

    @Test
    public void downloadKeepsEachResourceApartOrDropsTheAdOnANetworkError() throws Exception {
        // Auto-load is off, so no request follows a finished download.
        CysaRel.init(app, "app1").setAutoLoadAd(false);
        HttpServer pages = startPages();
        String base = "http://127.0.0.1:" + pages.getAddress().getPort();
        int closedPort;
        // Binding port 0 picks a free port; the socket closes when the try block ends, and the
        // test relies on nothing listening there afterwards, so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            Recorder loaded = new Recorder();
            // The /page landing page loads two scripts named ad.js from different folders.
            AdTracker tracker = download(loaded, base + "/page");
            assertEquals(asList("loaded"), loaded.events);
            // The cached landing page points each script at a local file; reading them in order
            // must give /a/ad.js then /b/ad.js. So same-named resources are stored apart, and the
            // chunked one, sent with no length, is saved whole.
            Matcher files = Pattern.compile("src=\"file://([^\"]+)\"").matcher(read(tracker.getAdvertising().getLandingPageCachePath()));
            List<String> contents = new ArrayList<>();
            while (files.find()) {
                contents.add(read(files.group(1)));
            }
            assertEquals(asList("/a/ad.js", "/b/ad.js"), contents);

            // a missing page, a refused connection, a missing resource
            for (String page : asList(server.address() + "/page/missing", "http://127.0.0.1:" + closedPort + "/page", base + "/broken")) {
                Recorder failed = new Recorder();
                download(failed, page);
                // Each failing case gives exactly one onLoadFailed with code 5002 and no loaded
                // event; the page address is the assertion message, so a failure names its case.
                assertEquals(page, asList("failed 5002"), failed.events);
            }
        } finally {
            pages.stop(0);
        }
        // Four trackers were added for the unit and only the successful one remains, so each
        // failed download removed its own tracker.
        assertEquals(1, AdsHandler.getInstance().getTrackerCount(SERVED));
        // A failed download still reports download_end, with state error.
        waitForHit("download_end:" + SERVED + ":error");
    }

    @Test
    public void errorsOfPreloadAndPresent() throws Exception {
        Recorder notPreloaded = new Recorder();
        CysaRel.init(app, "app1").setAutoLoadAd(false);
        // Presenting with nothing preloaded reports error 4001 through the main looper, which is
        // idled before the check.
        CysaRel.getInstance().presentPlayableAD(SERVED, notPreloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("error 4001"), notPreloaded.events);

        Recorder interstitial = preload(SERVED);
        // A close-button countdown of 5 does not block closeWebView called from the page: the ad
        // closes and no reward event is recorded.
        readyTracker().getAdvertising().setShowCloseBtn(5);
        js(present(interstitial), "closeWebView");
        assertEquals(asList("loaded", "closed"), interstitial.events);

        Recorder offline = preload(SERVED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Presenting the ready ad offline gives error 5002 and then closed, and a request made
        // offline fails with 5002; both reach the same recorder in call order once the looper is
        // idled.
        CysaRel.getInstance().presentPlayableAD(SERVED, offline);
        CysaRel.getInstance().requestCysaRel(UNSERVED, offline);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("loaded", "error 5002", "closed", "failed 5002"), offline.events);
    }

    @Test
    public void videoStartAsksForTheNextAdWhileAutoLoadIsOn() throws Exception {
        Recorder recorder = preload(SERVED);
        // Auto-load is switched on only after the preload, so the one ad request so far came from
        // that preload.
        CysaRel.getInstance().setAutoLoadAd(true);
        PlayableADActivity activity = present(recorder);

        // mediationStart from the page reports start and, with auto-load on, requests the next ad,
        // which loads into the same recorder; the server then counts two ad requests for the unit.
        js(activity, "mediationStart");

        waitFor(() -> recorder.events.size() == 3);
        assertEquals(asList("loaded", "start", "loaded"), recorder.events);
        assertEquals(2, Collections.frequency(server.hits(), "ad:" + SERVED));
    }

    @Test
    public void builtinSystemInstallDownloadsTheAppThatTheReceiverInstalls() throws Exception {
        Recorder recorder = preload(SERVED);
        // Replaces the server's market action with builtin_system, so goInstallApp downloads the
        // target address through the system download service.
        readyTracker().getAdvertising().setClickAction("builtin_system");
        PlayableADActivity activity = present(recorder);

        js(activity, "goInstallApp");

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id is kept in ADConfig, and the queued request fetches the click target_url
        // from the server's answer.
        long downloadId = ADConfig.getInstance(app).getDownloadId();
        assertEquals(server.address() + "/store/details?id=com.example.playable",
                shadowOf(shadowOf(downloads).getRequest(downloadId)).getUri().toString());
        assertTrue(recorder.events.contains("install"));
        waitForHit("app_download_start:" + SERVED);
        // Sending download-complete with that id by hand, as the system would broadcast it, makes
        // the receiver start an activity for the APK MIME type.
        new PlayableReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void locationIsSentOnlyWhenTheAppRequestsBothLocationPermissions() throws Exception {
        // init runs before the manifest is changed; the last step shows params() checks the
        // requested permissions again on each call.
        CysaRel.init(app, "app1");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(params().contains("latitude=0.0")); // no fix yet: the request starts updates
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setAccuracy(8);
        // The simulated GPS fix reaches the SDK only once the main looper runs.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Values appear as Java prints doubles and floats, so an accuracy of 8 is sent as 8.0.
        assertTrue(params().containsAll(asList("latitude=31.25", "longitude=121.5", "horizontal_accuracy=8.0")));

        // With only fine location requested in the manifest, zeros are sent even though both
        // permissions are granted and a fix exists.
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        assertTrue(params().containsAll(asList("latitude=0.0", "longitude=0.0")));
    }

    /** Runs DownloadTask on an ad whose landing page is at the given address, until the listener hears. */
    private AdTracker download(Recorder recorder, String landingUrl) throws Exception {
        // No request is made here, so the recorder is registered directly as the unit's preloading
        // listener.
        EventsCenter.getInstance().addPreLoadingListener(SERVED, recorder);
        // The tracker holds only what DownloadTask needs: the video page and download_end tracker
        // on the local AdServer, plus the given landing page.
        AdTracker tracker = new AdTracker(AdTracker.adUnitId2tag(SERVED));
        tracker.getAdvertising().setVideoUrl(server.address() + "/page/video?unit=" + SERVED);
        tracker.getAdvertising().setLandingPageUrl(landingUrl);
        tracker.getAdvertising().setDownloadEnd(server.address() + "/track/download_end?unit=" + SERVED);
        // The tracker is added to AdsHandler before the task runs, so the test can later count
        // which trackers a failed download leaves.
        AdsHandler.getInstance().addAdTracker(tracker);
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tracker);
        // Returns once any event has arrived, loaded or failed; waitFor idles the main looper so
        // results posted there can arrive.
        waitFor(() -> !recorder.events.isEmpty());
        return tracker;
    }

    /**
     * /page loads /a/ad.js and /b/ad.js, the second sent chunked with no length; /broken loads a
     * resource that is not found. Every resource's body is its own path.
     */
    private static HttpServer startPages() throws IOException {
        // Port 0 takes a free port, and the base address is read after binding, so page bodies
        // carry the real port.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + pages.getAddress().getPort();
        pages.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path answers with the path itself, which is how the download test tells
            // saved files apart.
            String body = path.equals("/page") ? "<script src=\"" + base + "/a/ad.js\"></script><script src=\"" + base + "/b/ad.js\"></script>"
                    : path.equals("/broken") ? "<script src=\"" + base + "/missing/ad.js\"></script>" : path;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For this HttpServer a length of 0 means chunked transfer, so /b/ resources go out
            // with no length; only /missing/ paths get 404, and they still carry a body.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, path.startsWith("/b/") ? 0 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        pages.start();
        return pages;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private List<String> params() {
        // Builds the request query for unit SERVED and splits it on &, so tests can look for
        // single key=value pairs.
        return Arrays.asList(BuildRequestParams.buildRequestParams(app, "app1", SERVED, "user").split("&"));
    }
}
