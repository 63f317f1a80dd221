/*
 * A JavaScript bridge module named "ui" that lets web pages in the app's WebView drive native
 * screens. Pages can go back, open app pages or URLs, finish the host activity with a result, set
 * its title, show dialogs, action sheets and toasts, and share text, images or links. Methods get
 * the host context and WebView from the JsModule base, and cast the context to Activity or
 * BaseActivity where they need one. Answers go back to the page through JsCallback.invoke, either
 * at once or later, when a wallet event or dialog button arrives. Image sharing downloads and
 * caches the file on the io scheduler, then returns to the main thread to open the share UI.
 */
package com.jalnevik.coincola.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.hybird.ShareInfoBean;
import com.jalnevik.coincola.bean.nft.ApprovedWallet;
import com.jalnevik.coincola.lib.share.ShareFileManager;
import com.jalnevik.coincola.lib.utils.EncodeUtils;
import com.jalnevik.coincola.lib.utils.EncryptUtils;
import com.jalnevik.coincola.lib.utils.FileIOUtils;
import com.jalnevik.coincola.lib.utils.logger.Logger;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.redpacket.SendRedPacketResponse;
import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.base.BaseActivity;
import com.jalnevik.coincola.support.jsbridge.module.JsArray;
import com.jalnevik.coincola.support.jsbridge.module.JsCallback;
import com.jalnevik.coincola.support.jsbridge.module.JsMethod;
import com.jalnevik.coincola.support.jsbridge.module.JsModule;
import com.jalnevik.coincola.support.jsbridge.module.JsParams;
import com.jalnevik.coincola.ui.MainActivity;
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer;
import com.jalnevik.coincola.ui.common.WebActivity;
import com.jalnevik.coincola.ui.redpacket.ShareRedPacketActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.BroadcastUtils;
import com.jalnevik.coincola.utils.ShareHelper;
import com.jalnevik.coincola.utils.UrlRouter;
import com.jalnevik.coincola.utils.WalletCallback;
import com.jalnevik.coincola.utils.WalletManager;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import okhttp3.ResponseBody;

public class UiModule extends JsModule {

    @Override
    public String getModuleName() {
        // Returned to the JsModule base as this module's name, so the methods below are grouped
        // under "ui".
        return "ui";
    }

    @JsMethod
    public void goBack() {
        // Moves back in the WebView's own history only; unlike popBack, it never finishes the host
        // activity.
        getWebView().goBack();
    }

