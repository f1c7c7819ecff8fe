/*
 * Shows a playable HTML ad full screen in a WebView, using the ad that AdsHandler holds under the
 * tag passed through the launch intent. onCreate builds the views in code, loads the cached or
 * remote ad page, and arms a native close button. Page script calls back through
 * JSCallAndroidInterface to switch to the landing page, start an install, or close the screen.
 * Most steps report tracker URLs and send present events keyed by mTag. mAdsResponse and
 * currentPageIsLandingPage are shared by the script callbacks, the WebView client and the Back key
 * handling.
 */
package com.cysarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.BuildConfig;
import com.cysarel.EventsCenter;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdsHandler;
import com.cysarel.entity.ZAdsResponse;
import com.cysarel.utils.ADConfig;
import com.cysarel.utils.AsyncTaskTool;
import com.cysarel.utils.FileStore;
import com.cysarel.utils.PALog;
import com.cysarel.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;

public class PlayableADActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PlayableADActivity";
    /**
     * Intent extra key: launch writes the ad tag under it and onCreate reads it back.
     */
    private static final String EXTRA_PARC = "extra_parc";
    WebView mWebview;
    View mLoadingView;
    /**
     * Ad data fetched from AdsHandler by mTag; it supplies the URLs, tracker lists, button delays
     * and app name used across the screen.
     */
    ZAdsResponse mAdsResponse;
    ImageView mCloseButton;
    /**
     * Key for the AdsHandler lookup and for every present event this screen sends.
     */
    String mTag;
    /**
     * Shown by the native close button; a positive click ends the ad as a forced close.
     */
    ConfirmDialog mConfirmDialog;

    /**
     * Reassigned by onReceivedError on API 23+ whenever an error has a description, so a later
     * error without "ERR_ACCESS_DENIED" clears it again; while true, onKeyDown hands keys to the
     * default handling.
     */
    private boolean webviewHasAccessError;

    /**
     * Enabled only between onResume and onPause; keeps currentOrientation and the dialog's
     * orientation in step with the device.
     */
    OrientationEventListener mOrientationListener;
    // 0: portrait (near 0°)
    // 1: near 270°
    // 2: near 90°
    // 3: upside down (near 180°)
    int currentOrientation = ConfirmDialog.PORTRAIT;
    /**
     * Read first in onCreate because addProgressBar and addCloseButton convert dp sizes with it.
     */
    float density;
    /**
     * Set once mediationEnd loads the landing page; closeWebView uses it to choose which trackers
     * to report.
     */
    boolean currentPageIsLandingPage;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: density must be read before the views are sized, and mConfirmDialog
        // must exist before the orientation listener calls changeOrientation.
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PALog.d(TAG, "web contents debugging enable");
            // Remote WebView debugging follows the log switch, so it is off whenever PALog logging
            // is off.
            WebView.setWebContentsDebuggingEnabled(PALog.debugable);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setLayoutParams(params);

        // FrameLayout draws children in add order, so the spinner and close button sit above the
        // WebView.
        addWebView(rootView);
        addProgressBar(rootView);
        addCloseButton(rootView);
        initConfirmDialog();

        setContentView(rootView, params);

        Intent intent = getIntent();
        mTag = intent.getStringExtra(EXTRA_PARC);
        mAdsResponse = AdsHandler.getInstance().getAdvertising(mTag);

        // With no ad stored under the tag, the screen finishes and reports UNKNOWN before any page
        // is requested.
        if (mAdsResponse == null) {
            finish();
            EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.UNKNOWN);
            return;
        }
        // Start trackers are reported as soon as the page is requested, before it has loaded.
        AsyncTaskTool.getInstance().reportURL(mAdsResponse.getVideoStartPlayingTrackers());


        // A cached HTML file wins over the remote URL; canStartAdVideo later matches the finished
        // URL against these same two forms.
        if (TextUtils.isEmpty(mAdsResponse.getVideoHtmlCachePath())) {
            mWebview.loadUrl(mAdsResponse.getVideoUrl());
        } else {
            mWebview.loadUrl("file://" + mAdsResponse.getVideoHtmlCachePath());
        }

        // Negative means the native close button is never scheduled; otherwise the value is
        // seconds plus 200 ms, e.g. 5 gives 5200 ms and 0 gives 200 ms.
        int showForceCloseBtn = mAdsResponse.getShowForceCloseBtn();
        if (showForceCloseBtn >= 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCloseButton();
                }
            }, showForceCloseBtn * 1000 + 200);
        }

        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Each orientation takes a band of about 60 degrees; readings in the gaps between
                // bands change nothing, so the last orientation holds. Example: 100 becomes
                // LANDSCAPE_RIGHT, while 45 or 135 leave currentOrientation as it was.
                if (60 <= orientation && orientation <= 120) {
                    currentOrientation = ConfirmDialog.LANDSCAPE_RIGHT;
                    mConfirmDialog.changeOrientation(ConfirmDialog.LANDSCAPE_RIGHT);
                } else if (150 <= orientation && orientation <= 210) {
                    currentOrientation = ConfirmDialog.UPSIDE_DOWN;
                    mConfirmDialog.changeOrientation(ConfirmDialog.UPSIDE_DOWN);
                } else if (240 <= orientation && orientation <= 300) {
                    currentOrientation = ConfirmDialog.LANDSCAPE_LEFT;
                    mConfirmDialog.changeOrientation(ConfirmDialog.LANDSCAPE_LEFT);
                } else if (30 >= orientation || orientation >= 330) {
                    currentOrientation = ConfirmDialog.PORTRAIT;
                    mConfirmDialog.changeOrientation(ConfirmDialog.PORTRAIT);
                }
            }
        };
    }


    /**
     * The WebView starts invisible and onPageFinished shows it only when the ad page itself
     * finishes; page script reaches the app through the interface registered as "CysaRel". The
     * default user agent is saved so later reports can send it.
     */
    private void addWebView(ViewGroup parent) {
        mWebview = new WebView(this);
        mWebview.setVisibility(View.INVISIBLE);
        WebSettings settings = mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebview.addJavascriptInterface(new JSCallAndroidInterface(), "CysaRel");
        mWebview.setWebViewClient(new MyWebViewClient());
        mWebview.setWebChromeClient(new MyWebChromeClient());
        parent.addView(mWebview);
        ADConfig.getInstance(this).setWebViewUserAgent(mWebview.getSettings().getUserAgentString());
    }

    private void addProgressBar(ViewGroup parent) {
        mLoadingView = new ProgressBar(this);
        // 25 dp square centred over the WebView, e.g. density 2.0 gives 50 px; hidden once the ad
        // page finishes.
        final int size = (int) (25 * density);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(size, size);
        loadingParams.gravity = Gravity.CENTER;
        parent.addView(mLoadingView, loadingParams);
    }

    /**
     * Uses the bundled asset image when it decodes, otherwise the platform close icon; 30 dp
     * square with 5 dp margins, hidden until showCloseButton sets its corner.
     */
    private void addCloseButton(ViewGroup parent) {
        mCloseButton = new ImageView(this);
        mCloseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = getForceCloseBitmap();
        if (bitmap != null) {
            mCloseButton.setImageBitmap(bitmap);
        } else {
            mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams((int) (30 * density), (int) (30 * density));
        final int margin = (int) (5 * density);
        buttonLayout.setMargins(margin, margin, margin, margin);
        mCloseButton.setLayoutParams(buttonLayout);
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(this);
        parent.addView(mCloseButton);
    }

    private void initConfirmDialog() {
        mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setConfirmListener(new ConfirmDialog.OnConfirmClickListener() {
            @Override
            public void onPositiveClicked() {
                // A confirmed close sets both button delays to 3, reports PRESENT_SUCCESSFUL and
                // the force-close trackers, then finishes.
                mAdsResponse.setShowCloseBtn(3);
                mAdsResponse.setShowGotoStoreBtn(3);
                EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.PRESENT_SUCCESSFUL);
                AsyncTaskTool.getInstance().reportURL(mAdsResponse.getForceClose());
                finish();
            }
        });
    }

    /**
     * Builds a store deep link from getPackageNameByUrl; an empty target logs and returns an empty
     * string instead.
     */
    private String getMarketUrl(String clickTargetUrl) {
        if (TextUtils.isEmpty(clickTargetUrl)) {
            PALog.e(TAG, "parse clickTargetUrl error");
            return "";
        }
        return "market://details?id=" + getPackageNameByUrl(clickTargetUrl);
    }

    private String getPackageNameByUrl(String url) {
        try {
            return url
                    .substring(url.indexOf("=") + 1)
                    .trim();
        } catch (Exception e) {
            PALog.e(TAG, "getPackageNameByUrl error:", e);
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is wired to this listener, and it asks for confirmation rather
        // than closing at once.
        if (v == mCloseButton) {
            mConfirmDialog.show();
        }
    }

    /**
     * Methods here are called by page script on a WebView background thread rather than the UI
     * thread, which is why mediationEnd posts its WebView work through mWebview.post.
     */
    private class JSCallAndroidInterface {

        @JavascriptInterface
        public void mediationStart() {
            Log.d(TAG, "mediationStart: ");
            EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.PRESENT_VIDEO_START);
        }

        @JavascriptInterface
        public void mediationEnd() {
            Log.d(TAG, "mediationEnd: ");
            EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.PRESENT_VIDEO_FINISHED);
            mWebview.post(new Runnable() {
                @Override
                public void run() {

                    if (TextUtils.isEmpty(mAdsResponse.getLandingPageCachePath())) {
                        mWebview.loadUrl(mAdsResponse.getLandingPageUrl());
                    } else {
                        mWebview.loadUrl("file://" + mAdsResponse.getLandingPageCachePath());
                    }
                    currentPageIsLandingPage = true;
                    AsyncTaskTool.getInstance().reportURL(mAdsResponse.getLandingPagePresentedTrackers());
                    hideCloseButton();
                }
            });
            AsyncTaskTool.getInstance().reportURL(mAdsResponse.getVideoEndedPlayingTrackers());
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d(TAG, "closeWebView: ");
            EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.PRESENT_SUCCESSFUL);
            if (currentPageIsLandingPage) {
                AsyncTaskTool.getInstance().reportURL(mAdsResponse.getLandingPageDismissedTrackers());
            } else {
                AsyncTaskTool.getInstance().reportURL(mAdsResponse.getForceClose());
            }
            PlayableADActivity.this.finish();
        }

        @JavascriptInterface
        public void goInstallApp() {
            Log.d(TAG, "goInstallApp: ");
            actionInstall();
        }

        @JavascriptInterface
        public void MediapageClose() {
            closeWebView();
        }

        @JavascriptInterface
        public void MediapageClick() {
            Log.d(TAG, "MediapageClick: ");
            actionInstall();
        }
    }

    private void actionInstall() {
        // Click trackers are reported first. Built-in system ads download the click target through
        // DownloadManager; other ads report the click action URL with the saved user agent and
        // open a store link. The install-clicked event is sent in every branch, even when the
        // download is skipped or the store cannot be opened.
        AsyncTaskTool.getInstance().reportURL(mAdsResponse.getClickTrackers());
        if (mAdsResponse.isBuiltinSystem()) {
            String clickUrl = mAdsResponse.getClickTargetUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                download(clickUrl);
            }
        } else {
            AsyncTaskTool.getInstance().reportAppsflyer(mAdsResponse.getClickActionUrl(), ADConfig.getInstance(this).getWebViewUserAgent("nil"));
            try {
                // If no app handles the store link, startActivity throws and a toast is shown
                // instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl(mAdsResponse.getClickTargetUrl())));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(PlayableADActivity.this, "Open App Market failed", Toast.LENGTH_SHORT).show();
                PALog.e(TAG, "open appsflyer 302 jump with location error", e);
            }
        }
        EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    /**
     * Places the button in the corner that matches the last orientation read by the listener; the
     * default case covers PORTRAIT and any other value with top-right.
     */
    private void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        switch (currentOrientation) {
            case ConfirmDialog.LANDSCAPE_LEFT:
                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                params1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                mCloseButton.setLayoutParams(params1);
                break;
            case ConfirmDialog.LANDSCAPE_RIGHT:
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                params2.gravity = Gravity.TOP | Gravity.LEFT;
                mCloseButton.setLayoutParams(params2);
                break;
            case ConfirmDialog.UPSIDE_DOWN:
                FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                params3.gravity = Gravity.BOTTOM | Gravity.LEFT;
                mCloseButton.setLayoutParams(params3);
                break;
            default:
                FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                params0.gravity = Gravity.TOP | Gravity.RIGHT;
                mCloseButton.setLayoutParams(params0);
                break;
        }
    }

    private void hideCloseButton() {
        mCloseButton.setVisibility(View.GONE);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished fires for every page, including the landing page; only the ad page
            // starts the ad, so later loads don't start it again.
            if (canStartAdVideo(url)) {
                mWebview.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);

                // After 500 ms, passes the Android version and the SDK version name to page
                // functions, then calls startAd.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:setAndroidVersion('" + SystemUtils.getAndroidVersionCode() + "')");
                        mWebview.loadUrl("javascript:setSdkVersionNumber('" + BuildConfig.VERSION_NAME + "')");
                        mWebview.loadUrl("javascript:startAd()");
                    }
                }, 500);
                // The page's own close and install buttons are revealed after their configured
                // seconds, e.g. 3 gives 3000 ms; zero or less schedules nothing.
                if (mAdsResponse.getShowCloseBtn() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWebview.loadUrl("javascript:showCloseButton()");
                        }
                    }, mAdsResponse.getShowCloseBtn() * 1000);
                }

                if (mAdsResponse.getShowGotoStoreBtn() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWebview.loadUrl("javascript:showInstallButton()");
                        }
                    }, mAdsResponse.getShowGotoStoreBtn() * 1000);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded inside this WebView and reported as handled, so links
            // stay in the ad screen.
            mWebview.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "onReceivedError: ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The error description API exists only from API 23, so older devices never set
                // the flag.
                if (error.getDescription() != null) {
                    String description = error.getDescription().toString();
                    webviewHasAccessError = description.contains("ERR_ACCESS_DENIED");
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons cancel the request, so a page with a certificate error is never loaded;
            // four known error codes get a specific reason and others keep the generic text.
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayableADActivity.this);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " The page is not loaded.";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            // With logging on, returns false so WebView also logs the console message; with
            // logging off, returns true and marks it handled.
            return !PALog.debugable;
        }
    }

    private boolean canStartAdVideo(String url) {
        // True only for the cached file URL or the remote ad URL, never for the landing page.
        return !TextUtils.isEmpty(url) &&
                (TextUtils.equals(url, "file://" + mAdsResponse.getVideoHtmlCachePath()) ||
                        TextUtils.equals(url, mAdsResponse.getVideoUrl()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page is loading or after an access-denied error, keys take default handling,
        // so Back can leave the screen.
        if (mLoadingView.getVisibility() == View.VISIBLE || webviewHasAccessError) {
            return super.onKeyDown(keyCode, event);
        }

        if (webCanGoBack()) {
            mWebview.goBack();
            return true;
        } else {
            // With no history to step back through, Back is consumed and does nothing; other keys
            // go to default handling.
            return keyCode == KeyEvent.KEYCODE_BACK
                    || super.onKeyDown(keyCode, event);
        }
    }

    private boolean webCanGoBack() {
        // The landing page, in cached or remote form, counts as having no history, so Back can't
        // return from it to the ad page.
        String webUrl = mWebview.getUrl();
        String landingUrl = mAdsResponse.getLandingPageUrl();
        String landingPath = "file://" + mAdsResponse.getLandingPageCachePath();
        if (TextUtils.equals(webUrl, landingPath) || TextUtils.equals(webUrl, landingUrl)) {
            return false;
        }
        return mWebview.canGoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page media resumes and orientation tracking restarts here; onPause mirrors both steps.
        mWebview.loadUrl("javascript:resumeVideoAudio()");
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
        mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebview.loadUrl("javascript:pauseVideoAudio()");
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
        mOrientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, releasing the WebView once the activity is gone.
        mWebview.destroy();
    }

    private void download(String url) {
        String cacheDir = FileStore.getInstance(null).getCacheDir();
        // Without a cache directory, sends REQUIRE_STORAGE_PERMISSION and stops before anything is
        // enqueued.
        if (TextUtils.isEmpty(cacheDir)) {
            EventsCenter.getInstance().sendPresentEvent(mTag, StatusCode.REQUIRE_STORAGE_PERMISSION);
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The download shows a visible notification titled with the app name.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(mAdsResponse.getAppName());

        // When the service is null the enqueue is skipped, but the click-action report and toast
        // below still run.
        if (downloadManager != null) {
            try {
                // The enqueued id is stored in ADConfig alongside the download start trackers
                // being reported.
                long downloadId = downloadManager.enqueue(request);
                ADConfig.getInstance(PlayableADActivity.this).setDownloadId(downloadId);

                //report downloadTrackers
                AsyncTaskTool.getInstance().reportURL(mAdsResponse.getDownloadStartTrackers());
            } catch (SecurityException e) {
                // On a SecurityException, permissions are requested and the method returns early,
                // so neither the click-action report nor the toast happens.
                Log.d(TAG, "No permission to write to external storage");
                SystemUtils.requestPermissions(PlayableADActivity.this);
                return;
            }
        }
        AsyncTaskTool.getInstance().reportAppsflyer(mAdsResponse.getClickActionUrl(), ADConfig.getInstance(PlayableADActivity.this).getWebViewUserAgent("nil"));
        Toast.makeText(PlayableADActivity.this, "downloading: " + mAdsResponse.getAppName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * 启动{@link PlayableADActivity}
     *
     * @param ctx Context
     */
    public static void launch(Context ctx, String tag) {
        Intent intent = new Intent(ctx, PlayableADActivity.class);
        // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start one; the tag
        // must name an ad AdsHandler already holds, or onCreate finishes with UNKNOWN.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARC, tag);
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    Bitmap getForceCloseBitmap() {
        AssetManager assetManager = getAssets();
        InputStream is;
        try {
            is = assetManager.open("zp_force_close_button.png");
        } catch (IOException exception) {
            // A missing asset gives null, and so can undecodable data from decodeStream;
            // addCloseButton falls back to the system icon in both cases.
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            // Close errors are ignored because the bitmap is already decoded.
            is.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }
}
