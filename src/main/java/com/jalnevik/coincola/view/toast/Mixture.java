/*
 * Pairs an Activity with a message and the ToastDialog that displays it, so the queue can show and
 * dismiss it. create rejects a null activity or text before any dialog is built. Showing and
 * dismissing both skip the call when the activity is finishing, and pass any thrown exception to
 * ErrorReporter so it does not escape into the queue's timer callback.
 */
package com.jalnevik.coincola.view.toast;

import android.app.Activity;

import androidx.annotation.MainThread;

import com.jalnevik.coincola.sdk.ErrorReporter;

public class Mixture {

    private Activity activity;
    private String text;
    private ToastDialog dialog;

    private Mixture(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
        this.dialog = new ToastDialog(activity, text);
    }

    public static Mixture create(Activity activity, String text) {
        if (activity == null) throw new NullPointerException("Toast should have a context already set.");
        if (text == null) throw new NullPointerException("Toast Text have a text already set.");
        return new Mixture(activity, text);
    }

    /**
     * The queue compares this text to drop a message that repeats the last queued one.
     */
    public String getText() {
        return text;
    }

    @MainThread
    public void dismissDialog() {
        if (dialog != null) {
            try {
                // A finishing activity's window may already be gone, so the dialog call is
                // skipped.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    @MainThread
    public void showDialog() {
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
