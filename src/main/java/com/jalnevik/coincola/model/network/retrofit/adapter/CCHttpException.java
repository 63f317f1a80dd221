/*
 * Extends Retrofit's HttpException so that a failed response whose error body is a JSON object
 * with a message value reports that text instead of the default status text, and keeps the parsed
 * object for callers.
 */
package com.jalnevik.coincola.model.network.retrofit.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public final class CCHttpException extends HttpException {
    private static final long serialVersionUID = -6105241974207500677L;

    private JSONObject errorJson;
    private String errorMessage;

    public CCHttpException(Response<?> response) {
        super(response);
        try {
            ResponseBody responseBody = response().errorBody();
            if (responseBody != null) {
                // string() reads the whole body and closes it, so it cannot be read again
                // elsewhere; a body that is not a JSON object throws here, and both fields stay
                // null.
                errorJson = new JSONObject(responseBody.string());
                if (errorJson.has("message")) {
                    errorMessage = errorJson.getString("message");
                }
            }
        } catch (Exception ignore) {
            // error body is not JSON; the default message is used
        }
    }

    @Override
    public String message() {
        // A missing or empty message value falls back to HttpException's own text; getMessage
        // below does the same.
        if (!TextUtils.isEmpty(errorMessage)) {
            return errorMessage;
        }
        return super.message();
    }

    public @Nullable JSONObject getErrorJson() {
        return errorJson;
    }

    @Override
    public String getMessage() {
        if (!TextUtils.isEmpty(errorMessage)) {
            return errorMessage;
        }
        return super.getMessage();
    }
}
