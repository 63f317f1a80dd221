package com.jalnevik.coincola.model.network.retrofit.progress;

/**
 * Told the bytes moved so far and the body's length (-1 when unknown) as a request body is sent or
 * a response body is read; see ProgressInterceptor.
 */
public interface ProgressListener {
    void onProgress(long progress, long total);
}
