package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.model.network.retrofit.progress.ProgressListener;

import e3.a_2;

import io.reactivex.b0_2;

import okhttp3.ResponseBody;

import retrofit2.Call;

import w7.f_2;
import w7.i_2;
import w7.w_2;
import w7.y_2;

public interface DownloadApi {

    /**
     * Only this download takes a ProgressListener, under the X-DProgress name.
     */
    @f_2 @w_2
    b0_2<ResponseBody> downloadApk(@y_2 String url, @a_2 @i_2("X-DProgress") ProgressListener listener);

    @f_2 @w_2
    b0_2<ResponseBody> downloadImage(@y_2 String url);

    /**
     * Returns a plain Call that the caller executes.
     */
    @f_2 @w_2
    Call<ResponseBody> downloadFile(@y_2 String url);
}
