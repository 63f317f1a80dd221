/*
 * Builds a toast-like message for an Activity and hands it to one static queue shared by all
 * instances, created on the first show. The duration argument picks 2500 ms for LENGTH_LONG and
 * 1500 ms for any other value. show wraps the message in a Mixture, enqueues it and returns a
 * Toasted handle that can cancel that one entry. cancelAll empties the shared queue.
 */
package com.jalnevik.coincola.view.toast;

import android.app.Activity;

public class CustomToast {

    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    public static final int SHORT_DURATION_MS = 1500;
    public static final int LONG_DURATION_MS = 2500;

    private static ToastQueue queue;

    private Activity activity;
    private String message;
    private long durationMs;

    private CustomToast(Activity activity, CharSequence text, int duration) {
        // A null text fails here with a NullPointerException.
        this.message = text.toString();
        if (duration == LENGTH_LONG) {
            durationMs = LONG_DURATION_MS;
        } else {
            durationMs = SHORT_DURATION_MS;
        }
        this.activity = activity;
        this.message = text.toString();
    }

    public static void cancelAll() {
        if (queue != null) {
            queue.clear();
        }
    }

    public static CustomToast makeText(Activity context, CharSequence text, int duration) {
        return new CustomToast(context, text, duration);
    }

    public Toasted show() {
        Mixture mixture = Mixture.create(activity, message);
        if (queue == null) {
            queue = new ToastQueueImp();
        }
        queue.enqueue(mixture, durationMs);
        return new Toasted(queue, mixture);
    }
}
