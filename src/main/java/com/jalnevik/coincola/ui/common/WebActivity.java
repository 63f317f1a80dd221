/*
 * Shows a web page in an embedded web view under a custom title bar with back, close and share
 * buttons. The URL, title, title style and a no-back flag come from intent extras. The style is
 * read before super.onCreate so a theme can be chosen, and initViews then wires the layout
 * callbacks and loads the page with extra headers. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, stores share data pushed from the page for the share button and
 * any open share dialog. Successful login and share results reload the page.
 */
package com.jalnevik.coincola.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalnevik.coincola.ActivityContentHelper;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.hybird.ShareInfoBean;
import com.jalnevik.coincola.lib.share.ShareDialog;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.lib.utils.logger.Logger;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.support.LocaleUtils;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.webview.ColaWebViewLayout;
import com.jalnevik.coincola.utils.BroadcastUtils;
import com.jalnevik.coincola.utils.ShareHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

import java.util.HashMap;
import java.util.Map;

import session.UserSession;

import com.jalnevik.coincola.databinding.WebActivityBinding;

/**
 * 用于打开网页的Activity
 */
public class WebActivity extends BaseBindingActivity<WebActivityBinding> {

    /**
     * Request codes checked in onActivityResult; a successful result for either one reloads a
     * page.
     */
    public static final int REQUEST_CODE_SHARE = 300;
    public static final int REQUEST_CODE_LOGIN = 301;
    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";
    /**
     * Intent extra for titleStyle: 1 selects the gift colours and the red packet theme, and any
     * other value keeps the default look.
     */
    public static final String TITLE_STYLE_KEY = "title_style";
    /**
     * Intent extra that, when true, hides back, close and share, and makes setShareVisible and
     * setCloseVisibility do nothing, so they stay hidden.
     */
    public static final String NO_BACK_KEY = "no_back";

    private WebActivityBinding binding;

    private WebView webView;
    private String pageTitle;

    private String url;
    // 0 -> default, 1 -> Gift
    private int titleStyle;
    private boolean noBack;

    private BroadcastReceiver shareReceiver;

    /**
     * Share data received by broadcast from the page; while it is null, sharing falls back to the
     * page URL and title.
     */
    private ShareInfoBean shareInfo;
    /**
     * Dialog returned by the last showShare call; non-null means sharing was opened at least once,
     * which the receiver uses to refresh it with new data.
     */
    private ShareDialog shareHelper;

    private void showShareDialog() {
        if (shareInfo == null)
            shareHelper = ShareHelper.showShare(this, null, "", url, pageTitle, "", null);
        else
            shareHelper = ShareHelper.showShare(this, null, shareInfo.campaign, shareInfo.url,
                    shareInfo.title, shareInfo.description, shareInfo.imageUrl);
    }