    @JsMethod
    public void linkWallet(JsCallback callback) {
        WalletManager walletManager = WalletManager.INSTANCE;
        // WalletManager is a single shared INSTANCE, so reset is called before this call's
        // callback is registered.
        walletManager.reset();
        walletManager.addCallback(new WalletCallback() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onApproved(@NonNull ApprovedWallet wallet) {
                // Only approval and error answer the page; connecting, connected and disconnected
                // events are ignored.
                callback.invoke(wallet);
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Errors still arrive as an ApprovedWallet: the first three fields are null and
                // the last holds the error message, so the page must check that field.
                callback.invoke(new ApprovedWallet(null, null, null, e.getMessage()));
            }
        });
    }

    @JsMethod
    public void openAppPage(String page, String params) {
        // Page names are matched literally; a null page makes the String switch throw a
        // NullPointerException.
        switch (page) {
            case "login": {
                Intent intent = LoginRegisterContainer.createIntent(getContext(), "LOGIN", null, getWebView().getUrl());
                // Request code 300 returns the login result to the host activity, which must be an
                // Activity or the cast fails; the current WebView URL is passed along to the login
                // screen.
                ActivityNavigator.startForResult((Activity) getContext(), intent, 300);
                break;
            }
            case "register": {
                Intent intent = LoginRegisterContainer.createIntent(getContext(), "REGISTER", null, getWebView().getUrl());
                ActivityNavigator.startForResult((Activity) getContext(), intent, 300);
                break;
            }
            case "otc_ad": {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("page_index", 2);
                getContext().startActivity(intent);
                break;
            }
            case "redpacket_share":
                // For this page, params must be the JSON of a SendRedPacketResponse, which is
                // handed to the share screen.
                SendRedPacketResponse redPacketResponse = JsonUtils.fromJson(params, SendRedPacketResponse.class);
                Intent intent = ShareRedPacketActivity.newIntent(getContext(), redPacketResponse);
                getContext().startActivity(intent);
                break;
            default: {
                // Any other page name becomes a router path. Params, if given, must be a flat JSON
                // object of strings. For example, page "asset/detail" with {"coin":"BTC"} becomes
                // that path with param coin=BTC before UrlRouter.open.
                UrlRouter.Builder builder = new UrlRouter.Builder().path(page);
                if (!TextUtils.isEmpty(params)) {
                    Map<String, String> map = JsonUtils.fromJsonMap(params, String.class, String.class);
                    for (String key : map.keySet()) {
                        builder.param(key, map.get(key));
                    }
                }
                UrlRouter.open(getContext(), builder.build().toString());
            }
        }
    }

    @JsMethod
    public void openWebPage(String url, int target) {
        // target is an OpenTarget value; any other number matches no case and does nothing.
        switch (target) {
            case OpenTarget.ACTIVITY:
                Intent intent = WebActivity.newIntent(getContext(), null, url);
                if (getContext() instanceof WebActivity) {
                    // Copies the current page's title style, so a web page opened from a
                    // WebActivity looks like its parent.
                    intent.putExtra("title_style", ((WebActivity) getContext()).getTitleStyle());
                }
                getContext().startActivity(intent);
                break;
            case OpenTarget.BROWSER:
                // Reuses the intent variable. NEW_TASK lets the external browser start in its own
                // task.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Logger.e("cc-hybrid", "Not found web browser!");
                    // If no app handles ACTION_VIEW and startActivity throws, the same URL opens
                    // in a WebActivity instead; that branch has no fallback, so this recursion is
                    // at most one level deep.
                    openWebPage(url, OpenTarget.ACTIVITY);
                }
                break;
            case OpenTarget.WEBVIEW:
                WebView webView = getWebView();
                webView.loadUrl(url);
                // Passes the same WebView and URL to the Sensors Data JS hook after loading.
                JSHookAop.loadUrl(webView, url);
                break;
        }
    }

    @JsMethod
    public void popBack() {
        // Does nothing when the context is not an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    @JsMethod
    public void popBack(int resultCode, @Nullable String data) {
        if (getContext() instanceof Activity) {
            Intent intent = new Intent();
            // An empty or null data string gives an intent with no extras. Otherwise each key of
            // the JSON object becomes a string extra; for example, resultCode -1 and {"id":"7"}
            // give RESULT_OK with extra id="7".
            if (!TextUtils.isEmpty(data)) {
                Map<String, String> map = JsonUtils.fromJsonMap(data, String.class, String.class);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            ((Activity) getContext()).setResult(resultCode, intent);
            ((Activity) getContext()).finish();
        }
    }

    @JsMethod
    public void setPageTitle(String title) {
        // Ignored when the context is not an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setTitle(title);
        }
    }

    @JsMethod
    public void setShareMenuInfo(JsParams params) {
        ShareInfoBean bean = new ShareInfoBean();
        bean.title = params.getString("title");
        bean.campaign = params.getString("campaign");
        bean.url = params.getString("url");
        bean.description = params.getString("description");
        bean.imageUrl = params.getString("imageUrl");
        // The share details are broadcast under this action rather than applied here, so whichever
        // receiver is registered for it updates the share menu.
        Intent intent = new Intent("broadcast_js_bridge_share_info");
        intent.putExtra("ShareInfoBean", bean);
        BroadcastUtils.send(getContext(), intent);
    }

    @JsMethod
    public void showActionSheet(String title, JsArray contents, String cancelText, JsCallback callback) {
        // AlertDialog.setItems needs a String array, so the JsArray is copied; the final array is
        // also what the click lambda reads by index.
        final String[] items = new String[contents.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = contents.getString(i);
        }
        new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Alert)
                .setTitle(title)
                .setItems(items, (dialog, which) -> {
                    // The page gets the chosen item's text, while cancel sends "", so an empty
                    // item looks the same as cancel. Dismissing with back or an outside tap
                    // invokes no callback.
                    callback.invoke(items[which]);
                    dialog.dismiss();
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }).setNegativeButton(cancelText, (dialog, which) -> {
            callback.invoke("");
            dialog.dismiss();
            SensorsDataAutoTrackHelper.trackDialog(dialog, which);
        }).show().setOwnerActivity(((Activity) getContext()));
    }

    @JsMethod
    public void showDialog(String title, String message, String okBtnText, String cancelBtnText, JsCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Alert)
                .setTitle(title)
                .setMessage(message);
        // A button is added only when its text is non-empty. With both texts empty the dialog has
        // no buttons, and the callback never fires.
        if (!TextUtils.isEmpty(okBtnText)) {
            builder.setPositiveButton(okBtnText, (dialog, which) -> {
                callback.invoke(true);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            });
        }
        if (!TextUtils.isEmpty(cancelBtnText)) {
            builder.setNegativeButton(cancelBtnText, (dialog, which) -> {
                callback.invoke(false);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            });
        }
        builder.show().setOwnerActivity(((Activity) getContext()));
    }

    @JsMethod
    public void showShareMenu(int type, JsParams params) {
        // The guard only checks for an Activity; the cast below also needs a BaseActivity.
        if (!(getContext() instanceof Activity)) {
            Logger.e("cc-hybrid", "Context must be activity");
            return;
        }
        BaseActivity activity = (BaseActivity) getContext();
        // campaign, eventName (passed as refer) and topic are shared by every share type.
        String campaign = params.getString("campaign");
        String refer = params.getString("eventName");
        String topic = params.getString("topic");
        // TYPE_4 and TYPE_5 are declared in ShareType but have no case here, so they reach the
        // default branch.
        switch (type) {
            case ShareType.TEXT:
                String text = params.getString("text");
                ShareHelper.shareText(activity, campaign, refer, text, topic);
                break;
            case ShareType.IMAGE_URL:
                // When both "url" and "bitmap" are present, "url" wins.
                if (params.hasKey("url")) {
                    // The loading dialog is closed in onNext or onError, whichever ends the chain.
                    activity.showLoadingDialog();
                    String url = params.getString("url");
                    // Downloaded images are cached under the SHA-256 of their URL
                    String path = ShareFileManager.getInstance().getDir() + File.separator + EncryptUtils.encryptSha256ToString(url);
                    Observable.just(path).flatMap((Function<String, ObservableSource<File>>) s -> {
                        File file = new File(path);
                        // A file cached by an earlier share is reused, and no download is made.
                        if (file.exists()) {
                            return Observable.just(file);
                        }
                        return RetrofitClient.getInstance().fileService().downloadImage(url).subscribeOn(Schedulers.io()).flatMap(
                                (Function<ResponseBody, ObservableSource<File>>) responseBody -> {
                                    if (RetrofitClient.saveFile(file, responseBody)) {
                                        return Observable.just(file);
                                    } else {
                                        // A failed save deletes the partial file, so the next call
                                        // does not treat a broken file as cached.
                                        file.delete();
                                        return Observable.error(new Throwable("Download image failed!"));
                                    }
                                });
                    }).map((Function<File, byte[]>) file -> FileIOUtils.readFile2BytesByStream(file)).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<byte[]>() {

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(byte[] bytes) {
                                    // The download may finish after the module has lost its
                                    // context, so both callbacks check getContext() before using
                                    // the activity captured earlier.
                                    if (getContext() != null) {
                                        activity.dismissLoadingDialog();
                                        ShareHelper.shareImage(activity, campaign, refer, null, topic, bytes);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (getContext() != null) {
                                        activity.dismissLoadingDialog();
                                        // Shows the error text as a toast, such as "Download image
                                        // failed!" when saveFile returns false.
                                        activity.showToast(e.getMessage());
                                    }
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else if (params.hasKey("bitmap")) {
                    String bitmap = params.getString("bitmap");
                    // "bitmap" carries the image as base64, decoded to bytes here with no
                    // download.
                    ShareHelper.shareImage(activity, campaign, refer, null, topic, EncodeUtils.base64Decode(bitmap));
                } else {
                    Logger.e("cc-hybrid", "Params error!");
                }
                break;
            case ShareType.THUMB_DATA:
                String title = params.getString("title");
                String desc = params.getString("description");
                String thumbData = params.getString("thumbData");
                // thumbData is base64, decoded into the thumbnail bytes for the shared link.
                ShareHelper.shareWebLink(activity, campaign, refer, params.getString("url"), title, desc, topic, EncodeUtils.base64Decode(thumbData));
                break;
            default:
                // For example, type 4 shows "Unsupported type:4".
                Toast.makeText(getContext(), "Unsupported type:" + type, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @JsMethod
    public void showTips(String message, int duration) {
        // A BaseActivity shows its own toast and ignores duration. Other contexts pass duration to
        // Toast, which expects Toast.LENGTH_SHORT or LENGTH_LONG.
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).showToast(message);
        } else {
            Toast.makeText(getContext(), message, duration).show();
        }
    }

    /**
     * Source retention means the IntDef only guides lint; numbers arriving from JavaScript are not
     * checked at run time.
     */
    @IntDef({ShareType.TEXT, ShareType.IMAGE_URL, ShareType.THUMB_DATA, ShareType.TYPE_4, ShareType.TYPE_5})
    @Retention(RetentionPolicy.SOURCE)
    @interface ShareType {
        int TEXT = 1;
        int IMAGE_URL = 2;
        int THUMB_DATA = 3;
        int TYPE_4 = 4;
        int TYPE_5 = 5;
    }

    @IntDef({OpenTarget.BROWSER, OpenTarget.ACTIVITY, OpenTarget.WEBVIEW})
    @Retention(RetentionPolicy.SOURCE)
    @interface OpenTarget {
        // These are the raw numbers a page passes as openWebPage's target.
        int WEBVIEW = 0;
        int ACTIVITY = 1;
        int BROWSER = 2;
    }
}
