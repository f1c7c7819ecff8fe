/*
 * Drives the SDK the way a host app would, under Robolectric: it initialises the SDK, preloads one
 * unit the server serves and one it does not, waits for the served one, presents it and then plays
 * the ad page's part. Preload results arrive through PrintingPreloadingListener and playback
 * events through an anonymous SimplePlayLoadingListener, and each is printed with its unit id.
 * Presenting only queues an activity start, so the host must take the started Intent and build
 * PlayableADActivity itself. The WebView found inside that activity carries the interface the ad
 * page would call.
 */
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.CysaRel;
import com.cysarel.PlayPreloadingListener;
import com.cysarel.SimplePlayLoadingListener;
import com.cysarel.activity.PlayableADActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * A short host app: it does the host's part of using the SDK and prints every callback.
 * Robolectric is the Android host; `bash example/run.sh` points the SDK at the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The served unit drives the whole run, while the unserved one only shows a load failure being
     * printed.
     */
    private static final String SERVED_UNIT = "reward_unit";
    private static final String UNSERVED_UNIT = "empty_unit";

    @Test
    public void hostApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CysaRel cysaRel = CysaRel.init(app, "example_app");

        // Both requests run at once, and each gets its own listener so that every printed line
        // names its own unit.
        cysaRel.requestCysaRel(SERVED_UNIT, new PrintingPreloadingListener(SERVED_UNIT));
        cysaRel.requestCysaRel(UNSERVED_UNIT, new PrintingPreloadingListener(UNSERVED_UNIT));
        // Polls at most 200 times with a 50 ms sleep between rounds, so it gives up after roughly
        // 10 seconds or stops as soon as the served ad is ready. Draining the main looper each
        // round lets the SDK's posted callbacks run.
        for (int i = 0; i < 200 && !cysaRel.canPresentAd(SERVED_UNIT); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Presenting is skipped when the preload never finished, so the run ends quietly instead
        // of failing.
        if (!cysaRel.canPresentAd(SERVED_UNIT)) {
            System.out.println("[host] no ad to present for " + SERVED_UNIT);
            return;
        }

        // Only the callbacks that are printed are overridden; the simple listener base class
        // supplies the rest.
        cysaRel.presentPlayableAD(SERVED_UNIT, new SimplePlayLoadingListener() {
            @Override
            public void onVideoStart() {
                System.out.println("[host] " + SERVED_UNIT + ": video start");
            }

            @Override
            public void onVideoFinished() {
                System.out.println("[host] " + SERVED_UNIT + ": video finished");
            }

            @Override
            public void cysaRelIncentive() {
                System.out.println("[host] " + SERVED_UNIT + ": reward");
            }

            @Override
            public void onAdClosed() {
                System.out.println("[host] " + SERVED_UNIT + ": ad closed");
            }

            @Override
            public void onAdsError(int code, String msg) {
                System.out.println("[host] " + SERVED_UNIT + ": ad error " + code + " " + msg);
            }
        });

        // Android starts the activity the SDK asked for.
        Intent started = shadowOf(app).getNextStartedActivity();
        PlayableADActivity activity = Robolectric.buildActivity(PlayableADActivity.class, started).setup().get();
        // Assumes the content view holds one root container whose first child is the WebView, so
        // this depends on the SDK's layout order.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);

        // Robolectric's WebView runs no JavaScript: make the ad page's calls to the SDK's interface.
        Object page = shadowOf(webView).getJavascriptInterface("CysaRel");
        // The calls follow playback order: video start, video end, then close. The looper is
        // drained after each call so the SDK's posted work and callbacks finish before the next
        // call.
        for (String call : new String[]{"mediationStart", "mediationEnd", "closeWebView"}) {
            Method method = page.getClass().getMethod(call);
            // getMethod returns only public methods, but the interface's class may not be public,
            // so access is opened before invoke.
            method.setAccessible(true);
            method.invoke(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500); // let the tracker reports go out
    }

    /**
     * Prints the preload outcome for the unit it was built with; one instance is made per
     * requested unit.
     */
    private static class PrintingPreloadingListener implements PlayPreloadingListener {
        private final String adUnitId;

        PrintingPreloadingListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onLoadFinished() {
            System.out.println("[host] " + adUnitId + ": load finished");
        }

        @Override
        public void onLoadFailed(int code, String msg) {
            System.out.println("[host] " + adUnitId + ": load failed " + code + " " + msg);
        }
    }
}