    /**
     * Must run after webView is taken from the binding, because it registers that view with
     * analytics and loads the URL into it.
     */
    private void initViews() {
        url = getIntent().getStringExtra(URL_KEY);

        pageTitle = getIntent().getStringExtra(TITLE_KEY);
        if (pageTitle != null) {
            binding.tvTitle.setText(pageTitle);
        }

        // titleStyle was already read in onCreate, where the matching theme was also set.
        if (titleStyle == 1) {
            SystemUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.gift_style));
            binding.titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.gift_style));
            binding.ivBack.setImageResource(R.drawable.vector_back_white);
            binding.tvTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        // noBack is set here, before the layout listeners are added that may call setShareVisible.
        noBack = getIntent().getBooleanExtra(NO_BACK_KEY, false);
        if (noBack) {
            binding.ivBack.setVisibility(View.GONE);
            binding.ivClose.setVisibility(View.GONE);
            binding.ivShare.setVisibility(View.GONE);
        }

        SensorsDataAPI.sharedInstance().showUpWebView(webView, false);

        binding.webLayout.setActivity(this);
        binding.webLayout.setOnReceivedTitle(this::onReceivedTitle);
        binding.webLayout.setOnReceivedMoreActionListener(this::setShareVisible);
        binding.webLayout.setOnCustomViewListener(new ColaWebViewLayout.CustomViewListener() {

            @Override
            public void onShow(View view) {
                // -1 is MATCH_PARENT for both sides, so the custom view fills the container while
                // the title bar is hidden; onHide restores the bar.
                binding.customViewContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
                binding.customViewContainer.setVisibility(View.VISIBLE);

                binding.titleBar.setVisibility(View.GONE);
            }

            @Override
            public void onHide() {
                binding.customViewContainer.removeAllViews();
                binding.customViewContainer.setVisibility(View.GONE);

                binding.titleBar.setVisibility(View.VISIBLE);
            }
        });

        // A missing or empty URL closes the activity without loading anything.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // Share starts visible only for addresses beginning with http; the page can change this
        // later through the more-action listener.
        setShareVisible(url.startsWith("http"));
        loadUrl(url);
        Logger.d("cc-hybrid", "load url:" + url);
    }

    private void onReceivedTitle(String title) {
        // A title passed in the intent wins; the page's own title is shown only when none was
        // given.
        if (TextUtils.isEmpty(pageTitle)) {
            binding.tvTitle.setText(title);
        }
    }

    @SensorsDataInstrumented
    private void onBackClick(View detail) {
        // Back goes through onBackPressed, so the web view steps back through page history before
        // the activity closes; tracking runs after the action.
        onBackPressed();
        SensorsDataAutoTrackHelper.trackViewOnClick(detail);
    }

    @SensorsDataInstrumented
    private void onCloseClick(View detail) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(detail);
    }

    @SensorsDataInstrumented
    private void onShareClick(View view) {
        showShareDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    // 所有URL都带Accept-Language，自家域名再额外添加X-User-Agent，已登录时再加token
    private void loadUrl(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleUtils.getLanguage());
        String host = Uri.parse(url).getHost();
        if (ActivityContentHelper.isAppHost(host)) {
            headers.put("X-User-Agent", RetrofitClient.getInstance().getUserAgent());
            if (UserSession.getInstance().isLoggedIn()) {
                headers.put("Authorization", "Bearer " + UserSession.getInstance().getToken());
            }
        }

        webView.loadUrl(url, headers);
        // Hands the same URL and headers to the analytics JS hook.
        JSHookAop.loadUrl(webView, url, headers);
    }

    /**
     * An empty title or URL is left out of the intent; without a URL, the started activity
     * finishes in initViews.
     */
    public static Intent newIntent(Context context, @Nullable String title, @Nullable String url) {
        Intent intent = new Intent(context, WebActivity.class);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(TITLE_KEY, title);
        }
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra(URL_KEY, url);
        }

        return intent;
    }

    /**
     * INVISIBLE rather than GONE keeps the share button's space in the title bar when it is
     * hidden.
     */
    private void setShareVisible(boolean isCanShow) {
        if (noBack) return;
        if (isCanShow) {
            binding.ivShare.setVisibility(View.VISIBLE);
        } else {
            binding.ivShare.setVisibility(View.INVISIBLE);
        }
    }

    public int getTitleStyle() {
        return titleStyle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        // After login, the backto extra from the result is loaded if a result intent came back,
        // else the original URL; either way loadUrl rebuilds the headers for the current session.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                if (data != null) {
                    loadUrl(data.getStringExtra("backto"));
                } else {
                    loadUrl(url);
                }
                break;
            case REQUEST_CODE_SHARE:
                loadUrl(url);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // goBack reports whether the web layout could step back in page history; the activity
        // closes only when it could not.
        if (!binding.webLayout.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is read and the theme set before super.onCreate so the theme applies to views
        // created afterwards.
        titleStyle = getIntent().getIntExtra(TITLE_STYLE_KEY, 0);
        if (1 == titleStyle) {
            setTheme(R.style.AppTheme_RedPacket);
        }

        super.onCreate(savedInstanceState);
        binding = getBinding();

        webView = binding.webLayout.getWebView();

        initViews();

        // 接收网页通过JS bridge下发的分享信息
        shareReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

                // Each broadcast replaces shareInfo; if the dialog has already been shown, it is
                // updated in place with the new data and the share button is made visible.
                shareInfo = intent.getParcelableExtra("ShareInfoBean");
                if (shareHelper != null) {
                    setShareVisible(true);
                    shareHelper = ShareHelper.showShare(WebActivity.this, shareHelper,
                            shareInfo.campaign, shareInfo.url, shareInfo.title, shareInfo.description, shareInfo.imageUrl);
                }
            }
        };
        BroadcastUtils.register(this, shareReceiver, "broadcast_js_bridge_share_info");

        binding.ivBack.setOnClickListener(this::onBackClick);
        binding.ivClose.setOnClickListener(this::onCloseClick);
        binding.ivShare.setOnClickListener(this::onShareClick);
    }

    @Override
    protected void onDestroy() {
        // The web layout is released and the receiver unregistered before super.onDestroy runs.
        binding.webLayout.release();
        BroadcastUtils.unregister(this, shareReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on all web views in the process, not just this one;
        // they are paired here and in onResume.
        webView.pauseTimers();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes setTitle to the custom title bar text instead of the window title.
        binding.tvTitle.setText(title);
    }

    /**
     * Ignored when noBack is set, so the close button stays hidden.
     */
    public void setCloseVisibility(int visibility) {
        if (noBack) return;
        binding.ivClose.setVisibility(visibility);
    }
}
