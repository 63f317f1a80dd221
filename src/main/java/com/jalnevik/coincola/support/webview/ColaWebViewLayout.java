/*
 * Hosts a WebView with a thin progress bar over it and an error panel that is inflated on the
 * first failed load, and routes the page's navigation, JS prompts, titles, popups and fullscreen
 * views to the app. Each constructor builds the WebView and bar, installs a ChromeClient and a
 * PageViewClient, turns on JavaScript, DOM storage and multi-window support, and puts the app's
 * prefix at the head of the user agent. PageViewClient decides which URLs leave the WebView and
 * swaps in the error panel on failure. ChromeClient animates the bar, injects the JsBridge once
 * progress passes 80, and forwards events to the listeners set on the layout. Most callbacks do
 * nothing until setActivity has been called, and release() nulls the WebView, so the layout can't
 * be used after it.
 */
package com.jalnevik.coincola.support.webview;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalnevik.coincola.ActivityContentHelper;
import com.jalnevik.coincola.ColaApplication;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.AppUtils;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.lib.utils.logger.Logger;
import com.jalnevik.coincola.support.LocaleUtils;
import com.jalnevik.coincola.support.jsbridge.JsBridge;
import com.jalnevik.coincola.ui.common.WebActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.UrlRouter;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

import java.net.URISyntaxException;

public class ColaWebViewLayout extends FrameLayout {
    /**
     * Loaded in place of a page that failed. onPageStarted and goBack test for this prefix so the
     * blank page neither brings the WebView back over the error panel nor counts as a normal back
     * step.
     */
    private final String blankUrl = "about:blank";
    private WebView webView;
    private final ProgressBar progressBar;
    /**
     * Created by initWebView before anything else in each constructor. A no-argument Handler binds
     * to the constructing thread's Looper, and ChromeClient posts its delayed progress-bar hides
     * here.
     */
    private Handler handler;
    private JsBridge jsBridge;
    private View errorView;
    private TextView errorMessageView;
    private TextView retryView;
    /**
     * Null until setActivity and again after release(). Every navigation, prompt, progress, title
     * and popup callback first checks it for null or destroyed and then bails out.
     */
    private Activity activity;
    /**
     * Stored only when a CustomViewListener was set at show time, and told on hide that the
     * fullscreen view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private CustomViewListener customViewListener;
    private MoreActionListener moreActionListener;
    private TitleListener titleListener;

    /**
     * Acts only once showError has inflated errorView. Before the first error there is no panel,
     * so the WebView was never hidden.
     */
    private void showWebView() {
        if(this.errorView != null) {
            this.errorView.setVisibility(View.GONE);
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    public interface TitleListener {
        void onTitle(String title);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only if it moved back. The caller can handle back itself otherwise.
     */
    public boolean goBack() {
        if(this.webView.canGoBack()) {
            // The history offset: -1 for a normal back step, -2 when the blank page is current.
            int mode = -1;
            if(this.webView.getUrl() != null) {
                // Skip the blank page that replaces a failed load.
                if(this.webView.getUrl().startsWith(blankUrl)) {
                    mode = -2;
                }
            }
            // canGoBack only proves that -1 is reachable. With -2 and just one earlier entry, this
            // returns false and the method reports that it didn't move.
            if (this.webView.canGoBackOrForward(mode)) {
                this.webView.goBackOrForward(mode);
                return true;
            }
        }
        return false;
    }

    public interface MoreActionListener {
        void onAction(boolean visible);
    }

    /**
     * The order matters. initWebView runs first so the handler exists before any callback. The
     * WebView is added before the 2dp progress bar, so the bar, being the later FrameLayout child,
     * draws on top of the page.
     */
    public ColaWebViewLayout(@NonNull Context context) {
        super(context);
        initWebView(context);
        this.webView = new WebView(context);
        this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_web);
        progressBar.setProgressDrawable(progressDrawable);
        this.addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, SystemUtils.dip2px(2.0F)));
        jsBridge = JsBridge.getInstance();
        this.webView.setWebChromeClient(new ChromeClient());
        this.webView.setWebViewClient(new PageViewClient());
        WebSettings settings = this.webView.getSettings();
        // With multiple windows on, window.open and target=_blank links reach
        // ChromeClient.onCreateWindow, which opens them in a new WebActivity instead.
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        // The platform's default user agent is kept after one space, so the server sees the app
        // prefix and the normal browser string together.
        settings.setUserAgentString(userAgentHead() + " " + settings.getUserAgentString());
    }

