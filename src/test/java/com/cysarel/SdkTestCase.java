/*
 * Base for the Robolectric tests. Before each test it starts an AdServer on a free local port that
 * serves only SERVED, stores its address in a system property and nulls the SDK's static
 * singletons by reflection, so each test gets new instances; after each test the server stops. The
 * helpers share one flow: preload initialises the SDK and waits for the first listener event,
 * present then starts the ad activity from the intent the SDK fired, and js calls the page
 * interface of that activity's WebView. waitFor and waitForHit keep idling the main looper because
 * the SDK's background work reports through it.
 */
package com.cysarel;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.constants.BusinessConstants;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.AdTracker;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.FileStore;
import com.cysarel.utils.location.LocationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the ad server stand-in on a free 127.0.0.1 port for each test, points the SDK at it and
 * gives every test fresh SDK singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * The only unit the server answers with an ad; for UNSERVED it answers 204 with no body.
     */
    protected static final String SERVED = "rewarded";
    protected static final String UNSERVED = "unsold";
    protected AdServer server;
    protected Application app;

    @Before
    public void startServerAndResetSdk() throws Exception {
        server = new AdServer(0, SERVED);
        // Each test's server has its own port, so the property is set anew before every test.
        System.setProperty(BusinessConstants.SERVER_PROPERTY, server.address());
        app = RuntimeEnvironment.getApplication();
        // Each static field is nulled by name; renaming one of these fields makes getDeclaredField
        // throw, and every test then fails in setup.
        reset(CysaRel.class, "instance");
        reset(EventsCenter.class, "instance");
        reset(AdsHandler.class, "instance");
        reset(ADConfig.class, "adConfig");
        reset(FileStore.class, "instance");
        LocationHandler.getLocHandler().releaseHandler();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idling and a 25 ms sleep, about five seconds in all; the condition
        // is checked once more after the loop, so one that turns true during the last sleep still
        // passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitForHit(String hit) throws InterruptedException {
        // Hits are strings such as download_end:rewarded:ok, in the form AdServer records them.
        waitFor(() -> server.hits().contains(hit));
    }

    /** init with auto-load off, then preloads the unit until the listener has an answer. */
    protected Recorder preload(String adUnitId) throws InterruptedException {
        // Auto-load off keeps a finished preload from sending a second request; the recorder's
        // first event may be either loaded or failed.
        CysaRel.init(app, "app1").setAutoLoadAd(false);
        Recorder recorder = new Recorder();
        CysaRel.getInstance().requestCysaRel(adUnitId, recorder);
        waitFor(() -> !recorder.events.isEmpty());
        return recorder;
    }

    protected static AdTracker readyTracker() {
        // Null when the unit has no tracker in a presentable state.
        return AdsHandler.getInstance().getCanPresentTracker(SERVED);
    }

    /** Presents the preloaded ad and starts the activity as Android would. */
    protected PlayableADActivity present(Recorder recorder) {
        CysaRel.getInstance().presentPlayableAD(SERVED, recorder);
        // Robolectric records the started intent instead of launching it; the activity is built
        // from that intent and taken through setup, so it is created, started and resumed.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlayableADActivity.class, started).setup().get();
    }

    protected static WebView webView(PlayableADActivity activity) {
        // Relies on the layout: the WebView is the first child of the first child of the content
        // view.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** A call of the ad page's script to the interface registered as "CysaRel". */
    protected static void js(PlayableADActivity activity, String call) throws Exception {
        Object page = shadowOf(webView(activity)).getJavascriptInterface("CysaRel");
        // getMethod finds only public methods, here one with no arguments; setAccessible lets the
        // call go through even when the interface class itself is not public.
        Method method = page.getClass().getMethod(call);
        method.setAccessible(true);
        method.invoke(page);
        // Idling afterwards lets work the call posted to the main thread finish before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text view showing exactly this text, searched from root down. */
    protected static TextView find(View root, String text) {
        List<View> views = new ArrayList<>(Collections.singletonList(root));
        // Walks breadth-first, so the match nearest the root is returned. The list grows while it
        // is walked, so an index loop is used, since an iterator would fail on the change.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // contentEquals compares against any CharSequence, so styled text matches too.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Records every callback of a unit's listeners, in order. */
    protected static class Recorder extends SimplePlayLoadingListener implements PlayPreloadingListener {
        /**
         * Synchronized because callbacks arrive from background threads and the main looper while
         * the test thread reads the list.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onLoadFinished() {
            events.add("loaded");
        }

        @Override
        public void onLoadFailed(int code, String msg) {
            events.add("failed " + code);
        }

        @Override
        public void onVideoStart() {
            events.add("start");
        }

        @Override
        public void onVideoFinished() {
            events.add("finished");
        }

        @Override
        public void cysaRelIncentive() {
            events.add("reward");
        }

        @Override
        public void onLandingPageInstallBtnClicked() {
            events.add("install");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdsError(int code, String msg) {
            events.add("error " + code);
        }
    }
}
