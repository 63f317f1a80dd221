/*
 * Declares the log upload as an Rx Single. The X-DProgress header argument is a ProgressListener,
 * which ProgressInterceptor turns into a key and later strips, reporting the bytes sent.
 */
package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.model.network.retrofit.progress.ProgressListener;
import com.jalnevik.coincola.model.network.retrofit.response.Response;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface UploadApi {

    /**
     * The body is UploadLogFileRequest's multipart form; the listener follows the upload.
     */
    @POST("log/upload")
    Single<Response<Void>> uploadLog(@Body RequestBody body, @Header("X-DProgress") ProgressListener listener);
}