    /**
     * How the app names itself to its own server, at the head of the WebView's user agent and in
     * the API client's X-User-Agent: "<name>/<versionName> (<package>;<language>)".
     */
    public static String userAgentHead() {
        // Uses the application context, so it works without a layout instance. The language is
        // read on each call, while the constructors read it once, when the WebView is built.
        final String packageName = ColaApplication.getContext().getPackageName();
        final String postfix = " (" + packageName + ";" + LocaleUtils.getLanguage() + ")";
        return "CoinCola/" + AppUtils.getVersionName() + postfix;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(@NonNull Context context) {
        // Its only job is the handler. It must run before the clients are installed, because
        // onProgressChanged posts to it.
        handler = new Handler();
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        webView.goBack();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }


    public class PageViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The host activity's close button is shown only while there is history to leave. It
            // is hidden on the first page.
            if (activity instanceof WebActivity) {
                if (webView.canGoBack()) {
                    ((WebActivity) activity).setCloseVisibility(VISIBLE);
                } else {
                    ((WebActivity) activity).setCloseVisibility(GONE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The blank page loaded by showError must not undo the error panel. Any other page
            // start hides the panel and shows the WebView again.
            if(!url.startsWith(blankUrl)) {
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // This legacy overload is the one that brings up the error panel. The request-based
            // overload below only calls super.
            showError(failingUrl, description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL. With no live activity, every
            // navigation is blocked.
            if (activity == null || activity.isDestroyed()) {
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // The app's own "cc" scheme is handed to UrlRouter, which is given the activity and
            // the full URL.
            if (TextUtils.equals(scheme, "cc")) {
                UrlRouter.open(activity, url);
                return true;
            } else if (TextUtils.equals(scheme, "tg")
                    || TextUtils.equals(scheme, "sinaweibo")
                    || TextUtils.equals(scheme, "whatsapp")) {
                // External-app schemes open in a new task. If no app can take them, the exception
                // is printed and swallowed, and true is still returned, so the WebView never tries
                // to load the scheme itself.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (TextUtils.equals(scheme, "intent")) {
                try {
                    // Adding BROWSABLE and clearing the component and selector means the parsed
                    // intent can only reach activities whose filters accept browsable implicit
                    // intents. A URL cannot name one component directly.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // If nothing resolves, nothing launches, but the URL is still consumed rather
                    // than loaded as a page.
                    if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        activity.startActivityIfNeeded(intent, -1);
                    }
                    return true;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return true;
                }
            } else {
                // Any other scheme tells the listener whether the page is web content. For
                // example, "https" gives true and "file" gives false. The URL then falls through
                // to super, which returns false, so the WebView loads it.
                if (moreActionListener != null) {
                    boolean visible = TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https");
                    moreActionListener.onAction(visible);
                }
            }
            Logger.d("cc-hybrid", "web url:" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The base implementation passes the request's URL to the String overload above, so
            // the same scheme routing runs on platforms that call this overload.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The base implementation forwards main-frame errors to the four-argument overload, so
            // showError still runs here.
            super.onReceivedError(view, request, error);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public class ChromeClient extends WebChromeClient {
        /**
         * Latches once progress passes 80, so the bridge is injected and the first hide is posted
         * once per load. Any report of 80 or below, as at the start of the next load, resets it.
         */
        private boolean progressReached = false;
        /**
         * Kept so each new progress value cancels the previous animation instead of running
         * against it.
         */
        private ObjectAnimator progressAnimator;

        /**
         * Posted 200 ms after progress first passes 80.
         */
        private void hideProgressDelayed() {
            progressBar.setVisibility(GONE);
        }

        /**
         * Posted 200 ms after progress reaches 100, so the bar is hidden even when the latch was
         * already set.
         */
        private void hideProgressFinal() {
            progressBar.setVisibility(GONE);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (activity == null || activity.isDestroyed()) {
                return true;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // Only local files and trusted hosts may reach the JS bridge.
            if (url.startsWith("file://") || ActivityContentHelper.isTrustedHost(host)) {
                // The bridge gets the first chance. If it declines, super decides, and false lets
                // the WebView show its default prompt dialog.
                boolean consumedByBridge = jsBridge.handlePrompt(message, result);
                if (consumedByBridge) {
                    return true;
                }
                boolean consumedBySuper = super.onJsPrompt(view, url, message, defaultValue, result);
                if (consumedBySuper) {
                    return true;
                }
                return false;
            }
            // Pages from hosts that ActivityContentHelper.isTrustedHost rejects never reach the
            // bridge.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            // Trace of one load. At 30 the bar shows and the latch resets. At 85 the bridge is
            // injected, the latch sets and a hide is posted. At 100 a second hide is posted. Each
            // call also animates the bar toward the new value.
            if (newProgress <= 80) {
                progressReached = false;
                progressBar.setVisibility(VISIBLE);
            } else {
                if (!progressReached) {
                    jsBridge.injectBridge(view);
                    progressReached = true;
                    handler.postDelayed(() -> hideProgressDelayed(), 200);
                }
            }
            if (newProgress == 100) {
                handler.postDelayed(() -> hideProgressFinal(), 200);
            }
            // Floors the drawn value at 10, so a load reporting 0 to 9 still shows a sliver of
            // bar.
            int progress = newProgress < 10 ? 10 : newProgress;

            if (progressAnimator != null)
                progressAnimator.cancel();
            // Animates ProgressBar.setProgress through the "progress" property from its current
            // value to the target over 200 ms.
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress).setDuration(200);
            progressAnimator.start();
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            if (titleListener != null) {
                // Titles found inside the URL are dropped. For a page whose URL ends in
                // "help.html", the title "help.html" is never forwarded, so the listener mostly
                // gets real document titles.
                if (!view.getUrl().contains(title)) {
                    titleListener.onTitle(title);
                }
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (activity == null || activity.isDestroyed()) {
                return false;
            }
            // The URL comes from the hit test of the last touch, not from resultMsg. A window.open
            // with no link under the touch gives no extra, and returning false declines the
            // window.
            WebView.HitTestResult result = view.getHitTestResult();
            String url = result.getExtra();
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            // Opens the URL in a new WebActivity with an empty title and consumes the request.
            // resultMsg is never sent, so no WebView is handed back to the page that opened the
            // window.
            ActivityNavigator.start(activity, WebActivity.newIntent(activity, "", url));
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Without a listener, the WebView isn't hidden and the callback isn't kept. The
            // listener must add the given fullscreen view to its own layout.
            if (customViewListener != null) {
                webView.setVisibility(View.GONE);
                customViewListener.onShow(view);
                customViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (customViewCallback != null) {
                // The callback is told first, so the WebView knows its fullscreen view is gone
                // before the WebView is shown again and the listener tears down its copy.
                customViewCallback.onCustomViewHidden();
            }
            webView.setVisibility(View.VISIBLE);
            if (customViewListener != null) {
                customViewListener.onHide();
            }
            super.onHideCustomView();
        }
    }


    /**
     * Implemented by the host to place the WebView's fullscreen view (for example, a video) and
     * remove it again.
     */
    public interface CustomViewListener {
        void onShow(View view);

        void onHide();
    }

    /**
     * Must be set before a fullscreen request, or onShowCustomView ignores it.
     */
    public void setOnCustomViewListener(CustomViewListener listener) {
        this.customViewListener = listener;
    }

    /**
     * Called from shouldOverrideUrlLoading for every URL that isn't cc, intent or one of the
     * external-app schemes.
     */
    public void setOnReceivedMoreActionListener(MoreActionListener listener) {
        this.moreActionListener = listener;
    }

    /**
     * Receives only titles that don't appear inside the page URL.
     */
    public void setOnReceivedTitle(TitleListener listener) {
        this.titleListener = listener;
    }


    private void showError(String failingUrl, CharSequence description) {
        // Loading the blank page replaces whatever the failed load drew and leaves a blank entry
        // in history, which goBack and onPageStarted recognise. The next call gives the Sensors
        // JS-hook helper the same URL.
        webView.loadUrl(blankUrl);
        JSHookAop.loadUrl(webView, blankUrl);
        webView.setVisibility(View.GONE);
        // Inflated and added once, as the last child, so it covers both the WebView and the
        // progress bar. Later errors only show it again and update its text.
        if (errorView == null) {
            errorView = inflate(getContext(), R.layout.web_load_error, null);
            errorMessageView = errorView.findViewById(R.id.tv_error_message);
            retryView = errorView.findViewById(R.id.tv_click_retry);
            addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
        // Shows the WebView's own error description, not the failing URL.
        errorMessageView.setText(description);

        // Binds the retry button to onBackClick, which steps the WebView back in history.
        retryView.setOnClickListener(this::onBackClick);
    }

    /**
     * Does the same setup as the one-argument constructor. The user agent prefix built inline
     * below is the same string userAgentHead() returns.
     */
    public ColaWebViewLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
        this.webView = new WebView(context);
        this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_web);
        progressBar.setProgressDrawable(progressDrawable);
        this.addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, SystemUtils.dip2px(2.0F)));
        jsBridge = JsBridge.getInstance();
        this.webView.setWebChromeClient(new ChromeClient());
        this.webView.setWebViewClient(new PageViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        final String packageName = ColaApplication.getContext().getPackageName();
        final String postfix = " (" + packageName + ";" + LocaleUtils.getLanguage() + ")";
        settings.setUserAgentString("CoinCola/" + AppUtils.getVersionName() + postfix + " " + settings.getUserAgentString());
    }

    /**
     * Same setup as the other constructors, with a default style attribute passed to FrameLayout.
     */
    public ColaWebViewLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
        this.webView = new WebView(context);
        this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_web);
        progressBar.setProgressDrawable(progressDrawable);
        this.addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, SystemUtils.dip2px(2.0F)));
        jsBridge = JsBridge.getInstance();
        this.webView.setWebChromeClient(new ChromeClient());
        this.webView.setWebViewClient(new PageViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        final String packageName = ColaApplication.getContext().getPackageName();
        final String postfix = " (" + packageName + ";" + LocaleUtils.getLanguage() + ")";
        settings.setUserAgentString("CoinCola/" + AppUtils.getVersionName() + postfix + " " + settings.getUserAgentString());
    }

    /**
     * Same setup again, also passing a default style resource to FrameLayout.
     */
    public ColaWebViewLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView(context);
        this.webView = new WebView(context);
        this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_web);
        progressBar.setProgressDrawable(progressDrawable);
        this.addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, SystemUtils.dip2px(2.0F)));
        jsBridge = JsBridge.getInstance();
        this.webView.setWebChromeClient(new ChromeClient());
        this.webView.setWebViewClient(new PageViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        final String packageName = ColaApplication.getContext().getPackageName();
        final String postfix = " (" + packageName + ";" + LocaleUtils.getLanguage() + ")";
        settings.setUserAgentString("CoinCola/" + AppUtils.getVersionName() + postfix + " " + settings.getUserAgentString());
    }

    /**
     * Clearing the activity first makes any late callback return early. The WebView is detached
     * before it is destroyed, and once webView is null, goBack, showError and the fullscreen
     * callbacks would throw, so the layout can't be reused.
     */
    public void release() {
        activity = null;
        jsBridge.release();
        removeView(webView);
        webView.destroy();
        webView = null;
    }
}
