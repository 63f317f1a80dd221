/*
 * A handle returned by show that cancels one message in its queue. cancel returns false once that
 * entry has been shown out, cleared or dropped as a duplicate.
 */
package com.jalnevik.coincola.view.toast;

public class Toasted {

    private final ToastQueue queue;
    private final Mixture mixture;

    Toasted(ToastQueue queue, Mixture mixture) {
        this.queue = queue;
        this.mixture = mixture;
    }

    public boolean cancel() {
        return queue.cancel(mixture);
    }
}
