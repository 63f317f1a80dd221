// Stand-in for Geetest's GTCaptcha4Client (com.geetest.captcha is not served by any registry): shows a captcha
// dialog; confirming it reports success with the validation tokens the app forwards to its server (lot_number,
// pass_token, gen_time, captcha_output, as JSON), cancelling it reports a failure.
package com.geetest.captcha;

import android.app.AlertDialog;
import android.content.Context;

import com.jalnevik.coincola.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class GTCaptcha4Client {
    public interface OnSuccessListener {
        /** status true: the user passed; response: the validation JSON. */
        void onSuccess(boolean status, String response);
    }

    public interface OnFailureListener {
        void onFailure(String error);
    }

    private final Context context;
    private final List<OnSuccessListener> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private String captchaId;
    private GTCaptcha4Config config;
    private AlertDialog dialog;

    private GTCaptcha4Client(Context context) {
        this.context = context;
    }

    public static GTCaptcha4Client getClient(Context context) {
        return new GTCaptcha4Client(context);
    }

    public GTCaptcha4Client init(String captchaId, GTCaptcha4Config config) {
        this.captchaId = captchaId;
        this.config = config;
        return this;
    }

    public GTCaptcha4Client addOnSuccessListener(OnSuccessListener listener) {
        successListeners.add(listener);
        return this;
    }

    public GTCaptcha4Client addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public void verifyWithCaptcha() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.stubs_captcha_title)
                .setMessage(R.string.stubs_captcha_message)
                .setPositiveButton(R.string.stubs_captcha_verify, (d, w) -> succeed())
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.cancel())
                .setOnCancelListener(d -> fail("{\"code\":\"-14460\",\"msg\":\"user cancelled 'Captcha'\"}"))
                .create();
        dialog.setCanceledOnTouchOutside(config == null || config.canceledOnTouchOutside);
        dialog.show();
    }

    public void destroy() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        successListeners.clear();
        failureListeners.clear();
    }

    private void succeed() {
        byte[] lot = new byte[16];
        byte[] output = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(lot);
        random.nextBytes(output);
        String lotNumber = hex(lot);
        String genTime = String.valueOf(System.currentTimeMillis() / 1000);
        String response;
        try {
            response = new JSONObject()
                    .put("lot_number", lotNumber)
                    .put("pass_token", hex(MessageDigest.getInstance("SHA-256")
                            .digest((captchaId + ":" + lotNumber + ":" + genTime).getBytes(StandardCharsets.UTF_8))))
                    .put("gen_time", genTime)
                    .put("captcha_output", hex(output))
                    .toString();
        } catch (JSONException | NoSuchAlgorithmException e) {
            fail(e.toString());
            return;
        }
        for (OnSuccessListener l : successListeners) l.onSuccess(true, response);
    }

    private void fail(String error) {
        for (OnFailureListener l : failureListeners) l.onFailure(error);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
