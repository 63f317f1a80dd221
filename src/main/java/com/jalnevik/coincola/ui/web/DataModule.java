/*
 * Serves the web bridge module "data": login state, the current user's profile, clipboard writes,
 * HTTP requests sent through the app's shared OkHttp client, and reporting an authorization result
 * to the hosting activity. The first four calls answer through their JsCallback. setAuthResult
 * answers by setting the activity result and finishing the activity. ajax runs its request on an
 * RxJava IO thread and ends in either onSuccess or onError, so the page gets one callback per
 * request.
 */
package com.jalnevik.coincola.ui.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.jalnevik.coincola.ActivityContentHelper;
import com.jalnevik.coincola.bean.hybird.AjaxResponseBody;
import com.jalnevik.coincola.bean.hybird.UserProfileBean;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.LocaleUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsCallback;
import com.jalnevik.coincola.support.jsbridge.module.JsParams;
import com.jalnevik.coincola.support.jsbridge.module.JsMethod;
import com.jalnevik.coincola.support.jsbridge.module.JsModule;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import session.UserSession;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DataModule extends JsModule {
    @Override
    public String getModuleName() {
        return "data";
    }

    @JsMethod
    public void isLoggedIn(JsCallback callback) {
        // Answers with the session's login flag as it is at call time.
        callback.invoke(UserSession.getInstance().isLoggedIn());
    }

    @JsMethod
    public void getUserProfile(JsCallback callback) {
        UserSession session = UserSession.getInstance();
        // A fresh snapshot on each call, combining session values with the app's current language.
        UserProfileBean profileBean = new UserProfileBean();
        profileBean.userId = session.getUserId();
        profileBean.name = session.getNickname();
        profileBean.avatar = session.getAvatar();
        profileBean.language = LocaleUtils.getLanguage();
        callback.invoke(profileBean);
    }

    @JsMethod
    public void setClipboard(String text, JsCallback callback) {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip carries an empty label. The callback reports true only when the clipboard
            // service was available and the clip was set.
            ClipData data = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(data);
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @JsMethod
    public void ajax(String url, String method, JsParams params, JsCallback callback) {
        Single.create(new SingleOnSubscribe<AjaxResponseBody>() {
                    @Override
                    public void subscribe(SingleEmitter<AjaxResponseBody> emitter) throws Exception {
                        OkHttpClient client = RetrofitClient.getInstance().getOkHttpClient();
                        // HttpUrl.parse returns null for text without an http or https scheme.
                        // That is how a relative path such as "/api/list" reaches the first
                        // branch.
                        HttpUrl reqUrl = HttpUrl.parse(url);
                        HttpUrl.Builder builder;
                        if (reqUrl == null) {
                            // relative path: resolve against the configured base url
                            if (url.startsWith("/")) {
                                // Drops the leading slash because the path is appended to the base
                                // string as is. With a base that ends in "/", "/api/list" becomes
                                // base + "api/list" instead of having a double slash.
                                reqUrl = HttpUrl.parse(ActivityContentHelper.baseUrl() + url.substring(1));
                            } else {
                                reqUrl = HttpUrl.parse(ActivityContentHelper.baseUrl() + url);
                            }
                            if (reqUrl == null) {
                                emitter.onError(new Throwable("Error url:" + url));
                                return;
                            }
                            builder = reqUrl.newBuilder();
                        } else {
                            // absolute url: force scheme, host and port of the base url
                            builder = reqUrl.newBuilder();
                            // Keeps the absolute URL's path and query. Only the scheme, host and
                            // port that differ from the base URL are replaced.
                            HttpUrl baseUrl = HttpUrl.parse(ActivityContentHelper.baseUrl());
                            if (!TextUtils.equals(reqUrl.scheme(), baseUrl.scheme())) {
                                builder.scheme(baseUrl.scheme());
                            }
                            if (!TextUtils.equals(reqUrl.host(), baseUrl.host())) {
                                builder.host(baseUrl.host());
                            }
                            if (reqUrl.port() != baseUrl.port()) {
                                builder.port(baseUrl.port());
                            }
                        }

                        Request.Builder request = null;
                        // The method must match exactly "GET" or "POST". "get" or "PUT" leaves
                        // request null and ends in the unsupported-method error. A null method
                        // throws inside the switch, and Single.create turns that into onError.
                        switch (method) {
                            case "GET":
                                for (String name : params.keySet()) {
                                    // Each parameter is turned into text with String.valueOf and
                                    // added after any query the URL already had.
                                    builder.addQueryParameter(name, String.valueOf(params.get(name)));
                                }
                                request = new Request.Builder()
                                        .url(builder.build())
                                        .get();
                                break;
                            case "POST":
                                FormBody.Builder formBuilder = new FormBody.Builder();
                                for (String name : params.keySet()) {
                                    // POST sends the parameters as URL-encoded form fields, read
                                    // with getString rather than get.
                                    formBuilder.add(name, params.getString(name));
                                }
                                request = new Request.Builder()
                                        .url(builder.build())
                                        .post(formBuilder.build());
                                break;
                        }
                        if (request == null) {
                            emitter.onError(new Throwable("App unsupported method:" + method));
                        } else {
                            try {
                                // Executes synchronously on the IO thread. The call is wrapped for
                                // Firebase performance monitoring, and each bridged request also
                                // carries the header "webview: WebView".
                                okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(
                                        request
                                                .addHeader("webview", "WebView")
                                                .build()
                                ));
                                // The body is read whatever the HTTP status, so a 404 or 500 page
                                // still reaches onSuccess. Only exceptions, such as network
                                // failures or a null body, end in onError.
                                emitter.onSuccess(new AjaxResponseBody(response.body().string()));
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<AjaxResponseBody>() {
                        @Override
                        public void onSuccess(AjaxResponseBody responseBody) {
                            callback.invoke(responseBody);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure becomes a Response with code 400 and the exception's
                            // message. The page receives it through the same callback that
                            // delivers successes.
                            Response response = new Response<>();
                            response.code = 400;
                            response.message = e.getMessage();
                            callback.invoke(response);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    }
                );
    }

    @JsMethod
    public void setAuthResult(boolean isAuthorized, String msg) {
        // Authorized: the result is set to RESULT_OK. Not authorized with an empty msg: the result
        // is set to RESULT_CANCELED. Not authorized with a msg: a toast is shown and the result is
        // left untouched. In all three cases the hosting activity then finishes, provided the
        // context is an Activity.
        if (isAuthorized) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).setResult(Activity.RESULT_OK);
            }
        } else {
            if (TextUtils.isEmpty(msg)) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).setResult(Activity.RESULT_CANCELED);
                }
            } else {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }
}
