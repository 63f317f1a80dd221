/*
 * Declares GET downloads whose URL is given per call; @Streaming hands the body back as a stream
 * instead of buffering it in memory.
 */
package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.model.network.retrofit.progress.ProgressListener;

import androidx.annotation.Nullable;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {

    /**
     * The listener travels as the X-DProgress header value; Retrofit drops the header when the
     * listener is null.
     */
    @GET @Streaming
    Observable<ResponseBody> downloadApk(@Url String url, @Nullable @Header("X-DProgress") ProgressListener listener);

    @GET @Streaming
    Observable<ResponseBody> downloadImage(@Url String url);

    @GET @Streaming
    Call<ResponseBody> downloadFile(@Url String url);
}
